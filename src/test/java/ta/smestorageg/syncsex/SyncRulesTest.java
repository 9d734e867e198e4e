/*
 * Robolectric tests that call SyncManager, FileUtils and the background tasks directly, with no
 * screens, against the demo account's folder on the server. Each test pairs folders with pair,
 * sets contents and modification times with write, runs SyncManager.syncFolders or a task's
 * excute, and then checks both sides' files, the sync records and each folder's last result. Times
 * are set explicitly because the side that wins depends on them.
 */
package ta.smestorageg.syncsex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import ta.smestorageg.Screens;
import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.DotSyncDB;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
import ta.smestorageg.synctools.SyncRecord;
import ta.smestorageg.utils.FileUtils;
import ta.smestorageg.utils.PicUploadTask;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.SyncAllTask;

/**
 * The rules the sync jobs rest on, against the stand-in: times, which side wins, deletes, records,
 * and what the background tasks report.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {

	Screens mScreens;
	SettingsStore mSettings;
	File mBase;
	File mCloud;

	@Before
	public void setUp() throws Exception {
		mScreens = new Screens("demo", "demo123");
		mScreens.logIn();
		// A SettingsStore built on the application supplies the base folder and the sync settings
		// that these calls read.
		mSettings = new SettingsStore(RuntimeEnvironment.getApplication());
		mBase = mSettings.getBaseFolder();
		mCloud = mScreens.mServer.getAccountFolder("demo");
	}

	@After
	public void tearDown() {
		mScreens.stop();
	}

	/**
	 * Unlike the other tests' helper, this also sets the modification time that sync compares.
	 */
	static File write(File f, String text, long time) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		f.setLastModified(time);
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Registers the pair under the root "0" and then looks up its SyncFolderData by local path. It
	 * fails with the folder's name if the pair is not listed.
	 */
	SyncFolderData pair(String name) throws Exception {
		new File(mCloud, name).mkdirs();
		File local = new File(mBase, name);
		local.mkdirs();
		SyncManager.addFolderForSync(mBase.getPath(), local.getPath(), ServerCalls.getFileIdByName(mSettings, name, "0"));
		for (SyncFolderData d : SyncManager.getSyncedFolders(mBase.getPath())) {
			if (d.mLocalPath.equals(local.getPath())) {
				return d;
			}
		}
		throw new AssertionError(name);
	}

	@Test
	public void serverTimesReadTheMonthTheyName() {
		// GregorianCalendar months count from 0, so month 0 matches the "01" in the server string.
		long jan31 = new GregorianCalendar(2026, 0, 31, 10, 0, 5).getTimeInMillis();
		assertEquals(jan31, FileUtils.getServerTime("2026-01-31 10:00:05"));
		assertEquals("2026-01-31 10:00:05", FileUtils.setServerTime(jan31));
		// Across a month end, consecutive days at the same hour are exactly 24 * 3600000 =
		// 86400000 ms apart.
		assertEquals(24 * 3600000L, FileUtils.getServerTime("2026-03-01 10:00:00") - FileUtils.getServerTime("2026-02-28 10:00:00"));
	}

	@Test
	public void bothSidesChangedTheLargerChangeWinsAcrossAMonthEnd() throws Exception {
		// Half an hour before midnight at a month's end, so the 40-minute server change falls into
		// the next month.
		long t0 = new GregorianCalendar(2026, 0, 31, 23, 30, 0).getTimeInMillis();
		long minute = 60000;
		write(new File(mCloud, "M/a.txt"), "r0", t0);
		write(new File(mCloud, "M/b.txt"), "r0", t0);
		SyncFolderData m = pair("M");
		// The first sync downloads both files, creating records that later changes are measured
		// against.
		SyncManager.syncFolders(mSettings, m, null);
		File a = new File(m.mLocalPath, "a.txt");
		File b = new File(m.mLocalPath, "b.txt");

		// a: 40 minutes later on the server (past midnight, into February), 60 minutes later here.
		write(new File(mCloud, "M/a.txt"), "R", t0 + 40 * minute);
		// The local change is counted from the local file's own time after the first sync.
		write(a, "L", a.lastModified() + 60 * minute);
		// b: two hours later on the server, 60 minutes later here.
		write(new File(mCloud, "M/b.txt"), "R", t0 + 120 * minute);
		write(b, "L", b.lastModified() + 60 * minute);
		// For a, the server moved 40 minutes and this side 60, so the local copy wins; for b, 120
		// against 60, so the server copy wins.
		SyncManager.syncFolders(mSettings, m, null);

		assertEquals("L", read(new File(mCloud, "M/a.txt")));
		assertEquals("L", read(a));
		assertEquals("R", read(new File(mCloud, "M/b.txt")));
		assertEquals("R", read(b));
	}

	@Test
	public void deletesInSafeModeAndMarkedDeletes() throws Exception {
		// All three server files are stamped an hour in the past.
		long now = System.currentTimeMillis() - 3600000;
		write(new File(mCloud, "D/x.txt"), "x", now);
		write(new File(mCloud, "D/y.txt"), "y", now);
		write(new File(mCloud, "D/z.txt"), "z", now);
		SyncFolderData d = pair("D");
		SyncManager.syncFolders(mSettings, d, null);
		File x = new File(d.mLocalPath, "x.txt");

		// Safe mode: a file gone from the server is uploaded again; one deleted here comes back,
		// unless it was marked for delete, which deletes it on the server.
		assertFalse(mSettings.doDelOnSync());
		new File(mCloud, "D/x.txt").delete();
		new File(d.mLocalPath, "z.txt").delete();
		File y = new File(d.mLocalPath, "y.txt");
		y.delete();
		// Marking y after deleting it is what turns the local delete into a delete on the server.
		SyncManager.markFileForDelete(y);
		SyncManager.syncFolders(mSettings, d, null);
		// x is uploaded back, z is downloaded again, and y is gone from both sides.
		assertEquals("x", read(new File(mCloud, "D/x.txt")));
		assertTrue(x.exists());
		assertEquals("z", read(new File(d.mLocalPath, "z.txt")));
		assertFalse(new File(mCloud, "D/y.txt").exists());
		assertFalse(y.exists());
	}

	@Test
	public void dotSyncDbKeepsOneRecordPerFileAndPerFolder() throws Exception {
		long t = new GregorianCalendar(2026, 4, 10, 8, 0, 0).getTimeInMillis();
		write(new File(mCloud, "N/n"), "n", t);
		write(new File(mCloud, "N/n.txt"), "n.txt", t);
		SyncFolderData n = pair("N");
		SyncFolderData n2 = pair("N2");
		SyncManager.syncFolders(mSettings, n, null);

		File nf = new File(n.mLocalPath, "n");
		// Only n changes, so the second sync updates its record alone.
		write(nf, "n changed", nf.lastModified() + 60000);
		SyncManager.syncFolders(mSettings, n, null);

		Vector<String> recs = DotSyncDB.getRecords(new File(n.mLocalPath, ".sync_ten"));
		// One record per file: n and n.txt stay separate even though one name is a prefix of the
		// other, and n has no duplicate after its update.
		assertEquals(2, recs.size());
		for (String name : Arrays.asList("n", "n.txt")) {
			File f = new File(n.mLocalPath, name);
			SyncRecord r = SyncManager.getSyncRecord(f);
			assertEquals(name, r.mName);
			assertEquals(f.lastModified(), r.mLocalDTS);
			// The remote time is compared in whole seconds, so 1234567 ms becomes 1234000, as the
			// server's time strings carry no milliseconds.
			assertEquals(new File(mCloud, "N/" + name).lastModified() / 1000 * 1000, r.mRemoteDTS);
		}
		// The sync's result goes into the folder's own record; N2's stays.
		SyncFolderData[] folders = SyncManager.getSyncedFolders(mBase.getPath());
		assertEquals(2, folders.length);
		for (SyncFolderData f : folders) {
			// Only N was synced, so only its entry reads LAST_SYNC_OK; N2 stays at LAST_SYNC_NONE,
			// and each entry keeps its own remote ID.
			assertEquals(f.mLocalPath.equals(n.mLocalPath) ? SyncFolderData.LAST_SYNC_OK : SyncFolderData.LAST_SYNC_NONE, f.mLastSyncRes);
			assertEquals(f.mLocalPath.equals(n.mLocalPath) ? n.mRemoteID : n2.mRemoteID, f.mRemoteID);
		}
	}

	@Test
	public void fullSyncReportsAFolderItCouldNotSync() throws Exception {
		SyncFolderData e = pair("E");
		// Locking E's folder makes SyncAllTask refuse to sync it.
		new File(e.mLocalPath, ".sync_locs_ten").createNewFile();
		SyncAllTask task = new SyncAllTask();
		// excute returns -1, the error mentions the lock, and the progress message repeats that
		// error's message.
		assertEquals(-1, task.excute(RuntimeEnvironment.getApplication()));
		assertTrue(String.valueOf(task.getLastError()), task.getLastError().getMessage().contains("locked"));
		assertEquals(task.getLastError().getMessage(), task.getProgressMessage(RuntimeEnvironment.getApplication()));
		// The refused sync does not keep the phone awake.
		assertFalse(ShadowPowerManager.getLatestWakeLock() != null && ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void pictureUploadReportsWhatItUploadedAndWhatFailed() throws Exception {
		long now = System.currentTimeMillis();
		File pics = new File(mBase, "Pics");
		write(new File(pics, "p1.jpg"), "one", now);
		write(new File(pics, "p2.jpg"), "two", now);
		write(new File(mCloud, "Photos/p2.jpg"), "server copy", now);
		mSettings.setLocalPicFolder(pics.getPath());
		// Uploads go to Photos, whose ID is looked up under the root "0".
		mSettings.setPicUploadFolderID(ServerCalls.getFileIdByName(mSettings, "Photos", "0"));
		Context app = RuntimeEnvironment.getApplication();
		PicUploadTask task = new PicUploadTask();
		assertEquals(0, task.excute(app));
		// Only p1.jpg is new, so the message gives the count, the filesuploaded2 text and the
		// names: "1", that text, then "p1.jpg".
		assertEquals("1 " + app.getString(R.string.filesuploaded2) + " p1.jpg", task.getProgressMessage(app));
		assertEquals("server copy", read(new File(mCloud, "Photos/p2.jpg")));
		// While the folder is locked the upload is refused, and the phone is not kept awake.
		new File(pics, ".sync_locs_ten").createNewFile();
		// With the picture folder locked, a fresh task returns -1.
		assertEquals(-1, new PicUploadTask().excute(app));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		new File(pics, ".sync_locs_ten").delete();

		// With this folder ID the task returns -1, its message begins with the error title and a
		// space, and the picture folder is left unlocked.
		mSettings.setPicUploadFolderID("99");
		task = new PicUploadTask();
		assertEquals(-1, task.excute(app));
		assertTrue(task.getProgressMessage(app), task.getProgressMessage(app).startsWith(app.getString(R.string.error_title) + " "));
		assertFalse(SyncManager.isLocked(pics.getPath()));
	}
}
