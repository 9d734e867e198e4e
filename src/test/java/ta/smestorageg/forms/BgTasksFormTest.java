/*
 * Tests the background task list reached from the advanced main list. Before each test, setUp
 * starts a sync of the account's own storage through ServerCalls, runs it to completion and turns
 * on AdvancedMode. Each test then uses the list's long-click menu to restart or clear the task.
 * runToEnd polls the task's status, which the server moves on with each poll, until it reads c.
 * openTasks opens the form and waits for its rows, and longClick calls the list's listener for one
 * row.
 */
package ta.smestorageg.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ta.smestorageg.files.FilesUi.dialog;
import static ta.smestorageg.files.FilesUi.message;
import static ta.smestorageg.forms.ProvidersFormTest.offered;
import static ta.smestorageg.forms.ProvidersFormTest.quickAction;
import static ta.smestorageg.forms.ProvidersFormTest.texts;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.BackgroundTask;

/** Background tasks (job 3): the advanced main list's entry, restart and clear. */
@RunWith(RobolectricTestRunner.class)
public class BgTasksFormTest {

	Screens mScreens;
	MainActivity mMain;
	/**
	 * Id of the sync task started in setUp, used to read, restart and clear it.
	 */
	String mTaskId;

	@Before
	public void setUp() throws Exception {
		mScreens = new Screens("demo", "demo123");
		mMain = mScreens.logIn();
		// A sync of the own storage, run to its end on the server.
		mTaskId = ServerCalls.doProviderSyncInBackground(mMain.getSettings(), "1");
		runToEnd();
		// AdvancedMode is turned on through the menu, so the main list offers the background tasks
		// entry.
		shadowOf(mMain).clickMenuItem(R.id.quick_action);
		quickAction(mMain.getString(R.string.AdvancedMode));
	}

	@After
	public void tearDown() {
		mScreens.stop();
	}

	/** Polls the task list (the task moves on with each poll) until the task is done. */
	void runToEnd() {
		Screens.waitFor(() -> {
			try {
				// Every poll asks the server again, which also moves the task on.
				return ServerCalls.getBgTaskInfo(mMain.getSettings(), mTaskId).getValueSafe("bt_status").equals("c");
			} catch (Exception e) {
				// Checked exceptions of the call are rethrown unchecked, so the condition can stay
				// a lambda.
				throw new AssertionError(e);
			}
		});
	}

	Activity openTasks() {
		ProvidersFormTest.tap(mMain, mMain.getString(R.string.bg_tasks));
		Activity form = mScreens.follow(mMain);
		Screens.waitFor(() -> texts((ListView) form.findViewById(R.id.listView)).size() > 0);
		return form;
	}

	void longClick(Activity form, int pos) {
		ListView list = (ListView) form.findViewById(R.id.listView);
		// The listener gets the child at pos, with pos as both position and id, so pos counts from
		// the first visible child.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, pos);
		Screens.idle();
	}

	@Test
	public void restartThenClearACompletedTask() throws Exception {
		Activity form = openTasks();
		ListView list = (ListView) form.findViewById(R.id.listView);
		assertEquals(Arrays.asList("Sync Server storage"), texts(list));
		// One task, named after the sync, showing its status text.
		assertEquals("Synchronizing Server storage",
				((TextView) list.getChildAt(0).findViewById(R.id.status_txt)).getText().toString());

		// Restart: the form reloads itself and the task runs again, so it cannot be cleared.
		longClick(form, 0);
		// A completed task is offered ClearEntry.
		assertTrue(offered(form.getString(R.string.ClearEntry)));
		quickAction(form.getString(R.string.Restart));
		Activity form2 = mScreens.follow(form);
		Screens.waitFor(() -> texts((ListView) form2.findViewById(R.id.listView)).size() == 1);
		// Restart reloads the form, and the server now reports status r for the task, so
		// ClearEntry is no longer offered.
		assertEquals("r", ServerCalls.getBgTaskInfo(mMain.getSettings(), mTaskId).getValueSafe("bt_status"));
		longClick(form2, 0);
		assertFalse(offered(form.getString(R.string.ClearEntry)));

		// Once done again it can be cleared: the list reloads empty.
		runToEnd();
		Activity form3 = openTasks();
		longClick(form3, 0);
		quickAction(form3.getString(R.string.ClearEntry));
		Activity form4 = mScreens.follow(form3);
		Screens.idle();
		// The count is read only once the reloaded list has its adapter.
		Screens.waitFor(() -> ((ListView) form4.findViewById(R.id.listView)).getAdapter() != null);
		assertEquals(0, texts((ListView) form4.findViewById(R.id.listView)).size());
		assertEquals(0, ServerCalls.getBackgroundTasks(mMain.getSettings()).length);
	}

	@Test
	public void clearingATaskRestartedMeanwhileShowsTheServerError() throws Exception {
		Activity form = openTasks();
		longClick(form, 0);
		// The task is restarted on the server after the menu opened but before ClearEntry is
		// picked, so the server refuses the clear and the task stays.
		ServerCalls.restartBackgroundTask(mMain.getSettings(), mTaskId);
		quickAction(form.getString(R.string.ClearEntry));
		assertTrue(message(dialog()).contains("The task is still running"));
		assertEquals(1, ServerCalls.getBackgroundTasks(mMain.getSettings()).length);
	}
}
