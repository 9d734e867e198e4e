/*
 * Drives the app's sharing screens through Robolectric the way a user would, for tests in this
 * package. One Screens instance built for the demo account, and the MainActivity reached by the
 * latest login, are shared by logIn, open and explorer. A later login starts from the activity
 * that the stored MainActivity started, not from a new LoginForm. The static helpers wait for
 * rows, toasts, started intents, popups and list dialogs. FilesUi's static methods (tap, rows,
 * dialog, ok, menu, pick, s) do the work on the views.
 */
package ta.smestorageg.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ta.smestorageg.files.FilesUi.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.lib.R;

/** The user's steps of the sharing jobs: log in, open a main list entry, tap rows, menus and dialogs. */
class SharingUi {

	final Screens mScreens;
	MainActivity mMain;

	SharingUi() throws IOException {
		mScreens = new Screens("demo", "demo123");
	}

	/** A file (or with null text, a folder) in the cloud folder of an account. */
	File put(String login, String path, String text) throws IOException {
		// The file lies in the server's folder for that account. Its parent folders are created
		// first, so a nested path such as "a/b.txt" works on an empty account.
		File f = new File(mScreens.mServer.getAccountFolder(login), path);
		f.getParentFile().mkdirs();
		if (text == null) {
			f.mkdirs();
		} else {
			Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	/**
	 * Logs in through LoginForm (the one the app started at its log out, if any) and turns
	 * MainActivity's advanced mode on through its menu (the setting stays for the next login).
	 */
	MainActivity logIn(String login, String password) {
		// With no MainActivity stored yet, a fresh LoginForm is launched with an empty intent.
		// Otherwise the LoginForm is taken from the activity the stored MainActivity started.
		LoginForm form = mMain == null ? mScreens.launch(LoginForm.class, new Intent()) : follow(mMain);
		((EditText) form.findViewById(R.id.userName)).setText(login);
		((EditText) form.findViewById(R.id.userPass)).setText(password);
		form.findViewById(R.id.loginBtn).performClick();
		mMain = (MainActivity) mScreens.follow(form);
		menu(mMain);
		// The item is picked only when the menu offers it. The popup is closed in both cases, so
		// later steps find no stale popup.
		if (menuItems().contains(s(R.string.AdvancedMode))) {
			pick(R.string.AdvancedMode);
		}
		popup().dismiss();
		return mMain;
	}

	/** Taps a main list entry and returns the screen it opens, once loaded. */
	<T extends Activity> T open(int entry) {
		tap(mMain, s(entry));
		// follow returns the activity that mMain started on the tap, cast to whatever type the
		// caller expects.
		return loaded(follow(mMain));
	}

	CloudsFileExplorer explorer() {
		logIn("demo", "demo123");
		return open(R.string.cloud_files);
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T follow(Activity from) {
		return (T) mScreens.follow(from);
	}

	static void waitRows(Activity a, String... names) {
		// Passes only when the rows match the names exactly, in order and with nothing extra, and
		// waiting() is false.
		Screens.waitFor(() -> rows(a).equals(Arrays.asList(names)) && !waiting());
	}

	/** In GroupsForm, opened by a share item of the screen: shares with the whole "Team" group, with a message and an expiry. */
	GroupsForm shareWithTeam(Activity from) {
		GroupsForm groups = loaded(follow(from));
		tap(groups, "Team");
		// Item 1 is the second entry of the list dialog.
		choose(1);
		// Fills the message field with "Have a look" and the expiry field with "7", then confirms
		// the dialog.
		ok(dialog(), R.id.msgFld, "Have a look", R.id.ExpFld, "7");
		return groups;
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps an item of the list dialog shown. */
	static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		Screens.idle();
	}

	static void toast(int text) {
		Screens.waitFor(() -> s(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The intent an activity started last (a mail, a browser) that Android would hand to another app. */
	static Intent started(Activity a) {
		// The one-element array lets the lambda hand out the intent it found.
		Intent[] it = new Intent[1];
		// getNextStartedActivity takes the intent off the queue, so a second call returns the next
		// started intent, or null.
		Screens.waitFor(() -> (it[0] = shadowOf(a).getNextStartedActivity()) != null);
		return it[0];
	}

	static void assertRows(Activity a, String... names) {
		assertEquals(Arrays.asList(names), rows(a));
	}
}
