/*
 * Robolectric tests of the notes feature, driven through its screens: local notes and categories,
 * search, the home screen widget, text files opened from other apps, and sync with a server
 * folder. Each test gets a fresh Screens for the demo account and the app's notes folder; files
 * are written there directly and checked after each UI step. Activities are not started by the
 * framework. next() reads the intent the current activity started and builds that activity with
 * its controller. back() hands a finished child's result to its parent. The static helpers read
 * row texts from ListItem adapters, QuickAction popup children and the latest AlertDialog.
 */
package ta.smestorageg.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.widget.WidgetProvider;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {

	Screens mScreens;
	File mNotes;

	@Before
	public void setUp() throws Exception {
		mScreens = new Screens("demo", "demo123");
		// The notes folder the app uses for this application. Tests compare its files and names
		// with what the list shows.
		mNotes = NotesTools.getNotesDir(RuntimeEnvironment.getApplication());
		// The user taps the screen: no list row is selected by focus.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
	}

	@After
	public void tearDown() {
		// Undoes the touch mode set in setUp, then stops the Screens.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
		mScreens.stop();
	}

	/** Logs in through LoginForm and taps the main list's "Notes" entry. */
	ActivityController<NotesBrowserForm> openNotes() {
		// Screens.logIn returns the MainActivity reached with the demo account.
		MainActivity main = mScreens.logIn();
		tapRow(main, main.getString(R.string.notes));
		@SuppressWarnings("unchecked")
		ActivityController<NotesBrowserForm> browser = (ActivityController<NotesBrowserForm>) next(main);
		return browser;
	}

	/** Starts the next activity the given one started, keeping its controller. */
	static ActivityController<? extends Activity> next(Activity from) {
		final Intent[] it = new Intent[1];
		// The intent is removed from the activity's queue, so each call follows the next start.
		Screens.waitFor(() -> (it[0] = shadowOf(from).getNextStartedActivity()) != null);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> form = (Class<? extends Activity>) Class.forName(it[0].getComponent().getClassName());
			// setup() runs the activity through create, start and resume, so it is on screen
			// before the test goes on.
			ActivityController<? extends Activity> c = Robolectric.buildActivity(form, it[0]).setup();
			Screens.idle();
			return c;
		} catch (ClassNotFoundException e) {
			// A missing class fails the test as an assertion rather than a checked exception.
			throw new AssertionError(e);
		}
	}

	/** The child finished: its result goes back to the parent, which comes to the front again. */
	static void back(ActivityController<? extends Activity> parent, Activity child) {
		assertTrue(child.isFinishing());
		// Passes the child's original intent, result code and result data to the parent, as the
		// framework would on return.
		shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Pausing and resuming the parent mimics it coming to the front again.
		parent.pause().resume();
		Screens.idle();
	}

	/** The user presses and releases the back key. */
	static void pressBack(Activity a) {
		// Activity handles the back key on its up event once it has seen the down, so both events
		// are sent.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Screens.idle();
	}

	static void tapRow(Activity a, String text) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		// The position is the text's index in adapter order, as rows() reads it.
		shadowOf(list).performItemClick(rows(a).indexOf(text));
		Screens.idle();
	}

	static void longTapRow(Activity a, String text) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		int pos = rows(a).indexOf(text);
		// The child index equals the adapter position only while the list starts at row 0. When
		// the row has no view, one is built from the adapter so the listener still gets a view.
		View row = list.getChildAt(pos);
		// Calls the long-click listener directly, with the position also passed as the id, and
		// skips touch handling; holdRow goes through touch events instead.
		list.getOnItemLongClickListener().onItemLongClick(list, row != null ? row : list.getAdapter().getView(pos, null, list), pos, pos);
		Screens.idle();
	}

	/** The user holds a finger on the row until the long press, then lifts it. */
	static void holdRow(Activity a, String text) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		// Child views are counted from the first visible row. For example, adapter row 5 with row
		// 3 first on screen is child 2.
		View row = list.getChildAt(rows(a).indexOf(text) - list.getFirstVisiblePosition());
		// Touches the centre of the row, in the list's coordinates.
		float x = row.getLeft() + row.getWidth() / 2f;
		float y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advances the main looper past the tap timeout plus the long-press timeout plus 100 ms,
		// so the long press fires before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		// The up event keeps the down time of the press, so the list sees it as the end of the
		// same gesture.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		Screens.idle();
	}

	static List<String> rows(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		List<String> rows = new ArrayList<String>();
		// A list with no adapter yields an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Every adapter item must be a ListItem; its mTxt is the text shown.
			rows.add(((ListItem) list.getAdapter().getItem(i)).mTxt.toString());
		}
		return rows;
	}

	/** Opens the form's action menu. */
	static void menu(Activity a) {
		// Selects the quick_action item directly instead of opening the options menu first.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.quick_action));
		Screens.idle();
	}

	/** Taps the QuickAction item with the given text in the popup shown last. */
	static void tapAction(String text) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup's content is a ViewGroup whose children are all TextViews, one per action. The
		// first child with that text is clicked.
		ViewGroup track = (ViewGroup) popup.getContentView();
		for (int i = 0; i < track.getChildCount(); i++) {
			if (((TextView) track.getChildAt(i)).getText().toString().equals(text)) {
				track.getChildAt(i).performClick();
				Screens.idle();
				return;
			}
		}
		throw new AssertionError("no action " + text);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		// The argument is one of the DialogInterface.BUTTON_ constants.
		dialog().getButton(button).performClick();
		Screens.idle();
	}

	/** Taps an entry of the list dialog shown last. */
	static void tapItem(String text) {
		AlertDialog d = dialog();
		ListView list = d.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are matched by toString, which gives the text for string-array dialogs.
			if (list.getAdapter().getItem(i).toString().equals(text)) {
				shadowOf(list).performItemClick(i);
				Screens.idle();
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}

	/**
	 * Tests pick dialog items by index in these arrays, so they do not depend on the texts.
	 */
	static String[] array(Activity a, int id) {
		return a.getResources().getStringArray(id);
	}

	@Test
	public void createEditRenameDeleteAndCategory() throws Exception {
		ActivityController<NotesBrowserForm> bc = openNotes();
		NotesBrowserForm browser = bc.get();
		// No server folder yet: the form asks for one; not now.
		press(DialogInterface.BUTTON_NEGATIVE);

		// New note
		menu(browser);
		tapAction(browser.getString(R.string.NewNote));
		@SuppressWarnings("unchecked")
		ActivityController<NotesEditor> ec = (ActivityController<NotesEditor>) next(browser);
		NotesEditor editor = ec.get();
		// A new note starts the editor with ACTION_INSERT.
		assertEquals(Intent.ACTION_INSERT, editor.getIntent().getAction());
		((EditText) editor.findViewById(R.id.note_title)).setText("shopping");
		((EditText) editor.findViewById(R.id.note)).setText("milk\nbread");
		menu(editor);
		tapAction(editor.getString(R.string.Save));
		// A note is stored as its title plus ".txt" at the top of the notes folder.
		File note = new File(mNotes, "shopping.txt");
		assertEquals("milk\nbread", FileUtils.readTextFile(note));
		// Save has finished the editor, which back() checks.
		back(bc, editor);
		assertEquals(List.of("shopping"), rows(browser));

		// Edit it; back with changes asks whether to save
		tapRow(browser, "shopping");
		ec = (ActivityController<NotesEditor>) next(browser);
		editor = ec.get();
		EditText text = (EditText) editor.findViewById(R.id.note);
		assertEquals("milk\nbread", text.getText().toString());
		text.append("\neggs");
		// The user leaves the app briefly and comes back: the edit is still there
		ec.pause().stop().resume();
		assertEquals("milk\nbread\neggs", text.getText().toString());
		pressBack(editor);
		// With unsaved changes, back shows the ask_to_save dialog instead of closing the editor.
		assertFalse(editor.isFinishing());
		// Entry 0 of ask_to_save saves, as the file check below shows.
		tapItem(array(editor, R.array.ask_to_save)[0]);
		assertEquals("milk\nbread\neggs", FileUtils.readTextFile(note));
		back(bc, editor);

		// Rename
		longTapRow(browser, "shopping");
		tapAction(browser.getString(R.string.menu_rename));
		((EditText) dialog().findViewById(R.id.new_name)).setText("groceries");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("groceries"), rows(browser));
		// The rename moves the file, so only the new name exists.
		assertTrue(new File(mNotes, "groceries.txt").exists());
		assertFalse(note.exists());

		// Send by mail
		longTapRow(browser, "groceries");
		tapAction(browser.getString(R.string.Send));
		// The mail is an ACTION_SEND intent whose EXTRA_STREAM points at the note file.
		Intent mail = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("groceries.txt"));

		// New category, open it
		menu(browser);
		tapAction(browser.getString(R.string.NewCategory));
		((EditText) dialog().findViewById(R.id.input_fld)).setText("Work");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Work", "groceries"), rows(browser));
		tapRow(browser, "Work");
		// An open category shows its name and its own, here empty, list. Back returns to the top
		// level instead of closing the form.
		assertTrue(Screens.visibleTexts(browser).contains("Work"));
		assertEquals(List.of(), rows(browser));
		pressBack(browser);
		assertEquals(List.of("Work", "groceries"), rows(browser));

		// Delete on this phone only
		longTapRow(browser, "groceries");
		tapAction(browser.getString(R.string.menu_delete));
		// Entry 0 of local_delete_actions deletes only on the phone.
		tapItem(array(browser, R.array.local_delete_actions)[0]);
		assertFalse(new File(mNotes, "groceries.txt").exists());
		assertEquals(List.of("Work"), rows(browser));

		// A category with a note in it, deleted here and on the server
		write(new File(mNotes, "Work/plan.txt"), "q3");
		longTapRow(browser, "Work");
		tapAction(browser.getString(R.string.menu_delete));
		// Entry 1 deletes on the phone and on the server, which removes the category folder with
		// its note.
		tapItem(array(browser, R.array.local_delete_actions)[1]);
		assertFalse(new File(mNotes, "Work").exists());
		assertEquals(List.of(), rows(browser));
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		java.nio.file.Files.writeString(f.toPath(), text);
	}

	/** Types the filter into the search dialog and waits for the search to end. */
	static void search(NotesBrowserForm browser, String filter) {
		menu(browser);
		tapAction(browser.getString(R.string.search));
		((EditText) dialog().findViewById(R.id.notes_filer)).setText(filter);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void searchFindsNotesByTextAndActsOnResults() throws Exception {
		write(new File(mNotes, "todo.txt"), "call the plumber");
		write(new File(mNotes, "Work/meeting.txt"), "ask the plumber about pipes");
		write(new File(mNotes, "recipe.txt"), "flour, eggs");
		ActivityController<NotesBrowserForm> bc = openNotes();
		NotesBrowserForm browser = bc.get();
		press(DialogInterface.BUTTON_NEGATIVE);

		search(browser, "plumber");
		// The results open in their own activity, kept with its controller so back() can return to
		// it.
		ActivityController<? extends Activity> rc = next(browser);
		NotesSearchResutsForm results = (NotesSearchResutsForm) rc.get();
		// Results show names without ".txt" and include notes inside categories, such as "meeting"
		// from Work.
		assertEquals(List.of("meeting", "todo"), rows(results));

		// Open: the first tap selects, a second one opens the note
		tapRow(results, "todo");
		tapRow(results, "todo");
		NotesEditor editor = (NotesEditor) next(results).get();
		assertEquals("call the plumber", ((EditText) editor.findViewById(R.id.note)).getText().toString());
		// The note is unchanged, so back closes the editor without asking.
		pressBack(editor);
		back(rc, editor);

		// Send: the long press shows the menu and opens nothing
		holdRow(results, "todo");
		// null shows that the hold started no activity.
		assertEquals(null, shadowOf(results).getNextStartedActivity());
		tapAction(results.getString(R.string.Send));
		Intent mail = shadowOf(results).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("todo.txt"));

		// Rename
		longTapRow(results, "todo");
		tapAction(results.getString(R.string.menu_rename));
		((EditText) dialog().findViewById(R.id.new_name)).setText("plumber");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(mNotes, "plumber.txt").exists());
		// The renamed note stays in the results under its new name.
		assertEquals(List.of("meeting", "plumber"), rows(results));

		// Delete on the phone and on the server: gone from the results, marked for the next sync
		longTapRow(results, "meeting");
		tapAction(results.getString(R.string.menu_delete));
		tapItem(array(results, R.array.local_delete_actions)[1]);
		assertFalse(new File(mNotes, "Work/meeting.txt").exists());
		assertEquals(List.of("plumber"), rows(results));
		// The marker lies in the folder of the deleted note's category.
		assertTrue(new File(mNotes, "Work/.syncs_deletes_ten").exists());
	}

	@Test
	public void searchWithoutFilterOrMatchStaysAndSaysSo() throws Exception {
		write(new File(mNotes, "todo.txt"), "call the plumber");
		NotesBrowserForm browser = openNotes().get();
		press(DialogInterface.BUTTON_NEGATIVE);

		search(browser, "");
		// An empty filter is refused with a message right away.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith(browser.getString(R.string.Pleaseprovidefilter)));
		search(browser, "electrician");
		// A filter without matches is reported only after the search, so the test waits for the
		// message.
		Screens.waitFor(() -> shadowOf(dialog()).getMessage() != null
				&& shadowOf(dialog()).getMessage().toString().startsWith(browser.getString(R.string.Nofilesfound)));
		// Neither search opened a results form.
		assertEquals(null, shadowOf(browser).getNextStartedActivity());
	}

	/** The texts of the widget's rows, as the launcher shows them. */
	static List<String> widgetRows(View widget) {
		ViewGroup list = (ViewGroup) widget.findViewById(R.id.listViewWidget);
		List<String> rows = new ArrayList<String>();
		// Robolectric inflates the widget's RemoteViews; each child of the list is a TextView.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return rows;
	}

	/** Taps a view of the widget: the launcher starts what its PendingIntent holds. */
	ActivityController<? extends Activity> tapWidget(View v) {
		// The click fires the view's PendingIntent, which is recorded as an activity started by
		// the application.
		v.performClick();
		Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
		assertTrue(it.getBooleanExtra("TAG_FROM_NOTE_WIDGET", false));
		// MainActivity is built from that intent. It starts the notes browser, whose controller is
		// returned.
		ActivityController<? extends Activity> main = Robolectric.buildActivity(MainActivity.class, it).setup();
		Screens.idle();
		return next(main.get());
	}

	@Test
	public void widgetListsNotesAndOpensNewAndSyncs() throws Exception {
		write(new File(mNotes, "todo.txt"), "call the plumber");
		new File(mNotes, "Work").mkdirs();
		ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// The widget is created before any login and shows the files in the notes folder.
		int id = launcher.createWidget(WidgetProvider.class, R.layout.widget_notes);
		View widget = launcher.getViewFor(id);
		assertEquals(List.of("Work", "todo"), widgetRows(widget));

		// A note opens in the editor through MainActivity and NotesBrowserForm
		ViewGroup list = (ViewGroup) widget.findViewById(R.id.listViewWidget);
		NotesEditor editor = (NotesEditor) next(tapWidget(list.getChildAt(1)).get()).get();
		assertEquals(Intent.ACTION_EDIT, editor.getIntent().getAction());
		assertEquals("call the plumber", ((EditText) editor.findViewById(R.id.note)).getText().toString());

		// "new" opens an empty note; once it is saved the browser refreshes the widget
		ActivityController<? extends Activity> bc = tapWidget(widget.findViewById(R.id.widgetNewBtn));
		editor = (NotesEditor) next(bc.get()).get();
		assertEquals(Intent.ACTION_INSERT, editor.getIntent().getAction());
		// A new note from the widget opens with empty text.
		assertEquals("", ((EditText) editor.findViewById(R.id.note)).getText().toString());
		((EditText) editor.findViewById(R.id.note_title)).setText("idea");
		((EditText) editor.findViewById(R.id.note)).setText("a widget");
		menu(editor);
		tapAction(editor.getString(R.string.Save));
		assertTrue(new File(mNotes, "idea.txt").exists());
		back(bc, editor);
		// The widget's view is read again from the launcher, since the browser updated it after
		// the save.
		assertEquals(List.of("Work", "idea", "todo"), widgetRows(launcher.getViewFor(id)));

		// "sync" before any login: the browser asks for one and closes
		Activity browser = tapWidget(widget.findViewById(R.id.widgetSyncBtn)).get();
		assertEquals(browser.getString(R.string.Pleaseprovidevaliduserlogin), shadowOf(dialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(browser.isFinishing());
	}

	@Test
	public void textFileFromAnotherAppOpensInEditorAndSavesBack() throws Exception {
		// The file lies in the app's external files folder, outside the notes folder.
		File txt = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "readme.txt");
		write(txt, "first line");
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(android.net.Uri.fromFile(txt), "text/plain");
		// MainActivity receives ACTION_VIEW with a text/plain file URI, as another app would send
		// it.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, view).setup();
		Screens.idle();

		NotesEditor editor = (NotesEditor) next(main.get()).get();
		// The title is the file name without its extension.
		assertEquals("readme", ((EditText) editor.findViewById(R.id.note_title)).getText().toString());
		EditText text = (EditText) editor.findViewById(R.id.note);
		assertEquals("first line", text.getText().toString());
		text.append("\nsecond line");
		menu(editor);
		tapAction(editor.getString(R.string.Save));
		// Saving such a file finishes the editor at once.
		assertTrue(editor.isFinishing());
		assertEquals("first line\nsecond line", FileUtils.readTextFile(txt));
		// The save wrote to the same file and added nothing beside it.
		assertEquals(List.of("readme.txt"), List.of(txt.getParentFile().list()));

		// Opened again, changed and left with "Discard": the file stays as saved
		editor = (NotesEditor) next(Robolectric.buildActivity(MainActivity.class, view).setup().get()).get();
		((EditText) editor.findViewById(R.id.note)).setText("");
		pressBack(editor);
		// Entry 1 of ask_to_save discards the change.
		tapItem(array(editor, R.array.ask_to_save)[1]);
		assertTrue(editor.isFinishing());
		assertEquals("first line\nsecond line", FileUtils.readTextFile(txt));
	}

	/** Waits until the form's background sync (its wait dialog) has ended. */
	static void waitSync(ta.smestorageg.forms.BaseActivity form) {
		// Idles first so work posted by the tap runs before the wait dialog is checked.
		Screens.idle();
		Screens.waitFor(() -> !form.isWaitShown());
	}

	@Test
	public void notesSyncWithTheChosenServerFolder() throws Exception {
		// The demo account's folder on the test server plays the server side of the sync.
		File cloud = mScreens.mServer.getAccountFolder("demo");
		write(new File(cloud, "My Memos/from-web.txt"), "written on the web");
		new File(cloud, "Other").mkdirs();
		write(new File(mNotes, "local.txt"), "written on the phone");
		write(new File(mNotes, "old.txt"), "to be dropped");
		ActivityController<NotesBrowserForm> bc = openNotes();
		NotesBrowserForm browser = bc.get();

		// No server folder yet: pick "My Memos" in the cloud explorer; the first sync runs
		press(DialogInterface.BUTTON_POSITIVE);
		ActivityController<? extends Activity> pc = next(browser);
		Activity picker = pc.get();
		// The explorer loads its rows in the background, so the test waits for the folder to
		// appear.
		Screens.waitFor(() -> rows(picker).contains("My Memos"));
		longTapRow(picker, "My Memos");
		tapAction(picker.getString(R.string.Select));
		// The picker has finished; its result reaches the browser, which then runs the first sync.
		back(bc, picker);
		waitSync(browser);
		assertEquals("written on the phone", FileUtils.readTextFile(new File(cloud, "My Memos/local.txt")));
		assertEquals("written on the web", FileUtils.readTextFile(new File(mNotes, "from-web.txt")));
		// After the first sync the list holds the local notes and the one from the server.
		assertEquals(List.of("from-web", "local", "old"), rows(browser));

		// Its details
		menu(browser);
		tapAction(browser.getString(R.string.ServerDir));
		Activity info = next(browser).get();
		assertTrue(Screens.visibleTexts(info).toString(), Screens.visibleTexts(info).contains("My Memos"));

		// A change and a delete on the phone and the server go up with the next sync
		write(new File(mNotes, "local.txt"), "changed on the phone");
		// Moves the file's time 5 s ahead, so it is newer than the copy sent in the first sync.
		new File(mNotes, "local.txt").setLastModified(System.currentTimeMillis() + 5000);
		longTapRow(browser, "old");
		tapAction(browser.getString(R.string.menu_delete));
		// Entry 1 deletes on the phone and marks the note for deletion on the server at the next
		// sync.
		tapItem(array(browser, R.array.local_delete_actions)[1]);
		menu(browser);
		tapAction(browser.getString(R.string.Sync));
		waitSync(browser);
		assertEquals("changed on the phone", FileUtils.readTextFile(new File(cloud, "My Memos/local.txt")));
		assertFalse(new File(cloud, "My Memos/old.txt").exists());

		// Change: another folder is picked and the notes go there
		menu(browser);
		tapAction(browser.getString(R.string.ChangeServerDir));
		// The positive answer opens the picker again.
		press(DialogInterface.BUTTON_POSITIVE);
		Activity picker2 = next(browser).get();
		Screens.waitFor(() -> rows(picker2).contains("Other"));
		longTapRow(picker2, "Other");
		tapAction(picker2.getString(R.string.Select));
		back(bc, picker2);
		waitSync(browser);
		assertEquals("changed on the phone", FileUtils.readTextFile(new File(cloud, "Other/local.txt")));

		// Change, "Not now": with no folder set, a sync goes to "My Memos"
		menu(browser);
		tapAction(browser.getString(R.string.ChangeServerDir));
		press(DialogInterface.BUTTON_NEGATIVE);
		write(new File(mNotes, "later.txt"), "no folder set");
		menu(browser);
		tapAction(browser.getString(R.string.Sync));
		waitSync(browser);
		assertEquals("no folder set", FileUtils.readTextFile(new File(cloud, "My Memos/later.txt")));

		// The widget's "sync" runs the same sync
		ShadowAppWidgetManager launcher = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
		// A new widget is created here because this test has no other one.
		View widget = launcher.getViewFor(launcher.createWidget(WidgetProvider.class, R.layout.widget_notes));
		write(new File(mNotes, "widget.txt"), "synced from the widget");
		// tapWidget returns the browser the widget opened; its sync is awaited like the menu's.
		waitSync((NotesBrowserForm) tapWidget(widget.findViewById(R.id.widgetSyncBtn)).get());
		assertEquals("synced from the widget", FileUtils.readTextFile(new File(cloud, "My Memos/widget.txt")));
	}

	static String message() {
		// Reads the message of the latest AlertDialog.
		return shadowOf(dialog()).getMessage().toString();
	}

	@Test
	public void emptyTitleNameOrCategoryIsRefused() throws Exception {
		write(new File(mNotes, "todo.txt"), "call the plumber");
		NotesBrowserForm browser = openNotes().get();
		press(DialogInterface.BUTTON_NEGATIVE);

		menu(browser);
		tapAction(browser.getString(R.string.NewNote));
		NotesEditor editor = (NotesEditor) next(browser).get();
		((EditText) editor.findViewById(R.id.note)).setText("no title");
		menu(editor);
		tapAction(editor.getString(R.string.Save));
		assertEquals(browser.getString(R.string.Pleaseprovidevalidtitle), message());
		assertFalse(editor.isFinishing());
		// The refused save wrote no file into the notes folder.
		assertEquals(List.of("todo.txt"), List.of(mNotes.list()));

		longTapRow(browser, "todo");
		tapAction(browser.getString(R.string.menu_rename));
		// Confirms the rename with the name field left empty.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(message().startsWith(browser.getString(R.string.Pleaseprovidevalidname)));
		menu(browser);
		tapAction(browser.getString(R.string.NewCategory));
		// Confirms a new category with no name.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(message().startsWith(browser.getString(R.string.Pleaseprovidecategoryname)));
		// No note was renamed and no category folder was made.
		assertEquals(List.of("todo.txt"), List.of(mNotes.list()));
	}

	@Test
	public void syncThatFailsShowsTheErrorAndARunningSyncIsNotStartedTwice() throws Exception {
		File cloud = mScreens.mServer.getAccountFolder("demo");
		new File(cloud, "Notes").mkdirs();
		write(new File(mNotes, "todo.txt"), "call the plumber");
		ActivityController<NotesBrowserForm> bc = openNotes();
		NotesBrowserForm browser = bc.get();
		// The positive answer opens the picker for the server folder.
		press(DialogInterface.BUTTON_POSITIVE);
		Activity picker = next(browser).get();
		Screens.waitFor(() -> rows(picker).contains("Notes"));
		longTapRow(picker, "Notes");
		tapAction(picker.getString(R.string.Select));
		back(bc, picker);
		waitSync(browser);
		assertTrue(new File(cloud, "Notes/todo.txt").exists());

		// The server folder is gone: the sync reports it and leaves no lock behind
		FileUtils.delete(new File(cloud, "Notes"));
		// After these calls the chosen server folder no longer exists, so the next sync has no
		// target.
		new File(cloud, "Notes").delete();
		menu(browser);
		tapAction(browser.getString(R.string.Sync));
		waitSync(browser);
		// The error dialog comes after the wait dialog closes, so the test waits for its message.
		Screens.waitFor(() -> message().startsWith(browser.getString(R.string.error_title)));
		assertTrue(message(), message().contains("No such folder"));
		// The failed sync removed its lock file from the notes folder.
		assertFalse(new File(mNotes, ".sync_locs_ten").exists());

		// While a sync of the notes runs, another one is refused
		new File(mNotes, ".sync_locs_ten").createNewFile();
		menu(browser);
		tapAction(browser.getString(R.string.Sync));
		// The second sync is refused with a toast and shows no wait dialog.
		assertEquals(browser.getString(R.string.Folderissyncednow), ShadowToast.getTextOfLatestToast());
		assertFalse(browser.isWaitShown());
	}
}
