package ta.smestorageg.forms;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * Shows the registration page in oAuthForm's WebView. The sign-up is done when the site hands the
 * new user to the web application (a page under index.php); the form then returns RESULT_OK.
 */
public class WebRegistrationForm extends oAuthForm {

	static final String SIGNED_UP_PAGE = "index.php";

	public static void showPage(BaseActivity parent, String url, int request) {
		Intent i = new Intent(parent, WebRegistrationForm.class);
		i.putExtra(AddProviderWizardTwo.OAUTH_FULL_URL, url);
		parent.startActivityForResult(i, request);
	}

	@Override
	boolean isDone(String url) {
		return url.contains(SIGNED_UP_PAGE);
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
}
