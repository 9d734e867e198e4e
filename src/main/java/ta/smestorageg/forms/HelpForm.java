/*
 * Shows the bundled HTML help page from the app's assets in a WebView whose navigation stays
 * inside this activity. The WebView history is saved in onSaveInstanceState and restored in
 * onCreate, so a recreated activity keeps its page instead of reloading DEFAULT_URL. The back key
 * steps through that history before leaving. HelpClient sends mailto links to sendMail and loads
 * everything else in place.
 */
package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SMELogger;

public final class HelpForm extends BaseActivity 
{
	private WebView webView;

	private static final String DEFAULT_URL = "file:///android_asset/html/about.html";

	// Inherited Events
	@Override
	public int getLayoutXML() {
		return R.layout.about;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
	    super.onCreate(savedInstanceState);
	
		webView = (WebView) findViewById(R.id.help_contents);
		webView.setWebViewClient(new HelpClient());		               
		
		setTitle(getString(R.string.app_name));
		
	    if (savedInstanceState != null)
	    {
	        webView.restoreState(savedInstanceState);
	    } else 
	    {
	            webView.loadUrl(DEFAULT_URL);
	    }
	    
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch(Exception e) {
		}
	    
	}
	
	@Override
    public void onResume() 
    {
        super.onResume();      	
    }
	    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {

        // Back walks the WebView history first and leaves the activity only when there is no
        // earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
        {
                webView.goBack();                
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }
	
	private final class HelpClient extends WebViewClient 
	{		
		@Override
		public void onPageFinished(WebView view, String url) 
		{ 
			setTitle(HelpForm.this.getString(R.string.app_name));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			// Mail links go to a mail app, everything else loads in this WebView
			
			String mail = "mailto:";
			// The address is everything after the first seven characters, so a url of "mailto:x"
			// yields "x". Send failures are dropped, and returning true stops the WebView from
			// loading the link itself.
			if (url.contains(mail)) {
				try {
					sendMail(url.substring(mail.length()));
				}
				catch(Exception e) {
				}
				
				return true;
			}
			
			// Loading the url here and returning true keeps every other link inside this WebView.
			view.loadUrl(url);
			return true;

		}
	}
	
	void sendMail(String email_addr) {
		try {
		    Intent i = new Intent(Intent.ACTION_SEND);
		    i.setType("plain/text");
		    i.putExtra(android.content.Intent.EXTRA_EMAIL, 
		          new String[] { email_addr });
		    // Failures, such as no app handling ACTION_SEND, are logged through SMELogger rather
		    // than shown to the user.
		    this.startActivityForResult(i, REQUEST_NONE);
		} catch(Exception e) {
	 		SMELogger.addLog(this, this.getString(R.string.UnabletosendeMail), e);
		}
	}
}
