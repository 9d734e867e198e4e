/*
 * Tests the cloud clipboard, copy and paste between explorer folders, and the trash. setUp seeds
 * the demo account with a folder holding one file, two top-level files, and Dest put with null
 * content, which later serves as a target folder. Steps go through the SharingUi and FilesUi
 * helpers: longTap and tap open a row's menu or folder, pick chooses a menu entry, follow gives
 * the activity just started, and loaded is applied before a new form's rows are read. Results are
 * checked both on screen and in the account folder on disk that mCloud points to.
 */
package ta.smestorageg.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ta.smestorageg.files.FilesUi.*;
import static ta.smestorageg.forms.SharingUi.*;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import ta.smestorageg.Screens;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SettingsStore;

/** The cloud clipboard, copy and paste in the explorer, and the trash. */
@RunWith(RobolectricTestRunner.class)
public class SharingClipboardTest {

	SharingUi mUi;
	/**
	 * The demo account's folder on the server side; tests check and change files here directly, as
	 * another client would.
	 */
	File mCloud;

	@Before
	public void setUp() throws Exception {
		mUi = new SharingUi();
		mUi.put("demo", "Docs/in.txt", "in");
		mUi.put("demo", "a.txt", "aaa");
		mUi.put("demo", "b.txt", "bbb");
		mUi.put("demo", "Dest", null);
		mCloud = mUi.mScreens.mServer.getAccountFolder("demo");
	}

	@After
	public void tearDown() {
		mUi.mScreens.stop();
	}

	@Test
	public void clipboardFilesArePastedRemovedCopiedDownloadedAndLinked() throws Exception {
		CloudsFileExplorer ex = mUi.explorer();
		for (String name : new String[] { "a.txt", "b.txt" }) {
			longTap(ex, name);
			pick(R.string.SendtoCloudClipboard);
		}
		// The server keeps each account's clipboard as a set, so waiting for two entries means
		// both sends have finished.
		Set<String> clipboard = mUi.mScreens.mServer.account("demo").mClipboard;
		Screens.waitFor(() -> clipboard.size() == 2);
		tap(ex, "Docs");
		CloudsFileExplorer docs = loaded(mUi.follow(ex));
		menu(docs);
		pick(R.string.PasteFromClipboard);
		AlertDialog d = dialog();
		// Ticks the first two entries of the paste dialog's list before confirming, so both
		// clipboard files are pasted into Docs.
		shadowOf(d).clickOnItem(0);
		shadowOf(d).clickOnItem(1);
		ok(d);
		waitRows(docs, "a.txt", "b.txt", "in.txt");
		// Both explorers are finished so that the clipboard form is opened from the main list.
		docs.finish();
		ex.finish();

		CloudClipBoardForm form = mUi.open(R.string.clipboard);
		assertRows(form, "a.txt", "b.txt");
		tap(form, "a.txt");
		pick(R.string.Remove);
		// Remove restarts the clipboard form, so the new instance is followed and read.
		CloudClipBoardForm left = loaded(mUi.follow(form));
		assertRows(left, "b.txt");
		tap(left, "b.txt");
		pick(R.string.CopyTo);
		CloudsFileExplorer picker = loaded(mUi.follow(left));
		longTap(picker, "Dest");
		pick(R.string.Select);
		// Hands the picker's folder choice back to the clipboard form, which then schedules the
		// copy and shows the toast checked next.
		Screens.returnResult(picker, left);
		toast(R.string.YourFileshavebeenscheduled);
		assertTrue(new File(mCloud, "Dest/b.txt").exists());
		tap(left, "b.txt");
		pick(R.string.Download);
		Screens.waitFor(new File(new SettingsStore(RuntimeEnvironment.getApplication()).getBaseFolder(), "b.txt")::exists);
		tap(left, "b.txt");
		pick(R.string.SendLink);
		String body = started(left).getStringExtra(Intent.EXTRA_TEXT);
		// The mail body names the file, then a tab, then a link on the test server's address.
		assertTrue(body, body.contains("b.txt:\t" + mUi.mScreens.mAddress + "index.php?p=link&code="));
		// b.txt deleted on the web site: its link cannot be made, and the screen says so.
		new File(mCloud, "b.txt").delete();
		tap(left, "b.txt");
		pick(R.string.SendLink);
		assertTrue(message(dialog()).startsWith(s(R.string.UnabletosendeMail)));
		// After the failed link no wait indicator is left showing.
		assertFalse(waiting());
	}

	@Test
	public void selectedItemsAreCopiedAndPastedIntoAnotherFolder() {
		CloudsFileExplorer ex = mUi.explorer();
		longTap(ex, "a.txt");
		pick(R.string.Select);
		tap(ex, "a.txt");
		tap(ex, "Docs");
		menu(ex);
		pick(R.string.Copy);
		ex.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		tap(ex, "Dest");
		CloudsFileExplorer dest = loaded(mUi.follow(ex));
		menu(dest);
		pick(R.string.Paste);
		waitRows(dest, "Docs", "a.txt");
		assertTrue(new File(mCloud, "Dest/Docs/in.txt").exists());
		assertTrue(new File(mCloud, "Docs/in.txt").exists());
	}

	@Test
	public void trashListsRestoresDeletesForGoodAndEmpties() throws Exception {
		mUi.put("demo", "Old/x.txt", "x");
		CloudsFileExplorer ex = mUi.explorer();
		tap(ex, "Docs");
		CloudsFileExplorer docs = loaded(mUi.follow(ex));
		delete(docs, "in.txt");
		docs.finish();
		delete(ex, "Old");
		delete(ex, "b.txt");
		menu(ex);
		pick(R.string.Trash);
		CloudTrashForm top = loaded(mUi.follow(ex));
		assertRows(top, "Old", "b.txt", "in.txt");
		tap(top, "Old");
		assertRows(loaded(mUi.follow(top)), "x.txt");
		// Robolectric keeps one request code per intent: the trash is opened again for its own.
		menu(ex);
		pick(R.string.Trash);
		CloudTrashForm trash = loaded(mUi.follow(ex));

		mUi.put("demo", "Docs/in.txt", "new");
		// A file now stands where in.txt came from, so the restore is refused with an
		// already-exists message and the entry stays in the trash.
		tap(trash, "in.txt");
		pick(R.string.Restore);
		assertTrue(message(dialog()).contains("already exists"));
		new File(mCloud, "Docs/in.txt").delete();
		tap(trash, "in.txt");
		pick(R.string.Restore);
		waitRows(trash, "Old", "b.txt");
		// The restored content is the old text, and it goes back into Docs and not to the top
		// level.
		assertEquals("in", Files.readString(new File(mCloud, "Docs/in.txt").toPath()));
		assertFalse(new File(mCloud, "in.txt").exists());
		longTap(trash, "Old");
		pick(R.string.Delete);
		waitRows(trash, "b.txt");
		menu(trash);
		pick(R.string.Empty);
		// Emptying returns a result to the explorer, which reloads; the deleted items stay gone
		// from its rows.
		Screens.returnResult(trash, ex);
		waitRows(ex, "Dest", "Docs", "a.txt");
		menu(ex);
		pick(R.string.Trash);
		assertRows(loaded(mUi.follow(ex)));
		// The trash folder beside the account folder is gone once the trash is emptied.
		assertFalse(new File(mCloud.getParentFile(), "trash").exists());
	}

	/**
	 * Confirms the delete dialog and waits until the row is gone and no wait indicator shows, so
	 * the next step sees a settled list.
	 */
	static void delete(CloudsFileExplorer ex, String name) {
		longTap(ex, name);
		pick(R.string.menu_delete);
		ok(dialog());
		Screens.waitFor(() -> !rows(ex).contains(name) && !waiting());
	}
}
