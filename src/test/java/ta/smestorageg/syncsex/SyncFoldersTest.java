/*
 * Robolectric tests of sync folder pairs as seen through the UI. Each test logs in and creates
 * folders both under the phone's base folder, mBase, and under the demo account's folder on the
 * test server, mCloud. It then drives SyncBrowserForm, the pickers and the cloud explorer through
 * SyncSteps. Sync work runs in the background, so every result is awaited with Screens.waitFor on
 * files, toasts, locks or the NetworkService queue before any assertion. Pairs are read back with
 * SyncManager.getSyncedFolders, and server-side actions are checked through the account's audit
 * log.
 */
package ta.smestorageg.syncsex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.SettingsForm;
import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.NetworkTask;
import ta.smestorageg.utils.ServerCalls;

@RunWith(RobolectricTestRunner.class)
public class SyncFoldersTest {

	Screens mScreens;
	MainActivity mMain;
	File mBase;
	File mCloud;

	@Before
	public void setUp() throws Exception {
		mScreens = new Screens("demo", "demo123");
		mMain = mScreens.logIn();
		mBase = mMain.getSettings().getBaseFolder();
		// The server-side folder of the demo account: files placed here are what the server lists,
		// and uploads can be read back from it.
		mCloud = mScreens.mServer.getAccountFolder("demo");
	}

	@After
	public void tearDown() {
		mScreens.stop();
	}

	/**
	 * Makes any missing parent folders, writes the text as UTF-8 and returns the same File.
	 */
	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Reads the whole file as UTF-8; LocalFilesTest also calls this helper.
	 */
	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * True when any line of the demo account's audit log on the server contains text.
	 */
	boolean audited(String text) {
		return mScreens.mServer.account("demo").mAuditLog.stream().anyMatch(l -> l.contains(text));
	}

	/**
	 * Taps the sync entry on the main screen and returns the activity that this starts.
	 */
	Activity openSyncFolders() {
		SyncSteps.tap(mMain, mMain.getString(R.string.sync));
		return mScreens.follow(mMain);
	}

	@Test
	public void addFolderFromSyncFoldersPicksLocalThenCloudFolder() throws Exception {
		new File(mCloud, "Cloud").mkdirs();
		new File(mBase, "Work").mkdirs();
		Activity sync = openSyncFolders();
		SyncSteps.menu(sync);
		SyncSteps.action(sync.getString(R.string.AddFolder));
		// Confirms the dialog that Add Folder shows before the directory picker opens.
		SyncSteps.ok();
		Activity dirs = mScreens.follow(sync);
		assertTrue(dirs instanceof DirPickerForm);
		SyncSteps.tap(dirs, "Work");
		SyncSteps.menu(dirs);
		SyncSteps.action(dirs.getString(R.string.AddcurrenttoSync));
		// Hands the chosen local folder back to the sync form; a second dialog then leads to the
		// cloud explorer.
		SyncSteps.result(dirs, sync);
		SyncSteps.ok();
		Activity explorer = mScreens.follow(sync);
		assertTrue(explorer instanceof CloudsFileExplorer);
		// The phone is turned while the cloud folder is picked: the form is made anew from its state.
		Bundle state = new Bundle();
		ShadowInstrumentation.getInstrumentation().callActivityOnSaveInstanceState(sync, state);
		// The rebuilt form receives the same intent and the saved state. The explorer's result
		// goes to this new form, not to sync, so the choice of local folder has to survive the
		// restart through the saved state.
		Activity turned = Robolectric.buildActivity(SyncBrowserForm.class, sync.getIntent()).setup(state).get();
		SyncSteps.longPress(explorer, "Cloud");
		SyncSteps.action(explorer.getString(R.string.Select));
		SyncSteps.result(explorer, turned);

		Screens.waitFor(() -> SyncSteps.hasRow(turned, "Work"));
		// Selecting Cloud creates a Work folder inside it on the server, named after the local
		// folder.
		assertTrue(new File(mCloud, "Cloud/Work").isDirectory());
		assertTrue(audited("setup a sync for Folder Work"));
		assertEquals(sync.getString(R.string.SyncPairSet), ShadowToast.getTextOfLatestToast());
		// With only one pair it is entry 0. Its remote ID is Work's ID looked up under Cloud's ID,
		// which is itself looked up under the root ID "0".
		SyncFolderData pair = SyncManager.getSyncedFolders(mBase.getPath())[0];
		assertEquals(new File(mBase, "Work").getPath(), pair.mLocalPath);
		assertEquals(ServerCalls.getFileIdByName(mMain.getSettings(), "Work", ServerCalls.getFileIdByName(mMain.getSettings(), "Cloud", "0")), pair.mRemoteID);
	}

	@Test
	public void addToSyncFromTheExplorer() throws Exception {
		new File(mCloud, "Docs").mkdirs();
		// Long-pressing a cloud folder and choosing Add to Sync pairs it without a local folder
		// being picked. The Folderadded toast marks the end of that work.
		SyncSteps.tap(mMain, mMain.getString(R.string.cloud_files));
		Activity explorer = mScreens.follow(mMain);
		SyncSteps.longPress(explorer, "Docs");
		SyncSteps.action(explorer.getString(R.string.AddtoSync));
		Screens.waitFor(() -> explorer.getString(R.string.Folderadded).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(audited("setup a sync for Folder Docs"));

		Activity sync = openSyncFolders();
		assertTrue(SyncSteps.hasRow(sync, "Docs"));
		// The pair's remote ID is the Docs folder's ID under the root ID "0".
		assertEquals(ServerCalls.getFileIdByName(mMain.getSettings(), "Docs", "0"), SyncManager.getSyncedFolders(mBase.getPath())[0].mRemoteID);
	}

	@Test
	public void syncNowThenInBackgroundInFullMode() throws Exception {
		write(new File(mCloud, "Pair/c.txt"), "cloud 1");
		write(new File(mCloud, "Pair/gone.txt"), "x");
		File local = new File(mBase, "Pair");
		write(new File(local, "l.txt"), "local 1");
		// The pair is registered directly with SyncManager. Before any sync, c.txt and gone.txt
		// exist only on the server and l.txt exists only here.
		SyncManager.addFolderForSync(mBase.getPath(), local.getPath(), ServerCalls.getFileIdByName(mMain.getSettings(), "Pair", "0"));

		Activity sync = openSyncFolders();
		// The row is selected first so that Sync Now acts on Pair.
		SyncSteps.tap(sync, "Pair");
		SyncSteps.menu(sync);
		SyncSteps.action(sync.getString(R.string.SyncNow));
		// The wait covers both the upload and the hidden wait indicator, so the sync has finished,
		// not just started.
		Screens.waitFor(() -> new File(mCloud, "Pair/l.txt").exists() && !((SyncBrowserForm) sync).isWaitShown());
		assertEquals("local 1", read(new File(mCloud, "Pair/l.txt")));
		assertEquals("cloud 1", read(new File(local, "c.txt")));
		// Each file is copied to the side that lacks it.
		assertEquals("x", read(new File(local, "gone.txt")));
		assertTrue(audited("folder Pair is completing"));

		// Changed on each side since the last sync, and deleted on the server, in full mode.
		long later = System.currentTimeMillis() + 120000;
		// Both files are stamped 120000 ms after the current time, so their modification times are
		// later than those of the first sync.
		write(new File(mCloud, "Pair/c.txt"), "cloud 2").setLastModified(later);
		write(new File(local, "l.txt"), "local 2").setLastModified(later);
		new File(mCloud, "Pair/gone.txt").delete();
		SyncSteps.menu(sync);
		SyncSteps.action(sync.getString(R.string.SetFullSync));
		// Switching to full sync turns on doDelOnSync, which lets the delete on the server remove
		// gone.txt here.
		assertTrue(mMain.getSettings().doDelOnSync());

		SyncSteps.tap(sync, "Pair");
		SyncSteps.menu(sync);
		SyncSteps.action(sync.getString(R.string.BackgroundSync));
		// The test waits for the delete and then for the folder's lock to clear before it reads
		// the results.
		Screens.waitFor(() -> !new File(local, "gone.txt").exists());
		Screens.waitFor(() -> !SyncManager.isLocked(local.getPath()));
		assertEquals("local 2", read(new File(mCloud, "Pair/l.txt")));
		assertEquals("cloud 2", read(new File(local, "c.txt")));
		assertFalse(new File(mCloud, "Pair/gone.txt").exists());

		// Another client deletes the server folder: the sync fails and stays listed with its error.
		FileUtils.delete(new File(mCloud, "Pair"));
		new File(mCloud, "Pair").delete();
		SyncSteps.tap(sync, "Pair");
		SyncSteps.menu(sync);
		SyncSteps.action(sync.getString(R.string.BackgroundSync));
		NetworkService service = Screens.service(NetworkService.class);
		// Exactly one task with a non-null last error is required, so a different task still in
		// the queue cannot satisfy the wait.
		Screens.waitFor(() -> service.getCurrentTasks().size() == 1
				&& service.getCurrentTasks().values().iterator().next().getLastError() != null);
		NetworkTask failed = service.getCurrentTasks().values().iterator().next();
		// A failed task's progress message is its error message.
		assertEquals(failed.getLastError().getMessage(), failed.getProgressMessage(mMain));
	}

	/**
	 * Creates the folder on both sides, registers the pair with the remote ID looked up under the
	 * root "0", and returns the local path. Callers add files afterwards.
	 */
	String pair(String name) throws Exception {
		File local = new File(mBase, name);
		local.mkdirs();
		new File(mCloud, name).mkdirs();
		SyncManager.addFolderForSync(mBase.getPath(), local.getPath(), ServerCalls.getFileIdByName(mMain.getSettings(), name, "0"));
		return local.getPath();
	}

	@Test
	public void viewASyncFolderAndCopyFilesIntoIt() throws Exception {
		pair("View");
		write(new File(mBase, "View/sub/s.txt"), "s");
		write(new File(mBase, "View/v.txt"), "v");
		// outside.txt lies in the base folder, outside every pair; it is copied into View later.
		write(new File(mBase, "outside.txt"), "o");
		pair("Gone");
		// Gone's folder on the phone is deleted after pairing, which leaves a pair with no local
		// folder.
		new File(mBase, "Gone").delete();
		Activity sync = openSyncFolders();
		SyncSteps.tap(sync, "View");
		SyncSteps.menu(sync);
		SyncSteps.action(sync.getString(R.string.View));
		Activity viewer = mScreens.follow(sync);
		assertTrue(viewer instanceof SyncFolderViewer);
		// At the top of the pair there is no "../" row, unlike inside sub.
		assertEquals(Arrays.asList("sub", "v.txt"), SyncSteps.rows(viewer));
		SyncSteps.tap(viewer, "sub");
		assertEquals(Arrays.asList("../", "s.txt"), SyncSteps.rows(viewer));
		SyncSteps.tap(viewer, "../");
		assertEquals(Arrays.asList("sub", "v.txt"), SyncSteps.rows(viewer));

		SyncSteps.menu(viewer);
		SyncSteps.action(viewer.getString(R.string.CopyFileHere));
		// Copy File Here opens a picker of local files; choosing outside.txt and the same action
		// copies it into the folder being viewed.
		Activity pick = mScreens.follow(viewer);
		SyncSteps.tap(pick, "outside.txt");
		SyncSteps.menu(pick);
		SyncSteps.action(pick.getString(R.string.CopyFileHere));
		// The picker finishes in the background, so the test waits for that before handing its
		// result back.
		Screens.waitFor(pick::isFinishing);
		SyncSteps.result(pick, viewer);
		// Folders come first, then files by name, so outside.txt shows between sub and v.txt.
		assertEquals(Arrays.asList("sub", "outside.txt", "v.txt"), SyncSteps.rows(viewer));
		assertEquals("o", read(new File(mBase, "View/outside.txt")));

		// Deleted here and on the server, "v.txt" then "v": the next sync deletes both there.
		write(new File(mCloud, "View/v.txt"), "v");
		write(new File(mCloud, "View/v"), "v2");
		write(new File(mBase, "View/v"), "v2");
		// Going into sub and back reloads the list, so the list now includes v.
		SyncSteps.tap(viewer, "sub");
		SyncSteps.tap(viewer, "../");
		for (String name : Arrays.asList("v.txt", "v")) {
			SyncSteps.longPress(viewer, name);
			SyncSteps.action(viewer.getString(R.string.menu_delete));
			// The second item of the delete dialog is clicked. The later assertions show it
			// removes the file here and makes the next sync delete it on the server.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
			Screens.idle();
		}
		assertEquals(Arrays.asList("sub", "outside.txt"), SyncSteps.rows(viewer));
		SyncSteps.menu(sync);
		SyncSteps.action(sync.getString(R.string.SyncNow));
		// The test waits both for v to leave the server and for the wait indicator to hide.
		Screens.waitFor(() -> !new File(mCloud, "View/v").exists() && !((SyncBrowserForm) sync).isWaitShown());
		assertFalse(new File(mCloud, "View/v.txt").exists());
		assertFalse(new File(mBase, "View/v.txt").exists());

		// A paired folder no longer on the phone opens as an empty list.
		SyncSteps.tap(sync, "Gone");
		SyncSteps.menu(sync);
		SyncSteps.action(sync.getString(R.string.View));
		assertEquals(Arrays.asList(), SyncSteps.rows(mScreens.follow(sync)));
	}

	@Test
	public void clearLocksFullSyncOfAllFoldersAndRemove() throws Exception {
		String a = pair("A");
		String b = pair("B");
		write(new File(mCloud, "A/a.txt"), "a");
		write(new File(mCloud, "B/b.txt"), "b");
		// Creating .sync_locs_ten in B is enough for isLocked to report it as locked.
		new File(b, ".sync_locs_ten").createNewFile();
		assertTrue(SyncManager.isLocked(b));
		Activity sync = openSyncFolders();
		SyncSteps.menu(sync);
		SyncSteps.action(sync.getString(R.string.ClearSyncLocks));
		assertFalse(SyncManager.isLocked(b));

		// MainActivity's DO_FULL_SYNC start runs SyncAllTask over every folder and closes.
		MainActivity full = mScreens.launch(MainActivity.class, new Intent(mMain, MainActivity.class).putExtra(MainActivity.FORCE_FULL_SYNC, true));
		assertTrue(full.isFinishing());
		// Each pair's server file comes down, and then both locks clear.
		Screens.waitFor(() -> new File(a, "a.txt").exists() && new File(b, "b.txt").exists());
		Screens.waitFor(() -> !SyncManager.isLocked(a) && !SyncManager.isLocked(b));

		SyncSteps.tap(sync, "A");
		SyncSteps.menu(sync);
		// Removing A unpairs it. The assertions show the folder and its files stay, while
		// .sync_ten is removed.
		SyncSteps.action(sync.getString(R.string.Remove));
		SyncSteps.ok();
		assertEquals(Arrays.asList("B"), SyncSteps.rows(sync));
		assertFalse(new File(a, ".sync_ten").exists());
		assertEquals("a", read(new File(a, "a.txt")));
	}

	@Test
	public void autoSyncAlarmStartsAFullSyncAndSoDoesTheAppStart() throws Exception {
		String s = pair("S");
		write(new File(mCloud, "S/s.txt"), "s");
		Activity sync = openSyncFolders();
		SyncSteps.menu(sync);
		SyncSteps.action(sync.getString(R.string.AutoSync));
		// Item 2 of the Auto Sync dialog is the two-hour period, as the assertions below show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Screens.idle();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mMain.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// The interval is 2 * 3600000 = 7200000 ms. The trigger time must fall within 60000 ms of
		// the current time plus two hours.
		assertEquals(2 * 3600000L, alarm.getIntervalMs());
		assertEquals(System.currentTimeMillis() + 2 * 3600000.0, alarm.getTriggerAtMs(), 60000);
		assertEquals(2, mMain.getSettings().getSyncPeriodHours());
		assertTrue(((TextView) sync.findViewById(R.id.nextSyncInfo)).getText().toString().contains(sync.getString(R.string.Everytwohours)));

		// Firing the alarm runs a full sync, which brings s.txt down.
		alarms.fireAlarm(alarm);
		Screens.waitFor(() -> new File(s, "s.txt").exists());
		// That sync's task has left the queue before the app's start queues the next one.
		Screens.waitFor(() -> Screens.service(NetworkService.class).getCurrentTasks().isEmpty());

		// "On application start": no alarm; MainActivity's start runs the full sync.
		SyncSteps.menu(sync);
		SyncSteps.action(sync.getString(R.string.AutoSync));
		// Item 1 cancels the alarm, so no alarm remains scheduled.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Screens.idle();
		assertNull(alarms.peekNextScheduledAlarm());
		write(new File(mCloud, "S/t.txt"), "t");
		// A plain start, without FORCE_FULL_SYNC, now runs the full sync.
		mScreens.launch(MainActivity.class, new Intent(mMain, MainActivity.class));
		Screens.waitFor(() -> new File(s, "t.txt").exists());
		// The sync's task leaves the queue only once the sync has recorded its result, before the next test's folders are set up.
		Screens.waitFor(() -> Screens.service(NetworkService.class).getCurrentTasks().isEmpty());
	}

	@Test
	public void picturesNotOnTheServerUploadOnStart() throws Exception {
		File pics = new File(mBase, "Pictures");
		write(new File(pics, "p1.jpg"), "one");
		write(new File(pics, "p2.jpg"), "two");
		// p2.jpg is already on the server with different content; the upload must leave that copy
		// alone.
		write(new File(mCloud, "Photos/p2.jpg"), "server copy");
		// The local picture folder is set directly; only the server folder is picked through the
		// UI.
		mMain.getSettings().setLocalPicFolder(pics.getPath());

		SyncSteps.menu(mMain);
		SyncSteps.action(mMain.getString(R.string.Settings));
		SettingsForm settings = (SettingsForm) mScreens.follow(mMain);
		// The server folder is picked in the explorer, and long-press then Select returns Photos
		// to settings.
		settings.findViewById(R.id.pickServerFolderBtn).performClick();
		Activity explorer = mScreens.follow(settings);
		SyncSteps.longPress(explorer, "Photos");
		SyncSteps.action(explorer.getString(R.string.Select));
		SyncSteps.result(explorer, settings);
		((CheckBox) settings.findViewById(R.id.enablePhotoUploadCB)).setChecked(true);
		// Saving stores the checkbox and finishes the form.
		settings.findViewById(R.id.saveBtn).performClick();
		assertTrue(settings.isFinishing());
		assertTrue(mMain.getSettings().isPicUploadEnabled());

		// Starting MainActivity runs the picture upload, and the folder's lock is awaited before
		// the files are read.
		mScreens.launch(MainActivity.class, new Intent(mMain, MainActivity.class));
		Screens.waitFor(() -> new File(mCloud, "Photos/p1.jpg").exists());
		Screens.waitFor(() -> !SyncManager.isLocked(pics.getPath()));
		assertEquals("one", read(new File(mCloud, "Photos/p1.jpg")));
		// The server's own copy of p2.jpg is not overwritten.
		assertEquals("server copy", read(new File(mCloud, "Photos/p2.jpg")));
	}

	@Test
	public void addFolderKeepsTheCloudFolderWhoseIdEndsInZero() throws Exception {
		new File(mCloud, "Cloud").mkdirs();
		String cloudId = ServerCalls.getFileIdByName(mMain.getSettings(), "Cloud", "0");
		String name;
		String id;
		int n = 0;
		// Creates Work1, Work2 and so on under Cloud until one has an ID ending in "0". A stop
		// after Work3, for example, means the IDs of Work1 and Work2 ended in other digits.
		do {
			name = "Work" + (++n);
			new File(mCloud, "Cloud/" + name).mkdirs();
			id = ServerCalls.getFileIdByName(mMain.getSettings(), name, cloudId);
		} while (!id.endsWith("0"));
		final String work = name;
		new File(mBase, work).mkdirs();
		Activity sync = openSyncFolders();
		SyncSteps.menu(sync);
		SyncSteps.action(sync.getString(R.string.AddFolder));
		SyncSteps.ok();
		Activity dirs = mScreens.follow(sync);
		SyncSteps.tap(dirs, work);
		SyncSteps.menu(dirs);
		SyncSteps.action(dirs.getString(R.string.AddcurrenttoSync));
		SyncSteps.result(dirs, sync);
		SyncSteps.ok();
		Activity explorer = mScreens.follow(sync);
		SyncSteps.longPress(explorer, "Cloud");
		SyncSteps.action(explorer.getString(R.string.Select));
		SyncSteps.result(explorer, sync);

		// The folder already on the server is the pair's: it is not created again.
		Screens.waitFor(() -> SyncSteps.hasRow(sync, work));
		// The pair's remote ID is the existing folder's ID, unchanged.
		assertEquals(id, SyncManager.getSyncedFolders(mBase.getPath())[0].mRemoteID);
	}
}
