/*
 * Shows an authorization web page and waits, by polling the server, until a temporary token has
 * been turned into a permanent one. show starts this activity for a result with the page URL and
 * the temporary token. onCreate loads the page and starts CheckingThread, which asks the server
 * for the token's status every 3 seconds. When the reply's type is "permanent", the thread stores
 * the permanent token and its end time and sends MSG_DONE, and mHandler on the main thread returns
 * them with the temporary token as the activity result and finishes. onDestroy clears mDoChecks so
 * polling stops.
 */
package ta.smestorageg.forms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SMELogger;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.XmlPullParsing;
import ta.smestorageg.xml.dataobjects.XmlData;

public final class NewAuthForm extends BaseActivity  {

	/**
	 * Intent extra keys: TAG_URL and TAG_TOKEN_DATA carry the request in, and TAG_RES_TOKEN_DATA,
	 * TAG_TOKEN_ENDSON and TAG_TOKEN_DATA carry the result back to the caller.
	 */
	static final String TAG_URL = "TAG_URL";
	
	static final String TAG_KEYWORD = "TAG_KEYWORD";
	
	static final String TAG_TOKEN_DATA = "TAG_TOKEN_DATA";
	static final String TAG_RES_TOKEN_DATA = "TAG_RES_TOKEN_DATA";
	static final String TAG_TOKEN_ENDSON = "TAG_TOKEN_ENDSON";


    /**
     * The caller receives the permanent token in onActivityResult under requestCode.
     */
    public static void show(BaseActivity parent, String rawURL, String token, int requestCode) {

        Intent i = new Intent(parent, NewAuthForm.class);
        i.putExtra(TAG_URL, rawURL);
        i.putExtra(TAG_TOKEN_DATA, token);
        parent.startActivityForResult(i, requestCode);

    }

    /**
     * Passes each callback to the default WebChromeClient behaviour; console messages from the
     * page are also printed to standard output.
     */
    WebChromeClient client = new WebChromeClient() {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }
        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
        }
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return super.onJsBeforeUnload(view, url, message, result);
        }
        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            super.onPermissionRequestCanceled(request);
        }
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            super.onPermissionRequest(request);
        }
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            System.out.print(consoleMessage.message());
            return super.onConsoleMessage(consoleMessage);
        }
    };

    private WebView webView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);		
		
		try {

			
			// The layout is set here directly, and every setup step sits inside one try, so a
			// failure is logged and leaves the screen partly set up rather than crashing.
			setContentView(R.layout.oauthform);
			webView = (WebView) findViewById(R.id.oauth_contents);
			webView.setWebViewClient(new oAuthPageClient());
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			// LOAD_NO_CACHE makes the page load from the network each time rather than show a
			// cached copy.
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

			webView.setWebChromeClient(new WebChromeClient(){
				@Override
				public void onProgressChanged(WebView view, int progress) 
				{
				       // Hide the progress bar once the page has finished loading
				       if (progress >= 100) {
				    	   
				    	   try{
				    		   // Looked up inside a try so a layout without the progress bar does
				    		   // not crash the page callback.
				    		   findViewById(R.id.fldPrgBar).setVisibility(View.GONE);
				    	   } catch (Exception e) {
				    		   
				    	   }
				       }
				    	   
				}
			});
			

			try
			{
				webView.loadUrl(getIntent().getStringExtra(TAG_URL));
			}
			catch (Exception e) {
				SMELogger.addLog(this, "Error resuming oAuth pages", e);
			}
			
			mToken = getIntent().getStringExtra(TAG_TOKEN_DATA);
			
			// Built once from the token; the polling thread reuses this URL on every check.
			mCheckURL = ServerCalls.makeGetTempTokenStatus(getSettings(), mToken);
			mDoChecks = true;
			new CheckingThread().start();
			
		} catch (Exception e) {
			SMELogger.addLog(this, "Error loading oAuth pages", e);
		}
		
		
	}

	String mToken, mCheckURL; 
	boolean mDoChecks;
	// Polls the server until the temporary token has become permanent
	class CheckingThread extends Thread {
		@Override
		public void run() {
			// Network errors and unreadable replies are logged and the loop goes on, so the check
			// is retried after the next sleep. The loop ends only on a permanent token or when
			// mDoChecks is cleared.
			while (mDoChecks) {
				try {
					XmlData xd = XmlPullParsing.getTokenStatus(XmlPullParsing.getResponseData(getSettings(), mCheckURL));
					if ("permanent".equalsIgnoreCase(xd.getValue("type"))) {
						mPerTokenValue = xd.getValue("token");
						// -1 when the reply has no endon value.
						mEndOn = xd.getLongValue("endon", -1);
						
						// The results travel through fields and a message because setting the
						// activity result and finishing must happen on the main thread, not on
						// this polling thread.
						mHandler.sendEmptyMessage(MSG_DONE);
						
						return;
					}
					
				} catch (Exception e) {
					SMELogger.addLog(NewAuthForm.this, "Error resuming oAuth pages", e);
				}
				
				try 
				{
					Thread.sleep(3000);
				} 
				catch (Exception e) {}
			}
		}
	}
	
	String mPerTokenValue;
	long mEndOn;
	
	static final int MSG_DONE = 1;
	
	/**
	 * Created with the activity, so its messages are handled on the main thread.
	 */
	Handler mHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			
			if (msg.what == MSG_DONE) {
				Intent res = new Intent();
				res.putExtra(TAG_RES_TOKEN_DATA, mPerTokenValue);
				res.putExtra(TAG_TOKEN_ENDSON, mEndOn);
				res.putExtra(TAG_TOKEN_DATA, mToken);
				try {
					setResult(Activity.RESULT_OK, res);	
					finish();
				} catch (Exception e) {
					SMELogger.addLog(NewAuthForm.this, "setting result", e);
				}
			}
			
		}
		
	};
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// Saves the web view's history and state into the bundle.
		webView.saveState(outState);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

		// The back key walks back through the web pages first and only leaves the activity when
		// there is no earlier page.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDoChecks = false;
	}

	private final class oAuthPageClient extends WebViewClient{


		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Shows the load error as a short toast; polling keeps running.
			Toast.makeText(NewAuthForm.this, getString(R.string.error_title) + " " + description, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			SettingsStore ss = new SettingsStore(NewAuthForm.this);

			ss.getSrvAdr();

		}
		
		
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown for this screen.
        return false;
    }
}
