package ta.smestorageg.syncsex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.lib.R;
import ta.smestorageg.synctools.SyncFolderData;
import ta.smestorageg.synctools.SyncManager;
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
		mMain = SyncSteps.logIn(mScreens);
		mBase = mMain.getSettings().getBaseFolder();
		mCloud = mScreens.mServer.getAccountFolder("demo");
	}

	@After
	public void tearDown() {
		mScreens.stop();
	}

	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	boolean audited(String text) {
		return mScreens.mServer.account("demo").mAuditLog.stream().anyMatch(l -> l.contains(text));
	}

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
		SyncSteps.ok();
		Activity dirs = mScreens.follow(sync);
		assertTrue(dirs instanceof DirPickerForm);
		SyncSteps.tap(dirs, "Work");
		SyncSteps.menu(dirs);
		SyncSteps.action(dirs.getString(R.string.AddcurrenttoSync));
		SyncSteps.result(dirs, sync);
		SyncSteps.ok();
		Activity explorer = mScreens.follow(sync);
		assertTrue(explorer instanceof CloudsFileExplorer);
		SyncSteps.longPress(explorer, "Cloud");
		SyncSteps.action(explorer.getString(R.string.Select));
		SyncSteps.result(explorer, sync);

		Screens.waitFor(() -> SyncSteps.hasRow(sync, "Work"));
		assertTrue(new File(mCloud, "Cloud/Work").isDirectory());
		assertTrue(audited("setup a sync for Folder Work"));
		assertEquals(sync.getString(R.string.SyncPairSet), ShadowToast.getTextOfLatestToast());
		SyncFolderData pair = SyncManager.getSyncedFolders(mBase.getPath())[0];
		assertEquals(new File(mBase, "Work").getPath(), pair.mLocalPath);
		assertEquals(ServerCalls.getFileIdByName(mMain.getSettings(), "Work", ServerCalls.getFileIdByName(mMain.getSettings(), "Cloud", "0")), pair.mRemoteID);
	}

	@Test
	public void addToSyncFromTheExplorer() throws Exception {
		new File(mCloud, "Docs").mkdirs();
		SyncSteps.tap(mMain, mMain.getString(R.string.cloud_files));
		Activity explorer = mScreens.follow(mMain);
		SyncSteps.longPress(explorer, "Docs");
		SyncSteps.action(explorer.getString(R.string.AddtoSync));
		Screens.waitFor(() -> explorer.getString(R.string.Folderadded).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(audited("setup a sync for Folder Docs"));

		Activity sync = openSyncFolders();
		assertTrue(SyncSteps.hasRow(sync, "Docs"));
		assertEquals(ServerCalls.getFileIdByName(mMain.getSettings(), "Docs", "0"), SyncManager.getSyncedFolders(mBase.getPath())[0].mRemoteID);
	}

	@Test
	public void syncNowThenInBackgroundInFullMode() throws Exception {
		write(new File(mCloud, "Pair/c.txt"), "cloud 1");
		write(new File(mCloud, "Pair/gone.txt"), "x");
		File local = new File(mBase, "Pair");
		write(new File(local, "l.txt"), "local 1");
		SyncManager.addFolderForSync(mBase.getPath(), local.getPath(), ServerCalls.getFileIdByName(mMain.getSettings(), "Pair", "0"));

		Activity sync = openSyncFolders();
		SyncSteps.tap(sync, "Pair");
		SyncSteps.menu(sync);
		SyncSteps.action(sync.getString(R.string.SyncNow));
		Screens.waitFor(() -> new File(mCloud, "Pair/l.txt").exists() && !((SyncBrowserForm) sync).isWaitShown());
		assertEquals("local 1", read(new File(mCloud, "Pair/l.txt")));
		assertEquals("cloud 1", read(new File(local, "c.txt")));
		assertEquals("x", read(new File(local, "gone.txt")));
		assertTrue(audited("folder Pair is completing"));

		// Changed on each side since the last sync, and deleted on the server, in full mode.
		long later = System.currentTimeMillis() + 120000;
		write(new File(mCloud, "Pair/c.txt"), "cloud 2").setLastModified(later);
		write(new File(local, "l.txt"), "local 2").setLastModified(later);
		new File(mCloud, "Pair/gone.txt").delete();
		SyncSteps.menu(sync);
		SyncSteps.action(sync.getString(R.string.SetFullSync));
		assertTrue(mMain.getSettings().doDelOnSync());

		SyncSteps.tap(sync, "Pair");
		SyncSteps.menu(sync);
		SyncSteps.action(sync.getString(R.string.BackgroundSync));
		Screens.waitFor(() -> !new File(local, "gone.txt").exists());
		Screens.waitFor(() -> !SyncManager.isLocked(local.getPath()));
		assertEquals("local 2", read(new File(mCloud, "Pair/l.txt")));
		assertEquals("cloud 2", read(new File(local, "c.txt")));
		assertFalse(new File(mCloud, "Pair/gone.txt").exists());
	}
}
