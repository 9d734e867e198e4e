package ta.smestorageg.forms;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.PermissionChecker;

import org.xmlpull.v1.XmlPullParser;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.XmlPullParsing;

public class SplashForm extends BaseActivity 
{
	 /**
	  * Set only after the appliance info reply arrives, and reset at the start of every reply, so
	  * an earlier true never carries over.
	  */
	 public static boolean HAS_OAUTH_LOGIN = false;

	 public static final int MSG_GOTO_LOGIN=1;
	 
     /**
      * Opens the login form and finishes the splash, so Back does not return here.
      */
     Handler mLoginHandler = new Handler()
	  {
		@Override
		public void handleMessage(Message msg) 
		{
			if(msg.what==MSG_GOTO_LOGIN)
			{
			showFormEx(LoginForm.class, getIntent());
			finish();
			}
		}
	  };

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);  
    	getSupportActionBar().hide();
    }
    
    @Override
    public int getLayoutXML() 
    {
     return R.layout.splash_form;
    }
    
    public class GetApplianceInfoTask extends AsyncTask<Void, Void, Void>
	 {
	   protected String mURL;
	   protected XmlPullParser mResult;
	   protected Exception mError;
	     
	   @Override
	   protected void onPostExecute(Void unused) 
	   {
		 HAS_OAUTH_LOGIN=false;
		 if(mError!=null)
		   showErr("", mError);
	     else
	     {
	    	try 
	    	{
			   // Only the exact value "y" enables OAuth login and turns auto-login off. Any parse
			   // failure leaves the flag false.
			   if ("y".equals(XmlPullParsing.getDirectData(mResult).getValue("oauthloginsupport")))
			   {
				   getSettings().setDoAutoLogin(false);
			       HAS_OAUTH_LOGIN=true;
			   }
			} catch (Exception e) {
				HAS_OAUTH_LOGIN=false;
			}		   
	     }
	     // Login is opened after 100 ms whether or not the request failed.
	     mLoginHandler.sendEmptyMessageDelayed(MSG_GOTO_LOGIN,100);
	   }

	   @Override
	   protected Void doInBackground(Void... params) 
	   {
	    try 
        {
    	  // Runs off the UI thread. Any exception is kept in mError and reported in onPostExecute.
    	  String cmd= ServerCalls.getApplianceInfo(getSettings());
          mResult=XmlPullParsing.getResponseData(getSettings(), cmd);
	    } 
	    catch (Exception e) {mError=e;}
	    return null;
	   }
        		        
		 public void onCancel(DialogInterface dialog) 
		 {
		   cancel(true);
	     }
	  }
    
    private static final int PERMISSIONS_REQUEST = 1;
    
    /** Set when the PIN form returned RESULT_OK: onActivityResult went on, so onResume asks no more. */
    boolean mPinPassed;
    /** Set once the permissions were requested; a later check goes on without those refused. */
    boolean mPermissionsAsked;
    
    public void onResume() 
    {
    	super.onResume();
    	// With permissions missing, this call only issues the request. The flow continues on the
    	// onResume after the user's answer.
    	if(!mPinPassed && hasPermissions())
    	{
        //Understand, what we have...
        if(getSettings().getPinCode()!=null)
        { //Force 'get pin' dialog...
        	Intent intent = new Intent(this,GetPinForm.class);
        	// PIN_CODE_REQUEST is matched in onActivityResult, and only RESULT_OK goes on to fetch
        	// appliance info.
        	this.startActivityForResult(intent, PIN_CODE_REQUEST);  
        }
        else
        {
        	new GetApplianceInfoTask().execute(); //Will go 'login' from post execute...       	    
        }
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
      if(requestCode==PIN_CODE_REQUEST && 
    	 resultCode==RESULT_OK)
      {
    	  mPinPassed=true;
    	  new GetApplianceInfoTask().execute(); //Will go to 'login' from post execute... 
      }
    }
    
    
    boolean hasPermissions() 
    {
	   // Runtime checks apply only from API 23. Earlier versions return true at once.
	   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
	   {
	      String per[]= {Manifest.permission.INTERNET,
    		             Manifest.permission.READ_EXTERNAL_STORAGE,
    					 Manifest.permission.WRITE_EXTERNAL_STORAGE,
    					 Manifest.permission.ACCESS_WIFI_STATE,
    					 Manifest.permission.WAKE_LOCK,
    					 Manifest.permission.CHANGE_WIFI_STATE,
				          Manifest.permission.READ_EXTERNAL_STORAGE,
				          Manifest.permission.ACCESS_NETWORK_STATE,
    					 Manifest.permission.USE_FINGERPRINT		          
	                    };
	  	  for(int i=0; i < per.length; i++)
	  		  if(PermissionChecker.checkSelfPermission(getThis(),per[i])!=PermissionChecker.PERMISSION_GRANTED && !mPermissionsAsked)
	  		  {
		   	       // The first missing permission triggers a request for the whole list, once.
		   	       mPermissionsAsked=true;
		   	       requestPermissions(
		                    per,
		                    PERMISSIONS_REQUEST);
		 	      return false;
	  		  }
	   }
       return true;
    } 
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) 
    {
        // This handler does not continue the flow; that depends on the next onResume check.
        if (requestCode != PERMISSIONS_REQUEST)
          return;
        for(int i=0; i<permissions.length;i++)
       	  if(grantResults[0] != PackageManager.PERMISSION_GRANTED)
       		  break;      
    }    
}
