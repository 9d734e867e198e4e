/*
 * Drives the app's screens the way a user would for the file tests, on a Screens instance logged
 * in as demo/demo123 whose server account folder put and cloud read and write directly. Rows of
 * the ListView with id listView are matched by their ListItem text. Every helper that names a row
 * goes through row, which fails with the list of shown names when the name is absent. Menu helpers
 * always read the latest popup window, so pick and menuItems act on whatever menu was opened last.
 * Waits poll through Screens.waitFor, and each action ends with Screens.idle.
 */
package ta.smestorageg.files;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.dataobjects.CloudFileInfo;

/** The user's steps of the cloud files jobs: log in, open Cloud files, tap rows and menu items (the sharing tests' too). */
public class FilesUi {

	final Screens mScreens;
	MainActivity mMain;

	FilesUi() throws IOException {
		// Every test logs in with this account, and put and cloud address the same "demo" folder
		// on its server.
		mScreens = new Screens("demo", "demo123");
	}

	/** A file (or with null text, a folder) in the account's cloud folder. */
	File put(String path, String text) throws IOException {
		// Paths are relative to the account folder: put("Docs/a.txt", "x") creates Docs under it
		// and writes a.txt there, while put("Docs", null) makes only the folder.
		File f = new File(mScreens.mServer.getAccountFolder("demo"), path);
		if (text == null) {
			f.mkdirs();
		} else {
			// Files.write does not create parent folders, so they are made first.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	/**
	 * Only builds the path and creates nothing, which is why callers poll exists() while waiting
	 * for an upload.
	 */
	File cloud(String path) {
		return new File(mScreens.mServer.getAccountFolder("demo"), path);
	}

	/** Logs in through LoginForm and opens MainActivity. */
	MainActivity logIn() {
		mMain = mScreens.logIn();
		return mMain;
	}

	/** Logs in and taps MainActivity's "Cloud files" entry. */
	CloudsFileExplorer openCloudFiles() {
		logIn();
		ListView list = (ListView) mMain.findViewById(R.id.listView);
		shadowOf(list).performItemClick(0);
		// The explorer that follow returns from mMain is only handed back once loaded has seen its
		// listing.
		return loaded((CloudsFileExplorer) mScreens.follow(mMain));
	}

	/** Waits until the explorer's listing is shown. */
	public static <T extends Activity> T loaded(T explorer) {
		// All three conditions must hold at the same moment: the list view exists, an adapter is
		// set, and no progress dialog shows. A listing that is still being fetched is therefore
		// never read.
		Screens.waitFor(() -> explorer.findViewById(R.id.listView) != null
				&& ((ListView) explorer.findViewById(R.id.listView)).getAdapter() != null && !waiting());
		return explorer;
	}

	public static boolean waiting() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only the latest dialog is checked; a dismissed progress dialog gives false through
		// isShowing.
		return d instanceof ProgressDialog && d.isShowing();
	}

	public static List<String> rows(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		List<String> names = new ArrayList<String>();
		// The adapter check sits in the loop condition, so an activity with no adapter yet gives
		// an empty list instead of a NullPointerException.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			names.add(((ListItem) list.getAdapter().getItem(i)).mTxt.toString());
		}
		return names;
	}

	static int row(Activity a, String name) {
		// indexOf compares exactly, case included, and takes the first row when names repeat; it
		// gives -1 when the name is absent.
		int i = rows(a).indexOf(name);
		if (i < 0) {
			throw new AssertionError(name + " not in " + rows(a));
		}
		return i;
	}

	public static CloudFileInfo info(Activity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		// The row's ListItem carries the CloudFileInfo in mObject; a row holding anything else
		// throws ClassCastException.
		return (CloudFileInfo) ((ListItem) list.getAdapter().getItem(row(a, name))).mObject;
	}

	static void waitForRow(Activity a, String name) {
		Screens.waitFor(() -> rows(a).contains(name));
	}

	/** Taps a row: a folder opens, a file shows its menu. */
	public static void tap(Activity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		int pos = row(a, name);
		// The position is also passed as the id, and a fresh view from the adapter stands in for
		// the row, since none may be laid out.
		list.performItemClick(rowView(list, pos), pos, pos);
		Screens.idle();
	}

	public static void longTap(Activity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		int pos = row(a, name);
		list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, pos), pos, pos);
		Screens.idle();
	}

	static View rowView(ListView list, int pos) {
		return list.getAdapter().getView(pos, null, list);
	}

	/** Opens the explorer's action-bar QuickAction (the folder's own menu). */
	public static void menu(Activity a) {
		a.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.quick_action));
		Screens.idle();
	}

	/** Taps the item with the given text in the QuickAction popup shown last. */
	public static void pick(String text) {
		// Because this is the latest popup, menu or a tap on a file row must come immediately
		// before.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup track = (ViewGroup) popup.getContentView();
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < track.getChildCount(); i++) {
			TextView row = (TextView) track.getChildAt(i);
			seen.add(row.getText().toString());
			if (text.equals(row.getText().toString())) {
				row.performClick();
				Screens.idle();
				return;
			}
		}
		throw new AssertionError(text + " not in " + seen);
	}

	public static void pick(int text) {
		pick(s(text));
	}

	public static List<String> menuItems() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup track = (ViewGroup) popup.getContentView();
		List<String> seen = new ArrayList<String>();
		for (int i = 0; i < track.getChildCount(); i++) {
			seen.add(((TextView) track.getChildAt(i)).getText().toString());
		}
		return seen;
	}

	/** The latest alert dialog that is not a wait dialog, once it shows. */
	public static AlertDialog dialog() {
		// ProgressDialog is itself an AlertDialog, so without the class check a showing wait
		// dialog would be returned.
		Screens.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** Fills the dialog's fields (id, text pairs) and taps OK. */
	public static void ok(AlertDialog d, Object... fields) {
		// The fields come in pairs of id and text, as in ok(d, R.id.passFld, "a", R.id.passFld2,
		// "b"). An odd count throws ArrayIndexOutOfBoundsException on the last id.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Screens.idle();
	}

	/** Hands a finished child's result to the activity that started it, as Android would. */
	static void back(Activity parent, Activity child) {
		// The child's own starting intent, result code and result intent are passed, so the
		// parent's onActivityResult sees exactly what the child set.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Screens.idle();
	}

	/** One row of another app's content provider: columns and their values (a name, a path, a size). */
	static class Row extends org.robolectric.fakes.BaseCursor {
		/**
		 * Column names and their values alternate: {DISPLAY_NAME, "a.txt", SIZE, "8"} is two
		 * columns.
		 */
		final String[] mColumnsAndValues;

		Row(String... columnsAndValues) {
			mColumnsAndValues = columnsAndValues;
		}

		@Override
		public boolean moveToFirst() {
			return true;
		}

		@Override
		public int getColumnIndex(String column) {
			for (int i = 0; i < mColumnsAndValues.length; i += 2) {
				if (mColumnsAndValues[i].equals(column)) {
					// Names sit at even slots, so slot 2 is column 1; the matching getString then
					// reads slot 3.
					return i / 2;
				}
			}
			return -1;
		}

		@Override
		public String getString(int column) {
			return mColumnsAndValues[2 * column + 1];
		}

		@Override
		public long getLong(int column) {
			// Values are stored as text, so SIZE is parsed here; a non-numeric value throws
			// NumberFormatException.
			return Long.parseLong(getString(column));
		}

		@Override
		public boolean isNull(int column) {
			return false;
		}

		@Override
		public void close() {
		}
	}

	/** Another app's content Uri for a file: its name and its bytes, as that app's provider gives them. */
	static android.net.Uri offered(String name, String text) {
		// The Uri is built from the name's hashCode, so the same name always gives the same Uri.
		android.net.Uri uri = android.net.Uri.parse("content://com.example.files/document/" + name.hashCode());
		org.robolectric.shadows.ShadowContentResolver cr = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		// SIZE is the UTF-8 byte count, so "dear all" gives 8 and agrees with the registered
		// stream.
		cr.setCursor(uri, new Row(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name,
				android.provider.OpenableColumns.SIZE, String.valueOf(bytes.length)));
		cr.registerInputStream(uri, new java.io.ByteArrayInputStream(bytes));
		return uri;
	}

	/** The text of a file the app downloaded into its base folder, once the download is done. */
	public static String downloaded(String name) throws IOException {
		File f = new File(new SettingsStore(RuntimeEnvironment.getApplication()).getBaseFolder(), name);
		// The file's existence alone is not enough: the wait also needs NetworkService to report
		// no current tasks.
		Screens.waitFor(() -> f.exists() && Screens.service(NetworkService.class).getCurrentTasks().isEmpty());
		return Files.readString(f.toPath());
	}

	public static String s(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
