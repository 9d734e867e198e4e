package ta.smestorageg.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** The user's steps of the sharing jobs: log in, open a main list entry, tap rows, menus and dialogs. */
class SharingUi {

	final Screens mScreens;
	MainActivity mMain;

	SharingUi() throws IOException {
		mScreens = new Screens("demo", "demo123");
	}

	/** A file (or with null text, a folder) in the cloud folder of an account. */
	File put(String login, String path, String text) throws IOException {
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
		LoginForm form = mMain == null ? mScreens.launch(LoginForm.class, new Intent()) : follow(mMain);
		((EditText) form.findViewById(R.id.userName)).setText(login);
		((EditText) form.findViewById(R.id.userPass)).setText(password);
		form.findViewById(R.id.loginBtn).performClick();
		mMain = (MainActivity) mScreens.follow(form);
		menu(mMain);
		if (items().contains(s(R.string.AdvancedMode))) {
			pick(R.string.AdvancedMode);
		}
		popup().dismiss();
		return mMain;
	}

	/** Taps a main list entry and returns the screen it opens, once loaded. */
	<T extends Activity> T open(int entry) {
		tap(mMain, s(entry));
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

	/** Waits until the screen's list is shown and no wait dialog is up. */
	static <T extends Activity> T loaded(T a) {
		Screens.waitFor(() -> a.findViewById(R.id.listView) != null
				&& ((ListView) a.findViewById(R.id.listView)).getAdapter() != null && !waiting());
		return a;
	}

	static boolean waiting() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof ProgressDialog && d.isShowing();
	}

	static List<String> rows(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		List<String> names = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((ListItem) list.getAdapter().getItem(i)).mTxt.toString());
		}
		return names;
	}

	static void waitRows(Activity a, String... names) {
		Screens.waitFor(() -> rows(a).equals(Arrays.asList(names)) && !waiting());
	}

	static CloudFileInfo info(Activity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		return (CloudFileInfo) ((ListItem) list.getAdapter().getItem(rows(a).indexOf(name))).mObject;
	}

	/** Taps a row: a folder opens, a file shows its menu. */
	static void tap(Activity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		int pos = rows(a).indexOf(name);
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		Screens.idle();
	}

	static void longTap(Activity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		int pos = rows(a).indexOf(name);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
		Screens.idle();
	}

	/** Opens the screen's action-bar QuickAction menu. */
	static void menu(Activity a) {
		a.onOptionsItemSelected(new RoboMenuItem(R.id.quick_action));
		Screens.idle();
	}

	/** The item texts of the QuickAction popup shown last. */
	static List<String> items() {
		ViewGroup track = (ViewGroup) popup().getContentView();
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < track.getChildCount(); i++) {
			seen.add(((TextView) track.getChildAt(i)).getText().toString());
		}
		return seen;
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps the item of the QuickAction popup shown last. */
	static void pick(int text) {
		int i = items().indexOf(s(text));
		if (i < 0) {
			throw new AssertionError(s(text) + " not in " + items());
		}
		((ViewGroup) popup().getContentView()).getChildAt(i).performClick();
		Screens.idle();
	}

	/** The latest alert dialog that is not a wait dialog, once it shows. */
	static AlertDialog dialog() {
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps an item of the list dialog shown. */
	static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		Screens.idle();
	}

	static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** Fills the dialog's fields (id, text pairs) and taps OK. */
	static void ok(AlertDialog d, Object... fields) {
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
	}

	static void toast(int text) {
		Screens.waitFor(() -> s(text).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The intent an activity started last (a mail, a browser) that Android would hand to another app. */
	static Intent started(Activity a) {
		Intent[] it = new Intent[1];
		Screens.waitFor(() -> (it[0] = shadowOf(a).getNextStartedActivity()) != null);
		return it[0];
	}

	static void assertRows(Activity a, String... names) {
		assertEquals(Arrays.asList(names), rows(a));
	}

	static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
