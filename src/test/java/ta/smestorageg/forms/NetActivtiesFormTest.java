/*
 * Tests the user side of the network queue. A cloud file is written into the demo account's server
 * folder, the user logs in and opens the cloud explorer, and setUp waits until the file appears in
 * its list. Each test then taps the file, picks Download from its quick-action popup and reads the
 * notifications NetworkService posts, through Robolectric's shadow NotificationManager. One test
 * checks the finished popup and that its tap intent still names its own file after a second
 * download. The other forces a failing download, opens the queue list from the ongoing
 * notification and removes the task there.
 */
package ta.smestorageg.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ta.smestorageg.forms.ProvidersFormTest.quickAction;
import static ta.smestorageg.forms.ProvidersFormTest.tap;
import static ta.smestorageg.forms.ProvidersFormTest.texts;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.UiUtils;

/** Network activities (job 4): NetworkService's notifications, their taps, and the queue's list. */
@RunWith(RobolectricTestRunner.class)
public class NetActivtiesFormTest {

	Screens mScreens;
	MainActivity mMain;
	Activity mExplorer;
	/**
	 * The file's copy in the server's account folder; it is written before login so the explorer
	 * lists it, and one test deletes it so the download fails.
	 */
	File mCloudFile;

	@Before
	public void setUp() throws Exception {
		mScreens = new Screens("demo", "demo123");
		mCloudFile = new File(mScreens.mServer.getAccountFolder("demo"), "report.txt");
		Files.write(mCloudFile.toPath(), "quarterly numbers".getBytes(StandardCharsets.UTF_8));
		mMain = mScreens.logIn();
		tap(mMain, mMain.getString(R.string.cloud_files));
		mExplorer = mScreens.follow(mMain);
		// The listing loads in the background, so this wait lets download() find the row by its
		// text.
		Screens.waitFor(() -> texts((ListView) mExplorer.findViewById(R.id.listView)).contains("report.txt"));
	}

	@After
	public void tearDown() {
		mScreens.stop();
	}

	static Notification notification(int id) {
		// Returns null when no notification with that id is posted, which the tests use to wait
		// for one to appear or to go away.
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	/** Taps a notification: the activity its intent names starts, as Android would start it. */
	Activity open(Notification n) {
		// Launches MainActivity with the intent saved inside the notification's PendingIntent;
		// callers then follow MainActivity on to whatever form that intent leads to.
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		return mScreens.launch(MainActivity.class, intent);
	}

	void download() {
		// Relies on setUp having waited for the row; quickAction fails the test if Download is not
		// in the popup.
		tap(mExplorer, "report.txt");
		quickAction(mExplorer.getString(R.string.Download));
	}

	@Test
	public void finishedDownloadsNotificationOpensTheFile() throws Exception {
		download();
		Screens.waitFor(() -> notification(UiUtils.NET_SERVICE_POPUP_ID) != null);
		Notification done = notification(UiUtils.NET_SERVICE_POPUP_ID);
		// The download lands under the settings' base folder with its cloud name, and the finished
		// popup's title is that local path.
		File local = new File(mMain.getSettings().getBaseFolder(), "report.txt");
		assertEquals(local.getAbsolutePath(), shadowOf(done).getContentTitle().toString());
		assertEquals(mMain.getString(R.string.Download) + " " + mMain.getString(R.string.finished), shadowOf(done).getContentText().toString());
		assertEquals("quarterly numbers", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
		// The queue is empty: the ongoing notification is gone.
		Screens.waitFor(() -> notification(UiUtils.NET_SERVICE_NOTIF_ID) == null);
		// Another download's notifications leave this one's tap working.
		assertTrue(local.delete());
		// The second download posts new notifications under the same popup id; the Notification
		// kept in done must still carry the first download's own intent.
		download();
		Screens.waitFor(() -> local.exists() && Screens.service(NetworkService.class).getCurrentTasks().isEmpty());
		// Sending the old PendingIntent records a started activity on the application shadow,
		// which the next line reads.
		done.contentIntent.send();
		Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(local.getAbsolutePath(), tapped.getStringExtra(NetworkService.TAG_FILE_DATA));
		// Its tap opens the file: ExtrasTest.downloadNotificationOpensFileThroughFileProvider.
	}

	@Test
	public void queuedDownloadIsListedWithItsProgressAndRemoved() throws Exception {
		// Another client deletes the file after the list was read: the download fails and stays queued.
		assertTrue(mCloudFile.delete());
		download();
		NetworkService service = Screens.service(NetworkService.class);
		// Waits for exactly one task with an error recorded, so the failure has been handled and
		// the task is still kept in the queue.
		Screens.waitFor(() -> service.getCurrentTasks().size() == 1
				&& service.getCurrentTasks().values().iterator().next().getLastError() != null);
		Notification ongoing = notification(UiUtils.NET_SERVICE_NOTIF_ID);
		// The ongoing text is the count of queued tasks with their kind, here 1 download, and then
		// the click hint on a new line.
		assertEquals("1 " + mMain.getString(R.string.downloads) + "\n" + mMain.getString(R.string.Clicktoview),
				shadowOf(ongoing).getContentText().toString());

		Activity main = open(ongoing);
		Activity form = mScreens.follow(main);
		assertTrue(form instanceof NetActivtiesForm);
		ListView list = (ListView) form.findViewById(R.id.listView);
		// The adapter, its count and the laid-out child are all awaited, because getChildAt(0)
		// gives null until the list has drawn its row.
		Screens.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
		assertEquals(form.getString(R.string.Download), ((TextView) list.getChildAt(0).findViewById(R.id.taskType)).getText().toString());
		assertEquals(new File(mMain.getSettings().getBaseFolder(), "report.txt").getAbsolutePath(),
				((TextView) list.getChildAt(0).findViewById(R.id.fileName)).getText().toString());
		String progress = ((TextView) list.getChildAt(0).findViewById(R.id.prgInfo)).getText().toString();
		// A failed task's progress line begins with the error title and a dash.
		assertTrue(progress, progress.startsWith(form.getString(R.string.error_title) + " - "));

		// Clicking the row opens the task's quick-action popup, and idle lets it show before
		// Remove is looked up in it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Screens.idle();
		quickAction(form.getString(R.string.Remove));
		// Removing the task empties the list, the service's task map and the ongoing notification
		// at once.
		assertEquals(0, list.getAdapter().getCount());
		assertTrue(service.getCurrentTasks().isEmpty());
		assertNull(notification(UiUtils.NET_SERVICE_NOTIF_ID));
	}
}
