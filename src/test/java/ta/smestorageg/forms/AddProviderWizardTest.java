/*
 * Tests adding a storage provider through the wizard: the type list, the fields form built for
 * each type, the buckets form, the provider's web sign-in page and the first sync screen.
 * openFields walks from the logged-in MainActivity through the providers list to the fields form.
 * On the way it keeps mProviders and mOne, which receive results as the wizard closes.
 * followFirstSync then hands the sync screen's result and the fields form's result back up that
 * chain. browse fetches the pages a WebView would load and reports them to its client, following
 * refresh addresses until the form finishes.
 */
package ta.smestorageg.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ta.smestorageg.files.FilesUi.dialog;
import static ta.smestorageg.files.FilesUi.message;
import static ta.smestorageg.forms.ProvidersFormTest.deliver;
import static ta.smestorageg.forms.ProvidersFormTest.quickAction;
import static ta.smestorageg.forms.ProvidersFormTest.tap;
import static ta.smestorageg.forms.ProvidersFormTest.texts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.lib.R;

/** Adding a provider (job 2): the wizard, buckets, the provider's sign-in page and its first sync. */
@RunWith(RobolectricTestRunner.class)
public class AddProviderWizardTest {

	Screens mScreens;
	MainActivity mMain;
	/**
	 * Set by openFields; the notice test sets mOne itself. Both receive results passed back as the
	 * wizard closes.
	 */
	Activity mProviders;
	Activity mOne;

	@Before
	public void setUp() throws Exception {
		mScreens = new Screens("demo", "demo123");
		// Each test starts logged in as demo.
		mMain = mScreens.logIn();
	}

	@After
	public void tearDown() {
		mScreens.stop();
	}

	/** From the providers list: Add, then the given provider type; returns the fields form. */
	AddProviderWizardTwo openFields(String type) {
		tap(mMain, mMain.getString(R.string.providers));
		mProviders = mScreens.follow(mMain);
		// Waits until the list holds its single row, the account's own storage, before the menu is
		// used.
		Screens.waitFor(() -> texts((ListView) mProviders.findViewById(R.id.listView)).size() == 1);
		shadowOf(mProviders).clickMenuItem(R.id.quick_action);
		quickAction(mProviders.getString(R.string.AddProvider));
		mOne = mScreens.follow(mProviders);
		// The type list must show exactly these four, in this order; type is then tapped by its
		// text.
		assertEquals(Arrays.asList("WebDAV", "FTP/FTPS/SFTP", "Amazon S3", "Box.net"), texts((ListView) mOne.findViewById(R.id.listView)));
		tap(mOne, type);
		return (AddProviderWizardTwo) mScreens.follow(mOne);
	}

	/**
	 * The fields form's inputs are reached by their tag inside fieldsContainer.
	 */
	static void fill(Activity form, String tag, String text) {
		((EditText) form.findViewById(R.id.fieldsContainer).findViewWithTag(tag)).setText(text);
	}

	/** Plays the WebView's part: loads each page it is sent to, following a page's refresh, and reports it. */
	static void browse(oAuthForm form) throws Exception {
		WebView view = form.mWebView;
		String url = shadowOf(view).getLastLoadedUrl();
		// Ends when a page names no next address or when the form has finished.
		while (url != null && !form.isFinishing()) {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Any status but 200 goes to the client's onReceivedError with code -1 and the status
			// text, and browsing stops.
			if (c.getResponseCode() != 200) {
				shadowOf(view).getWebViewClient().onReceivedError(view, -1, "HTTP " + c.getResponseCode(), url);
				return;
			}
			String html = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			// onPageFinished is called only after the body was read, with the URL just loaded.
			shadowOf(view).getWebViewClient().onPageFinished(view, url);
			// The next address is the first url=... up to a quote, as in a refresh tag. &amp; is
			// unescaped and the address is resolved against the current one, so a relative refresh
			// works.
			Matcher m = Pattern.compile("url=([^\"]+)\"").matcher(html);
			url = m.find() ? new URL(new URL(url), m.group(1).replace("&amp;", "&")).toString() : null;
		}
	}

	/** The sync screen follows the provider's first sync task to its end, then the wizard closes. */
	void followFirstSync(AddProviderWizardTwo two) {
		// Both results must be OK: first the sync screen's result reaches the fields form, then
		// that form's result reaches mOne.
		Activity sync = mScreens.follow(two);
		assertTrue(sync instanceof SyncProgressScreen);
		deliver(sync, two);
		assertEquals(Activity.RESULT_OK, shadowOf(sync).getResultCode());
		deliver(two, mOne);
		assertEquals(Activity.RESULT_OK, shadowOf(mOne).getResultCode());
	}

	@Test
	public void addWithBucketsFromProvidersFormFollowsTheFirstSync() throws Exception {
		AddProviderWizardTwo two = openFields("Amazon S3");
		ViewGroup fields = (ViewGroup) two.findViewById(R.id.fieldsContainer);
		assertTrue(Screens.visibleTexts(two).containsAll(Arrays.asList("Access key:", "Secret key:")));
		EditText secret = (EditText) fields.findViewWithTag("secretkey");
		// The secret key field is a password field: text class with the password variation.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, secret.getInputType());
		fill(two, "accesskey", "AKIA1");
		fill(two, "secretkey", "s3cret");
		two.mNextBtn.performClick();

		BucketsInfoForm buckets = (BucketsInfoForm) mScreens.follow(two);
		ViewGroup rows = (ViewGroup) buckets.findViewById(R.id.bucketsContainer);
		// The server offers three buckets, and their names are read in row order, so the test
		// relies on no fixed order.
		assertEquals(3, rows.getChildCount());
		String[] names = new String[3];
		for (int i = 0; i < 3; i++) {
			names[i] = ((TextView) rows.getChildAt(i).findViewById(R.id.buckectName)).getText().toString();
		}
		// The bucket the server suggests, its storage's first ("photos"), is the default one, and so in use.
		int def = Arrays.asList(names).indexOf("photos");
		for (int i = 0; i < 3; i++) {
			assertEquals(i == def, ((RadioButton) rows.getChildAt(i).findViewById(R.id.buckectRadio)).isChecked());
		}
		assertTrue(((CheckBox) rows.getChildAt(def).findViewById(R.id.buckectCheck)).isChecked());
		// The row after the default, wrapping to 0: def 2 gives more 0. Checking it puts two
		// buckets in use.
		int more = (def + 1) % 3;
		rows.getChildAt(more).findViewById(R.id.buckectCheck).performClick();
		buckets.findViewById(R.id.btn_next).performClick();
		deliver(buckets, two);
		followFirstSync(two);

		// The providers list reloads with the new provider; its folder holds the used buckets.
		deliver(mOne, mProviders);
		Activity reloaded = mScreens.follow(mProviders);
		Screens.waitFor(() -> texts((ListView) reloaded.findViewById(R.id.listView)).size() == 2);
		assertEquals(Arrays.asList("Server storage", "Amazon S3"), texts((ListView) reloaded.findViewById(R.id.listView)));
		File folder = new File(mScreens.mServer.getAccountFolder("demo"), "Amazon S3");
		assertTrue(new File(folder, names[def]).isDirectory());
		assertTrue(new File(folder, names[more]).isDirectory());
		// Rows 0, 1 and 2 add up to 3, so this is the third, unchecked row, and it must get no
		// folder. With def 0 and more 1 it is row 2.
		assertFalse(new File(folder, names[3 - def - more]).exists());

		// The explorer shows its folder.
		tap(mMain, mMain.getString(R.string.cloud_files));
		Activity explorer = mScreens.follow(mMain);
		// The explorer lists the provider's folder in its root.
		Screens.waitFor(() -> texts((ListView) explorer.findViewById(R.id.listView)).contains("Amazon S3"));
	}

	@Test
	public void anEmptyRequiredFieldShowsTheServerMessage() {
		// The FTP form has a passive checkbox; host and password are filled, and login is left
		// empty.
		AddProviderWizardTwo two = openFields("FTP/FTPS/SFTP");
		assertTrue(two.findViewById(R.id.fieldsContainer).findViewWithTag("passive") instanceof CheckBox);
		fill(two, "host", "ftp.example");
		fill(two, "password", "pw");
		two.mNextBtn.performClick();
		// The server's message is shown, and after idle the form has started nothing.
		assertTrue(message(dialog()), message(dialog()).contains("Login is required"));
		Screens.idle();
		assertNull(shadowOf(two).getNextStartedActivity());
	}

	@Test
	public void addProviderStartSignsInOnTheProvidersPage() throws Exception {
		// The app's next start (a new process: no login in LoginForm's statics) logs in by itself
		// with the saved login; its notice "2" starts MainActivity with ADD_PROV.
		mScreens.mServer.account("demo").mNotice = "2";
		LoginForm.mLastUser = null;
		LoginForm.mLastPass = null;
		mMain = (MainActivity) mScreens.follow(mScreens.launch(LoginForm.class, new Intent()));
		assertTrue(mMain.getIntent().getBooleanExtra(MainActivity.FORCE_ADD_PROVIDER, false));
		// Opened with FORCE_ADD_PROVIDER, MainActivity warns that there are no providers, and the
		// positive answer opens the type list.
		assertEquals(mMain.getString(R.string.NoProvidersWarning), message(dialog()));
		ProvidersFormTest.answer(DialogInterface.BUTTON_POSITIVE);
		mOne = mScreens.follow(mMain);
		tap(mOne, "Box.net");
		AddProviderWizardTwo two = (AddProviderWizardTwo) mScreens.follow(mOne);
		// This type shows only a prompt to click the button, which opens oAuthForm.
		assertTrue(Screens.visibleTexts(two).contains(two.getString(R.string.Clickthebuttonbelow)));
		two.mNextBtn.performClick();

		oAuthForm page = (oAuthForm) mScreens.follow(two);
		// The sign-in pages load until the form finishes, then its result goes back to the fields
		// form.
		browse(page);
		deliver(page, two);
		followFirstSync(two);
		deliver(mOne, mMain);
		// With the wizard closed, MainActivity stays open and the new provider appears in the
		// list.
		assertFalse(mMain.isFinishing());
		assertTrue(new File(mScreens.mServer.getAccountFolder("demo"), "Box.net").isDirectory());
		tap(mMain, mMain.getString(R.string.providers));
		Activity providers = mScreens.follow(mMain);
		Screens.waitFor(() -> texts((ListView) providers.findViewById(R.id.listView)).contains("Box.net"));
	}
}
