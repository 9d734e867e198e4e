package ta.smestorageg.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SMELogger;

/**
 * Shows the provider's sign-in page (OAUTH_FULL_URL) for AddProviderWizardTwo. The sign-in is
 * done once OAUTH_PAGES_COUNT pages have loaded; the form then returns REQUEST_TAG and
 * SELECTED_TAG with RESULT_OK. Back leaves it with RESULT_CANCELED.
 */
public class oAuthForm extends BaseActivity {

	WebView mWebView;
	int mPagesCount;
	int mPagesLoaded;
	String mLastUrl;

	@Override
	public int getLayoutXML() {
		return R.layout.oauthform;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPagesCount = getIntent().getIntExtra(AddProviderWizardTwo.OAUTH_PAGES_COUNT, 2);

		mWebView = (WebView) findViewById(R.id.oauth_contents);
		mWebView.setWebViewClient(new oAuthPageClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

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
			mWebView.loadUrl(getIntent().getStringExtra(AddProviderWizardTwo.OAUTH_FULL_URL));
		} catch (Exception e) {
			SMELogger.addLog(this, "Error loading oAuth pages", e);
		}
	}

	void signInDone() {
		Intent res = new Intent();
		res.putExtra(AddProviderWizardTwo.REQUEST_TAG,
				getIntent().getStringExtra(AddProviderWizardTwo.REQUEST_TAG));
		res.putExtra(AddProviderWizardTwo.SELECTED_TAG,
				getIntent().getStringExtra(AddProviderWizardTwo.SELECTED_TAG));
		setResult(RESULT_OK, res);
		finish();
	}

	private final class oAuthPageClient extends WebViewClient {

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Toast.makeText(oAuthForm.this, getString(R.string.error_title) + " " + description, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (url != null && isDone(url) && !isFinishing()) {
				signInDone();
			}
		}
	}

	/**
	 * Called for each page that finishes loading. A page reported twice in a row counts once.
	 */
	boolean isDone(String url) {
		if (url.equals(mLastUrl)) {
			return false;
		}
		mLastUrl = url;
		mPagesLoaded++;
		return mPagesLoaded >= mPagesCount;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
}
