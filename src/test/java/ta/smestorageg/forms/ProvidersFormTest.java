/*
 * Tests the providers list reached from the main list, and holds the static helpers that other
 * form tests import. tap finds a row by its text and clicks it, texts reads all rows, action and
 * quickAction find and click an entry in the latest popup, answer clicks a dialog button, and
 * deliver hands a finished form's result to its parent. Providers are added straight through
 * ServerCalls, so the form only has to list, star, sync and remove them. Setting the default and
 * removing a provider each make the form start a fresh copy of itself, which the test follows
 * before it reads the list again.
 */
package ta.smestorageg.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ta.smestorageg.files.FilesUi.dialog;
import static ta.smestorageg.files.FilesUi.message;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.BackgroundTask;

/** Providers (job 1) and background tasks (job 3), from the main list. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersFormTest {

	Screens mScreens;
	MainActivity mMain;

	@Before
	public void setUp() throws Exception {
		mScreens = new Screens("demo", "demo123");
		mMain = mScreens.logIn();
	}

	@After
	public void tearDown() {
		mScreens.stop();
	}

	/** Opens the main list entry with the given text. */
	static void tap(Activity form, String entry) {
		// Waits first, since lists fill in the background. The index from texts is used both as
		// the visible child and as the position, so the list must be scrolled to its top for the
		// two to match.
		ListView list = (ListView) form.findViewById(R.id.listView);
		Screens.waitFor(() -> texts(list).contains(entry));
		int pos = texts(list).indexOf(entry);
		list.performItemClick(list.getChildAt(pos), pos, pos);
		Screens.idle();
	}

	static List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		// A null adapter yields an empty list rather than an exception, so waitFor can poll a list
		// that has not loaded yet; items that are not ListItem fall back to String.valueOf.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			texts.add(item instanceof ListItem ? ((ListItem) item).mTxt.toString() : String.valueOf(item));
		}
		return texts;
	}

	static ListItem item(Activity form, int pos) {
		return (ListItem) ((ListView) form.findViewById(R.id.listView)).getAdapter().getItem(pos);
	}

	/** The QuickAction item with the given title in the latest popup, or null. */
	static View action(String title) {
		// Reads the latest PopupWindow the application shadow recorded and treats every child of
		// its content view as a TextView, returning the first whose text equals the title.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup track = (ViewGroup) popup.getContentView();
		for (int i = 0; i < track.getChildCount(); i++) {
			if (((TextView) track.getChildAt(i)).getText().toString().equals(title)) {
				return track.getChildAt(i);
			}
		}
		return null;
	}

	static boolean offered(String title) {
		return action(title) != null;
	}

	/** Taps the QuickAction item with the given title. */
	static void quickAction(String title) {
		// Asserting first fails with the title in the message rather than with a
		// NullPointerException on the click.
		assertTrue(title + " not offered", offered(title));
		action(title).performClick();
		Screens.idle();
	}

	/**
	 * button is a DialogInterface constant such as BUTTON_POSITIVE, clicked on the current dialog
	 * from FilesUi.dialog.
	 */
	static void answer(int button) {
		dialog().getButton(button).performClick();
		Screens.idle();
	}

	/** Hands a finished form's result to the form that started it, as Android would. */
	static void deliver(Activity child, Activity parent) {
		// Robolectric does not pass results between activities by itself. Once the child is
		// finishing, its result code and intent are fed to the parent through receiveResult,
		// matched by the child's starting intent.
		Screens.waitFor(child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		Screens.idle();
	}

	@Test
	public void providersListSetDefaultSyncAndRemove() throws Exception {
		// Registers the provider with id "2" through two server calls; afterwards the server has a
		// WebDAV folder for it in the account.
		ServerCalls.doAddProvderStepOne(mMain.getSettings(), "2", "url=https://dav.example/\nlogin=me\npassword=pw\n", null);
		ServerCalls.doAddProvderStepThree(mMain.getSettings(), "2", true);
		File folder = new File(mScreens.mServer.getAccountFolder("demo"), "WebDAV");
		assertTrue(folder.isDirectory());

		tap(mMain, mMain.getString(R.string.providers));
		Activity form = mScreens.follow(mMain);
		ListView list = (ListView) form.findViewById(R.id.listView);
		Screens.waitFor(() -> texts(list).size() == 2);
		assertEquals(Arrays.asList("Server storage", "WebDAV"), texts(list));
		// The default provider carries the star icon in mMoreIconID, and the other one has -1
		// there.
		assertEquals(R.drawable.ic_list_star, item(form, 0).mMoreIconID);
		assertEquals(-1, item(form, 1).mMoreIconID);

		// Set default: the form reloads itself with the star on WebDAV.
		tap(form, "WebDAV");
		quickAction(form.getString(R.string.SetDefault));
		// SetDefault makes the form start a new instance, so the star is checked on form2 and not
		// on the old list.
		Activity form2 = mScreens.follow(form);
		ListView list2 = (ListView) form2.findViewById(R.id.listView);
		Screens.waitFor(() -> texts(list2).size() == 2);
		assertEquals(-1, item(form2, 0).mMoreIconID);
		assertEquals(R.drawable.ic_list_star, item(form2, 1).mMoreIconID);

		// Sync now, confirmed: a sync task for the provider runs on the server.
		tap(form2, "WebDAV");
		quickAction(form2.getString(R.string.SyncNow));
		answer(DialogInterface.BUTTON_POSITIVE);
		// Polls the server until exactly one background task titled after the provider exists;
		// exceptions are rethrown as AssertionError because the lambda cannot throw checked
		// exceptions.
		Screens.waitFor(() -> {
			try {
				BackgroundTask[] tasks = ServerCalls.getBackgroundTasks(mMain.getSettings());
				return tasks.length == 1 && tasks[0].getTitle().equals("Sync WebDAV");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});

		// Remove, confirmed: the provider and its folder go, the own storage is default again.
		tap(form2, "WebDAV");
		quickAction(form2.getString(R.string.Remove));
		answer(DialogInterface.BUTTON_POSITIVE);
		// Remove also restarts the form, so the third instance is the one that shows the list
		// without the provider.
		Activity form3 = mScreens.follow(form2);
		ListView list3 = (ListView) form3.findViewById(R.id.listView);
		Screens.waitFor(() -> texts(list3).size() == 1);
		assertEquals(Arrays.asList("Server storage"), texts(list3));
		assertEquals(R.drawable.ic_list_star, item(form3, 0).mMoreIconID);
		assertFalse(folder.exists());
	}

	@Test
	public void settingAProviderGoneMeanwhileShowsTheServerError() throws Exception {
		ServerCalls.doAddProvderStepOne(mMain.getSettings(), "2", "url=https://dav.example/\nlogin=me\npassword=pw\n", null);
		ServerCalls.doAddProvderStepThree(mMain.getSettings(), "2", true);
		tap(mMain, mMain.getString(R.string.providers));
		Activity form = mScreens.follow(mMain);
		tap(form, "WebDAV");
		// The provider is removed on the server after the row was tapped but before the action is
		// chosen, so the form acts on an entry the server no longer has.
		ServerCalls.doRemoveProvider(mMain.getSettings(), "2");
		quickAction(form.getString(R.string.SetDefault));
		assertTrue(message(dialog()), message(dialog()).contains("No such provider: 2"));
		// No reload of the form was started, so the list stays as it was after the error.
		assertTrue(shadowOf(form).getNextStartedActivity() == null);
	}
}
