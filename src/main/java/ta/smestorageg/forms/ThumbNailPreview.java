/*
 * Displays a server-made thumbnail of one file and closes when the image is tapped. onCreate reads
 * the file id and parent id from the GENERIC_DATA_TAG and GENERIC_DATA_TAG2 extras and runs
 * GetImageTask. That task shows a cancellable wait dialog and, in the background, requests a
 * thumbnail sized to the screen width in pixels through ImageManager. Afterwards it either shows
 * the bitmap or opens an error dialog.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ImageManager;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;

public class ThumbNailPreview extends Activity 
{
	   /**
	    * Registered as the wait dialog's cancel listener, so dismissing the dialog cancels the
	    * task. AsyncTask then calls onCancelled instead of onPostExecute.
	    */
	   public class GetImageTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener
	    {
	       protected String mFileID;
		   protected String mParentID;
		   protected Exception mError;
		   protected Bitmap mBitMap;
	       protected ProgressDialog mWaitDlg; 
	       
	       public  GetImageTask(String fileid, String parentID)
	        {
	    	   this.mFileID=fileid;
			   this.mParentID=parentID;
			}
			@Override
		    protected void onCancelled()
		    {
		      // mWaitDlg can be null if ProgressDialog.show failed in onPreExecute, so the dismiss
		      // failure is swallowed.
		      try
		     {
		       this.mWaitDlg.dismiss();
		     }
		     catch (Exception e)
		     {}
		  }

	        @Override
	        protected void onPostExecute(Void unused) 
	        {
              try
              {
               this.mWaitDlg.dismiss();
              }
              catch (Exception e)
              {}
	          // A background exception is reported first; a null bitmap without an exception still
	          // shows an error dialog, but with no cause.
	          if(mError!=null)
	          {	        	
            	BaseActivity.showErrDialog(ThumbNailPreview.this, ThumbNailPreview.this.getString(R.string.error_title), mError); 
	            return;
	          }	          
	          if(mBitMap==null)
	          {
	        	 BaseActivity.showErrDialog(ThumbNailPreview.this, ThumbNailPreview.this.getString(R.string.error_title), null);
	        	 return;
	          }
	          try
	          {
	          ImageView iv = (ImageView)findViewById(R.id.imageView);
	          iv.setImageBitmap(mBitMap);
	          }
	          catch (Exception e)
	          {
	        	 BaseActivity.showErrDialog(ThumbNailPreview.this, ThumbNailPreview.this.getString(R.string.error_title), e); 
	          }
	        }
	        
	        
	        @Override
		    protected void onPreExecute()
		    {
		       try
			   {
		       // No title, indeterminate progress, cancelable, with the task itself as the cancel
		       // listener.
		       mWaitDlg= ProgressDialog.show(ThumbNailPreview.this,  
		    		   null, ThumbNailPreview.this.getString(R.string.Pleasewait), 
		    		   true, true, 
		    		   this );
			   }
		       catch (Exception e)
			   {}
			}
	        
	        @Override
	        protected Void doInBackground(Void... strings) 
	        {
	         try 
	         {          
	           // The display width in pixels goes into the request so the thumbnail fits the
	           // screen horizontally.
	           DisplayMetrics metrics = new DisplayMetrics();
	           getWindowManager().getDefaultDisplay().getMetrics(metrics);
	           String cmd= ServerCalls.makeFileThumbReq(new SettingsStore(ThumbNailPreview.this), mFileID, metrics.widthPixels);	           
	           ImageManager im=new  ImageManager(ThumbNailPreview.this, mParentID);     		                            
	           mBitMap= im.getBitmap(cmd);	           
	         } 
	         catch (Exception e)
	         {
	          mError=e;
	         }
	         return null;                             
	       }

		   @Override
		   public void onCancel(DialogInterface dialog) 
		   {
		     // Passing true lets the running doInBackground thread be interrupted.
		     cancel(true);
		   }
	      }           
        
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
       super.onCreate(savedInstanceState);  
       setContentView(R.layout.thumnail_preview_page);
       String fileId = getIntent().getStringExtra("GENERIC_DATA_TAG");
       String parID = getIntent().getStringExtra("GENERIC_DATA_TAG2");
       View iv = findViewById(R.id.imageView);
       iv.setOnClickListener(new View.OnClickListener() 
       {		
			@Override
			public void onClick(View v) {
			  finish();				
			}
	   });
       GetImageTask t= new GetImageTask(fileId, parID);
       t.execute();
    }

}
