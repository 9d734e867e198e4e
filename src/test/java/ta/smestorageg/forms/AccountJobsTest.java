/*
 * Runs the account flows end to end from SplashForm against a StorageServer with one demo account.
 * These cover saved and unsaved login, two-factor and OAuth login, choosing the server address, a
 * server that does not answer, offline mode, log out, activation, registration, the PIN lock and
 * renewing an expired token. Each test builds a new Screens and changes its mServer before
 * starting the app. It also resets BaseActivity's counter and start flag so the app behaves as
 * after a process start, and restart clears the LoginForm and SplashForm statics for the same
 * reason. Helpers log in, open the QuickAction menu, read message dialogs and list rows, and
 * mForeground keeps the controller of the screen last brought back to the foreground.
 */
package ta.smestorageg.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ta.smestorageg.files.FilesUi.dialog;
import static ta.smestorageg.files.FilesUi.message;
import static ta.smestorageg.forms.ProvidersFormTest.quickAction;
import static ta.smestorageg.forms.ProvidersFormTest.tap;
import static ta.smestorageg.forms.ProvidersFormTest.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StorageServer;
import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.lib.R;

/** The account jobs: every way into and out of the app, from its start, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Built per test for the demo account. Tests change mServer, its server, before the app first
	 * calls it.
	 */
	Screens mScreens;
	StorageServer mServer;

	@Before
	public void setUp() throws Exception {
		mScreens = new Screens("demo", "demo123");
		mServer = mScreens.mServer;
		// A fresh process: no activity has been started yet.
		BaseActivity.mCounter.set(0);
		BaseActivity.mJustStarted.set(true);
	}

	@After
	public void tearDown() {
		// Runs after every test, a failed one too.
		mScreens.stop();
	}

	/** The app's start: SplashForm, then the form it opens. */
	Activity start() {
		// With no PIN saved the returned form is LoginForm, which some tests cast it to; once a
		// PIN is saved it is GetPinForm.
		return mScreens.follow(mScreens.launch(SplashForm.class, new Intent(Intent.ACTION_MAIN)));
	}

	/** A new start of the app's process: the statics of the last one are gone. */
	Activity restart() {
		// Only the statics are cleared and saved settings stay, which is what lets a saved login
		// log in by itself after the restart.
		LoginForm.mLastUser = null;
		LoginForm.mLastPass = null;
		SplashForm.HAS_OAUTH_LOGIN = false;
		return start();
	}

	static void logIn(Activity login, String user, String password) {
		((EditText) login.findViewById(R.id.userName)).setText(user);
		((EditText) login.findViewById(R.id.userPass)).setText(password);
		// Only starts the login; tests read the outcome afterwards through follow or a dialog.
		login.findViewById(R.id.loginBtn).performClick();
	}

	/** Opens the activity's QuickAction menu and taps its item of that title. */
	static void tapMenu(Activity a, int title) {
		// clickMenuItem opens the QuickAction menu, and quickAction picks its entry by the shown
		// text, so title must match that text.
		shadowOf(a).clickMenuItem(R.id.quick_action);
		quickAction(a.getString(title));
	}

	/** Waits for a message dialog (not a wait dialog) and returns its text. */
	static String dialogText() {
		AlertDialog d = dialog();
		String text = message(d);
		// The dialog is closed before its text is returned, so the form behind it can be used
		// again.
		d.dismiss();
		return text;
	}

	/**
	 * Texts of the form's listView rows, in order.
	 */
	static List<String> entries(Activity a) {
		return texts((ListView) a.findViewById(R.id.listView));
	}

	@Test
	public void savedLoginLogsInByItselfOnTheNextStart() {
		Activity login = start();
		logIn(login, "demo", "demo123");
		assertTrue(mScreens.follow(login) instanceof MainActivity);

		// The first login was saved, so after the restart LoginForm opens and goes on to
		// MainActivity without any typing.
		Activity next = restart();
		assertTrue(next instanceof LoginForm);
		assertTrue(mScreens.follow(next) instanceof MainActivity);
	}

	@Test
	public void loginWithoutSaveAsksAgainOnTheNextStart() {
		Activity login = start();
		((CheckBox) login.findViewById(R.id.saveCB)).setChecked(false);
		logIn(login, "demo", "demo123");
		assertTrue(mScreens.follow(login) instanceof MainActivity);

		Activity next = restart();
		// With save off, LoginForm stays after idle: nothing is started and the user name field is
		// empty.
		Screens.idle();
		assertNull(shadowOf(next).getNextStartedActivity());
		assertEquals("", ((EditText) next.findViewById(R.id.userName)).getText().toString());
	}

	@Test
	public void twoFactorLoginTakesTheRightCode() {
		// The account now asks for a second factor, so the first login shows the two-factor pane
		// instead of moving on.
		mServer.account("demo").m2FACode = "482913";
		Activity login = start();
		logIn(login, "demo", "demo123");
		Screens.waitFor(() -> login.findViewById(R.id.twofa_pane).getVisibility() == View.VISIBLE);
		assertTrue(((TextView) login.findViewById(R.id.fld2FAMsg)).getText().toString().contains("Two-factor login"));

		((EditText) login.findViewById(R.id.fldCode)).setText("111111");
		// A wrong code brings the server's message and starts nothing; the same button then sends
		// the right code.
		login.findViewById(R.id.loginBtn).performClick();
		assertTrue(dialogText().contains("Wrong two-factor code"));
		assertNull(shadowOf(login).getNextStartedActivity());

		((EditText) login.findViewById(R.id.fldCode)).setText("482913");
		login.findViewById(R.id.loginBtn).performClick();
		assertTrue(mScreens.follow(login) instanceof MainActivity);
	}

	@Test
	public void oauthLoginSignsInOnTheServicePage() throws Exception {
		// With OAuth login supported, the login fields are hidden and the button opens
		// NewAuthForm.
		mServer.mOAuthLoginSupport = "y";
		Activity login = start();
		assertEquals(View.GONE, login.findViewById(R.id.loginfieldsPane).getVisibility());
		login.findViewById(R.id.loginBtn).performClick();
		Activity auth = mScreens.follow(login);
		assertTrue(auth instanceof NewAuthForm);

		// The user signs in on the page the WebView shows.
		WebView web = (WebView) auth.findViewById(R.id.oauth_contents);
		// The sign-in page is recognised by its us_pwd field. The credentials are then appended to
		// the last loaded URL as if that form had been sent.
		String page = Screens.browse(web);
		assertTrue(page, page.contains("us_pwd"));
		web.loadUrl(shadowOf(web).getLastLoadedUrl() + "&us_login=demo&us_pwd=demo123");
		assertTrue(Screens.browse(web).contains("signed in"));

		// NewAuthForm's result goes back to LoginForm, which then opens MainActivity with the user
		// name and an OAuth token saved.
		Screens.returnResult(auth, login);
		assertTrue(mScreens.follow(login) instanceof MainActivity);
		assertEquals("demo", ((LoginForm) login).getSettings().getUserName());
		assertTrue(((LoginForm) login).getSettings().getOauthToken() != null);
	}

	@Test
	public void serverDialogSetsTheAddressOfTheNextLogin() throws Exception {
		// A second server holding the same account at its own address. The first server is
		// stopped, so a login can only succeed at the address set in the dialog.
		StorageServer other = new StorageServer(Files.createTempDirectory("other").toFile());
		other.addAccount("demo", "demo123");
		String otherAddress = other.start();
		mServer.stop();
		try {
			LoginForm login = (LoginForm) start();
			// The EU box puts "eu." before the host, and takes it away again.
			((CheckBox) login.findViewById(R.id.euServerCB)).setChecked(true);
			assertEquals(mScreens.mAddress.replace("//", "//eu."), login.getSettings().getSrvAdr());
			((CheckBox) login.findViewById(R.id.euServerCB)).setChecked(false);

			// The Server dialog shows the current address. Checking SSL turns http: into https: in
			// its field, and unchecking turns it back before the other address is typed in.
			tapMenu(login, R.string.Server);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			TextView field = (TextView) dialog.findViewById(R.id.srvAdrFld);
			CheckBox ssl = (CheckBox) dialog.findViewById(R.id.sslCB);
			assertEquals(mScreens.mAddress, field.getText().toString());
			ssl.setChecked(true);
			assertEquals(mScreens.mAddress.replace("http:", "https:"), field.getText().toString());
			ssl.setChecked(false);
			field.setText(otherAddress);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Screens.idle();

			logIn(login, "demo", "demo123");
			assertTrue(mScreens.follow(login) instanceof MainActivity);
			// The address chosen in the dialog stays in the settings after the login.
			assertEquals(otherAddress, login.getSettings().getSrvAdr());
		} finally {
			// Stopped even when an assertion fails.
			other.stop();
		}
	}

	@Test
	public void loginToAnAddressThatDoesNotAnswerShowsNoNetwork() {
		Activity login = start();
		// The server stops after the form shows, so the login's request finds no answer. The
		// dialog starts with Nonetworkavailable and nothing is started.
		mServer.stop();
		logIn(login, "demo", "demo123");
		assertTrue(dialogText().startsWith(login.getString(R.string.Nonetworkavailable)));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void offlineShowsOnlyTheLocalEntries() {
		Activity login = start();
		// Offline skips login: MainActivity lists only the local entries, in this order.
		tapMenu(login, R.string.Offline);
		Activity main = mScreens.follow(login);
		assertTrue(main instanceof MainActivity);
		assertEquals(Arrays.asList(main.getString(R.string.local_files), main.getString(R.string.sync),
				main.getString(R.string.notes)), entries(main));
	}

	@Test
	public void logOutClearsTheUserAndShowsLogin() {
		Activity login = start();
		logIn(login, "demo", "demo123");
		Activity main = mScreens.follow(login);
		// LogOut finishes MainActivity and opens LoginForm with the user name and auth token
		// cleared. After idle that form starts nothing, so it does not log in by itself.
		tapMenu(main, R.string.LogOut);
		Activity again = mScreens.follow(main);
		assertTrue(again instanceof LoginForm);
		assertTrue(main.isFinishing());
		LoginForm form = (LoginForm) again;
		assertNull(form.getSettings().getUserName());
		assertNull(form.getSettings().getAuthToken());
		Screens.idle();
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void activationTakesTheMailedCode() {
		// A new account waiting for activation with a known code. An empty field, a wrong code and
		// the right code are tried in turn.
		mServer.addAccount("newuser", "secret1");
		mServer.account("newuser").mActivationCode = "7f3a9c21";
		Activity login = start();
		tapMenu(login, R.string.Activate);
		ActivationForm act = (ActivationForm) mScreens.follow(login);

		act.mActBtn.performClick();
		// An empty field gets the Pleaseprovidevalidinput message followed by a newline.
		assertEquals(act.getString(R.string.Pleaseprovidevalidinput) + "\n", dialogText());

		act.mCodeEdit.setText("00000000");
		act.mActBtn.performClick();
		assertTrue(dialogText().contains("Wrong activation code"));
		assertFalse(act.isFinishing());

		act.mCodeEdit.setText("7f3a9c21");
		act.mActBtn.performClick();
		// After the right code, the form's result goes back to LoginForm, which shows Welcome, and
		// the server has cleared the account's code.
		Screens.returnResult(act, login);
		assertTrue(dialogText().startsWith(login.getString(R.string.Welcome)));
		assertNull(mServer.account("newuser").mActivationCode);
	}

	@Test
	public void registrationPageLeadsToTheThankYou() throws Exception {
		Activity login = start();
		tapMenu(login, R.string.NewRegistration);
		// Registration first asks for confirmation, and its positive button opens
		// WebRegistrationForm at the sign-up page.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity reg = mScreens.follow(login);
		assertTrue(reg instanceof WebRegistrationForm);
		WebView web = (WebView) reg.findViewById(R.id.oauth_contents);
		assertEquals("https://eu.vendor.example/pricing/", shadowOf(web).getLastLoadedUrl());

		// The sign-up site hands the new user to the web application's registration page.
		web.loadUrl(mScreens.mAddress + "index.php?p=register&us_login=newuser&us_pwd=secret1&us_email=new%40mail.example");
		assertTrue(Screens.browse(web).contains("new@mail.example"));
		Screens.returnResult(reg, login);
		// The thank-you message ends with the local server's host, and the new account now has an
		// activation code waiting.
		assertTrue(dialogText().contains(login.getString(R.string.Thankyou2) + " 127.0.0.1."));
		assertTrue(mServer.account("newuser").mActivationCode != null);
	}

	@Test
	public void pinIsAskedAtTheStartAndOnTheReturnToTheForeground() {
		Activity login = start();
		logIn(login, "demo", "demo123");
		Activity main = mScreens.follow(login);
		tapMenu(main, R.string.Settings);
		SettingsForm settings = (SettingsForm) mScreens.follow(main);
		// Saving a PIN in the settings finishes SettingsForm.
		settings.mPinCB.setChecked(true);
		settings.mPinEdit.setText("2468");
		settings.mSaveBtn.performClick();
		assertTrue(settings.isFinishing());

		// A SplashForm on its own controller, so the test can pause, stop, restart and resume it
		// around the PIN screen.
		ActivityController<SplashForm> start = Robolectric.buildActivity(SplashForm.class, new Intent(Intent.ACTION_MAIN)).setup();
		Activity splash = start.get();
		GetPinForm pin = (GetPinForm) mScreens.follow(splash);
		// The splash is stopped while GetPinForm is in front. A wrong PIN shows
		// Pinenteredisnotvalid and keeps the PIN form open.
		start.pause().stop();
		pin.mPinEdit.setText("1111");
		pin.mPinBtn.performClick();
		assertEquals(pin.getString(R.string.Pinenteredisnotvalid) + "\n", dialogText());
		assertFalse(pin.isFinishing());
		pin.mPinEdit.setText("2468");
		pin.mPinBtn.performClick();
		// The splash comes back with the result and resumes, as Android does it.
		start.restart();
		Screens.returnResult(pin, splash);
		start.resume();
		// Past the PIN, SplashForm opens LoginForm again.
		Activity loginAgain = mScreens.follow(splash);
		assertTrue(loginAgain instanceof LoginForm);
		// Logged in earlier in this process: the form goes on to the main list.
		assertTrue(mScreens.follow(loginAgain) instanceof MainActivity);

		// The app goes to the background and comes back.
		Activity back = backToTheForeground(MainActivity.class, new Intent());
		// Brought back as the app's only screen, MainActivity asks for the PIN again.
		rightPin(back);
		// The PIN screen has stopped and the screen resumes with its result; once more to the
		// background and back.
		BaseActivity.mCounter.set(1);
		mForeground.resume().pause().stop();
		mForeground.restart();
		rightPin(back);

		// Logged out, the app goes to the background from LoginForm and comes back.
		tapMenu(back, R.string.LogOut);
		// LoginForm is built from the intent LogOut started, and it too asks for the PIN on its
		// return.
		Activity form = backToTheForeground(LoginForm.class, shadowOf(back).getNextStartedActivity());
		GetPinForm cancelled = (GetPinForm) mScreens.follow(form);
		// Backing out of the PIN form and handing its result to LoginForm leads to one more PIN
		// form, which rightPin answers.
		cancelled.onBackPressed();
		Screens.returnResult(cancelled, form);
		rightPin(form);
	}

	/** The screen backToTheForeground brought back. */
	ActivityController<?> mForeground;

	/** The screen goes to the background, as the app's last one, and comes back. */
	<T extends Activity> T backToTheForeground(Class<T> screen, Intent intent) {
		// The counter at zero and the just-started flag set, as at a process start, make this
		// screen the app's only one. setup, pause, stop and restart then take it to the background
		// and back.
		BaseActivity.mCounter.set(0);
		BaseActivity.mJustStarted.set(true);
		ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
		c.pause().stop();
		c.restart();
		// Kept so the test can drive the same screen's lifecycle once more.
		mForeground = c;
		return c.get();
	}

	/** The right PIN in the PIN screen the activity started returns to that activity. */
	void rightPin(Activity caller) {
		GetPinForm pin = (GetPinForm) mScreens.follow(caller);
		pin.mPinEdit.setText("2468");
		pin.mPinBtn.performClick();
		Screens.returnResult(pin, caller);
		// After the PIN result the caller must stay open and start nothing further.
		assertFalse(caller.isFinishing());
		assertNull(shadowOf(caller).getNextStartedActivity());
	}

	@Test
	public void expiredTokenIsRenewedAndTheListStillShows() throws Exception {
		// One file in the account, so the list has a row to show after the token is renewed.
		new File(mServer.getAccountFolder("demo"), "report.txt").createNewFile();
		Activity login = start();
		logIn(login, "demo", "demo123");
		Activity main = mScreens.follow(login);
		String token = ((MainActivity) main).getSettings().getAuthToken();
		// Every token expires after the login. Opening cloud files meets the expired token, yet
		// the list still shows report.txt and the saved token has changed.
		mServer.expireTokens();

		tap(main, main.getString(R.string.cloud_files));
		Activity files = mScreens.follow(main);
		Screens.waitFor(() -> ((ListView) files.findViewById(R.id.listView)).getAdapter() != null);
		assertEquals(Arrays.asList("report.txt"), entries(files));
		assertFalse(token.equals(((MainActivity) main).getSettings().getAuthToken()));
	}

	@Test
	public void expiredTokenIsRenewedAndThePostIsRepeatedWithItsBody() {
		Activity login = start();
		logIn(login, "demo", "demo123");
		Activity main = mScreens.follow(login);
		tap(main, main.getString(R.string.providers));
		Activity providers = mScreens.follow(main);
		Screens.waitFor(() -> entries(providers).size() == 1);
		tapMenu(providers, R.string.AddProvider);
		Activity one = mScreens.follow(providers);
		tap(one, "Amazon S3");
		AddProviderWizardTwo two = (AddProviderWizardTwo) mScreens.follow(one);
		((EditText) two.findViewById(R.id.fieldsContainer).findViewWithTag("accesskey")).setText("AKIA1");
		((EditText) two.findViewById(R.id.fieldsContainer).findViewWithTag("secretkey")).setText("s3cret");
		// The credentials lead on to the buckets form.
		two.mNextBtn.performClick();
		Activity buckets = mScreens.follow(two);

		// The buckets in use are sent as a POST, which meets the expired token.
		mServer.expireTokens();
		buckets.findViewById(R.id.btn_next).performClick();
		// The wizard goes on to SyncProgressScreen, and the server has made the provider's folder,
		// which shows that the repeated POST carried its body.
		Screens.returnResult(buckets, two);
		assertTrue(mScreens.follow(two) instanceof SyncProgressScreen);
		assertTrue(new File(mServer.getAccountFolder("demo"), "Amazon S3").isDirectory());
	}
}
