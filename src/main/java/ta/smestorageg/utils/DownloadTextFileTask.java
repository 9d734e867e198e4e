/*
 * Downloads a cloud file and reads its whole content into a String in the background while a
 * cancelable progress dialog is shown. onPostExecute dismisses the dialog and gives the activity
 * the content and the CloudFileInfo, wrapped in a CloudFileData, along with any error. Cancelling
 * the dialog cancels the task, so onCancelled only dismisses the dialog and the activity is not
 * called.
 */
package ta.smestorageg.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.InputStream;

import ta.smestorageg.forms.BaseActivity;
import ta.smestorageg.lib.R;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

public class DownloadTextFileTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {
	
	
	/**
	 * Result holder passed to onTaskFinished; mContents is null when the download failed.
	 */
	public class CloudFileData {
		public String mContents;
		public CloudFileInfo mFile;
	}
	
	public DownloadTextFileTask(BaseActivity context, int request, CloudFileInfo cloudFile)
	{
		mRequest = request;
		mFile = cloudFile;
		mActivity = context;
	}
	
	protected Exception mError;
	protected BaseActivity mActivity;
	protected CloudFileInfo mFile;
	protected int mRequest;
	protected ProgressDialog mWaitDlg;
	protected String mContents;
	
	@Override
	protected void onCancelled() {
		try{
			mWaitDlg.dismiss();
		}
		catch(Exception e){
			
		}
	}


	@Override
	protected void onPostExecute(Void result) {
		
		try{
			mWaitDlg.dismiss();
		}
		catch(Exception e){
			
		}
		
		CloudFileData cf = new CloudFileData();
		cf.mFile = mFile;
		cf.mContents = mContents;
		
		mActivity.onTaskFinished(mRequest, cf, null, mError);
	}


	@Override
	protected void onPreExecute() {
		try {
			mWaitDlg = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.Pleasewait), true, true, this);
			// A touch outside keeps the dialog open; the back key still cancels the download.
			mWaitDlg.setCanceledOnTouchOutside(false);
		}
		catch(Exception e){
			
		}
	}


	@Override
	protected Void doInBackground(Void... params) {
		
		InputStream stream = null;
		try {
			stream = ServerCalls.getFileBytes(mActivity.getSettings(), mFile.getID(), null, mActivity.getString(R.string.FileNotFound), mActivity.getString(R.string.StorageProviderresponds));
			// The whole file is held in memory as one String.
			mContents = FileUtils.readStreamString(stream);
			stream.close();
		}
		catch(Exception e){
			
			// The success path already closed the stream, so it is closed here only after an
			// exception.
			if(stream != null)
				try{
					stream.close();
				}
				catch(Exception x){
					
				}
			
			mError = e;
		}
		
		return null;
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		cancel(true);		
	}
}
