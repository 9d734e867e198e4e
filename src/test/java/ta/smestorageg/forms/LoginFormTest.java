/*
 * Drives the login form through its fields and button under Robolectric and checks both outcomes
 * against a test server account set up with one user and password. A right password starts
 * MainActivity and stores an auth token. A wrong one shows the server's error dialog, starts
 * nothing and leaves the token null. setUp builds a fresh Screens and launches the form for every
 * test, and tearDown stops it, so no token or dialog carries over from one test to the next.
 */
package ta.smestorageg.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;

@RunWith(RobolectricTestRunner.class)
public class LoginFormTest {

	/**
	 * Owns the test server account and every form launched in a test; it is built anew in setUp
	 * and stopped in tearDown.
	 */
	Screens mScreens;
	LoginForm mLogin;

	@Before
	public void setUp() throws Exception {
		mScreens = new Screens("demo", "demo123");
		mLogin = mScreens.launch(LoginForm.class, new Intent());
	}

	@After
	public void tearDown() {
		mScreens.stop();
	}

	/**
	 * Fills both fields and then clicks, as a user submits the form; callers then either follow
	 * the started activity or wait for a dialog.
	 */
	void logIn(String login, String password) {
		((EditText) mLogin.findViewById(R.id.userName)).setText(login);
		((EditText) mLogin.findViewById(R.id.userPass)).setText(password);
		mLogin.findViewById(R.id.loginBtn).performClick();
	}

	@Test
	public void loginOpensMainListWithItsEntries() {
		logIn("demo", "demo123");
		Activity main = mScreens.follow(mLogin);
		assertTrue(main instanceof MainActivity);
		ListView list = (ListView) main.findViewById(R.id.listView);
		List<String> entries = new ArrayList<String>();
		// Collects each item's text in adapter order, so the comparison below checks the order of
		// the entries as well as the entries.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			entries.add(((ListItem) list.getAdapter().getItem(i)).mTxt.toString());
		}
		// A first start is in simple mode.
		assertEquals(Arrays.asList(main.getString(R.string.cloud_files), main.getString(R.string.local_files),
				main.getString(R.string.sync), main.getString(R.string.notes), main.getString(R.string.providers)), entries);
		assertTrue(mLogin.getSettings().getAuthToken().length() > 0);
	}

	@Test
	public void wrongPasswordShowsServerErrorAndStays() {
		logIn("demo", "wrong");
		// ProgressDialog is itself an AlertDialog, so the wait passes over the progress spinner
		// and ends only when a plain alert, the error, is the latest dialog.
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		assertTrue(message, message.contains("Wrong login or password"));
		// No activity was started and the token stayed null, so a failed login leaves the app on
		// the login form with no session.
		assertNull(shadowOf(mLogin).getNextStartedActivity());
		assertEquals(null, mLogin.getSettings().getAuthToken());
	}
}
