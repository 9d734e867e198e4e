package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SMELogger;

/**
 * Shows the registration page in a WebView. The sign-up is done when the site hands the new user
 * to the web application (a page under index.php); the form then returns RESULT_OK.
 */
public class WebRegistrationForm extends BaseActivity {

	static final String TAG_URL = "TAG_URL";

	static final String SIGNED_UP_PAGE = "index.php";

	WebView mWebView;

	public static void showPage(BaseActivity parent, String url, int request) {
		Intent i = new Intent(parent, WebRegistrationForm.class);
		i.putExtra(TAG_URL, url);
		parent.startActivityForResult(i, request);
	}

	@Override
	public int getLayoutXML() {
		return R.layout.oauthform;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mWebView = (WebView) findViewById(R.id.oauth_contents);
		mWebView.setWebViewClient(new RegPageClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);

		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progress >= 100) {
					try {
						findViewById(R.id.fldPrgBar).setVisibility(View.GONE);
					} catch (Exception e) {
					}
				}
			}
		});

		try {
			mWebView.loadUrl(getIntent().getStringExtra(TAG_URL));
		} catch (Exception e) {
			SMELogger.addLog(this, "Error loading registration page", e);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the page history first and leaves the form (RESULT_CANCELED) only when there
		// is no page to go back to.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private final class RegPageClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Toast.makeText(WebRegistrationForm.this, getString(R.string.error_title) + " " + description, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (url != null && url.contains(SIGNED_UP_PAGE) && !isFinishing()) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
}
