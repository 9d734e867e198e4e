/*
 * Tests per-file sharing features reached from the explorer's long-tap and options menus:
 * favourites, public state, share links under organisation rules, comments, the files filter and
 * organisation locks. setUp seeds the demo account with a folder holding one file and two
 * top-level files. Each test drives the UI through the SharingUi and FilesUi helpers. It then
 * checks the rows shown, the flags returned by info, or the state the test server keeps per
 * account, such as attrs and mOptions. Some states are written straight to the server, as a change
 * on the web site would make them.
 */
package ta.smestorageg.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ta.smestorageg.files.FilesUi.*;
import static ta.smestorageg.forms.SharingUi.*;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ta.smestorageg.Screens;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.xml.dataobjects.CommentData;

/** Favourites, public, links, comments, locks and the files filter, from the explorer's menus. */
@RunWith(RobolectricTestRunner.class)
public class SharingFilesTest {

	SharingUi mUi;

	@Before
	public void setUp() throws Exception {
		mUi = new SharingUi();
		mUi.put("demo", "Docs/in.txt", "in");
		mUi.put("demo", "a.txt", "aaa");
		mUi.put("demo", "b.txt", "bbb");
	}

	@After
	public void tearDown() {
		mUi.mScreens.stop();
	}

	@Test
	public void favouritesAreMarkedListedDownloadedAndRemoved() throws Exception {
		CloudsFileExplorer ex = mUi.explorer();
		for (String name : new String[] { "a.txt", "b.txt" }) {
			longTap(ex, name);
			pick(R.string.MakeFavorite);
			// Waits per file so each favourite call has reached the server before the next long
			// tap.
			Screens.waitFor(() -> info(ex, name).isFavorite());
		}
		longTap(ex, "b.txt");
		pick(R.string.RemoveFavorite);
		Screens.waitFor(() -> !info(ex, "b.txt").isFavorite());
		// A folder is marked on the web site; the app offers it for files only.
		mUi.mScreens.mServer.account("demo").attrs(info(ex, "Docs").getID()).put("fi_favorite", "1");
		ex.finish();

		FavoritesForm fav = mUi.open(R.string.favourite);
		assertRows(fav, "Docs", "a.txt");
		tap(fav, "Docs");
		// Tapping a folder in the favourites opens its contents in a new form.
		waitRows(mUi.follow(fav), "in.txt");
		tap(fav, "a.txt");
		pick(R.string.DownloadandView);
		Intent view = started(fav);
		File local = new File(new SettingsStore(RuntimeEnvironment.getApplication()).getBaseFolder(), "a.txt");
		// Download and View starts an ACTION_VIEW intent on the local copy under the base folder.
		assertEquals(Intent.ACTION_VIEW + " " + local.getName(), view.getAction() + " " + view.getData().getLastPathSegment());
		assertEquals("aaa", Files.readString(local.toPath()));
		mUi.mScreens.mServer.addAccount("bob", "bob123");
		SharingGroupsTest.team(fav.getSettings(), "bob");
		tap(fav, "a.txt");
		pick(R.string.Share);
		GroupsForm groups = mUi.shareWithTeam(fav);
		Screens.waitFor(groups::isFinishing);
		tap(fav, "a.txt");
		// Removing the favourite restarts the form, which then lists only the folder.
		pick(R.string.RemoveFavorite);
		waitRows(loaded(mUi.follow(fav)), "Docs");
		assertRows(mUi.open(R.string.files_i_share), "a.txt");
	}

	@Test
	public void publicStateShowsInTheList() {
		CloudsFileExplorer ex = mUi.explorer();
		longTap(ex, "a.txt");
		pick(R.string.MakePublic);
		Screens.waitFor(() -> info(ex, "a.txt").isPublic());
		longTap(ex, "a.txt");
		pick(R.string.RemovePublic);
		Screens.waitFor(() -> !info(ex, "a.txt").isPublic());
		longTap(ex, "a.txt");
		// After removal the menu offers Make Public again.
		assertTrue(menuItems().contains(s(R.string.MakePublic)));
	}

	@Test
	public void linkAsksThePasswordAndInfoTheOrganisationRequires() {
		// Organisation options on the server require a password for share links, three info
		// fields, and a forced expiry time.
		Map<String, String> options = mUi.mScreens.mServer.account("demo").mOptions;
		options.put("pwdrequireforshare", "y");
		options.put("sharedinfofields", "name,reason,email");
		options.put("forceshareexpiretime", "2:0:0");
		CloudsFileExplorer ex = mUi.explorer();
		longTap(ex, "a.txt");
		pick(R.string.Share___);
		pick(R.string.GetURL);
		AlertDialog d = dialog();
		EditText days = (EditText) d.findViewById(R.id.share_exp_days_fld);
		assertEquals("2", days.getText().toString());
		// The forced expiry fills the days field with 2 and disables it, so the user cannot change
		// it.
		assertFalse(days.isEnabled());
		// OK without a password is refused with the password-required error before any link is
		// made.
		ok(d, R.id.nameFld, "Ann", R.id.reasonFld, "review", R.id.mailFld, "ann@example.com");
		assertTrue(message(dialog()).startsWith(s(R.string.password_required_err)));

		String link = mUi.mScreens.mAddress + "index.php?p=link&code=";
		ClipboardManager clipboard = (ClipboardManager) ex.getSystemService(Context.CLIPBOARD_SERVICE);
		// Runs twice. Without mail, the link goes to the clipboard and no activity starts. With
		// mail, an ACTION_SEND intent carrying the link starts, and it is checked after the loop.
		for (boolean mailIt : new boolean[] { false, true }) {
			longTap(ex, "a.txt");
			pick(R.string.Share___);
			pick(R.string.GetURL);
			d = dialog();
			((CheckBox) d.findViewById(R.id.send_mail)).setChecked(mailIt);
			ok(d, R.id.passFld, "pw", R.id.passReFld, "pw", R.id.nameFld, "Ann", R.id.reasonFld, "review", R.id.mailFld,
					"ann@example.com");
			if (!mailIt) {
				// The clipboard is filled after the server answers, so the test waits for text and
				// for the wait indicator to go.
				Screens.waitFor(() -> clipboard.getText() != null && !waiting());
				assertTrue(clipboard.getText().toString().startsWith(link));
				assertNull(shadowOf(ex).getNextStartedActivity());
			}
		}
		Intent mail = started(ex);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(link));
	}

	@Test
	public void commentsAreAddedAndListedWithTheirAuthor() {
		CloudsFileExplorer ex = mUi.explorer();
		longTap(ex, "a.txt");
		pick(R.string.Comments);
		FileCommnetsForm form = mUi.follow(ex);
		ListView list = (ListView) form.findViewById(R.id.listView1);
		// The empty third message is sent too, yet only two comments are counted, so an empty text
		// adds no comment.
		for (String text : new String[] { "First", "Second", "" }) {
			((EditText) form.findViewById(R.id.newMsgFld)).setText(text);
			form.findViewById(R.id.sendBtn).performClick();
			Screens.waitFor(() -> !waiting());
		}
		assertEquals(2, list.getAdapter().getCount());
		form.finish();

		longTap(ex, "a.txt");
		pick(R.string.Comments);
		// Reopening the comments reloads them from the server, which shows they were stored, each
		// with demo as its author.
		list = (ListView) mUi.follow(ex).findViewById(R.id.listView1);
		assertEquals(2, list.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			CommentData c = (CommentData) list.getAdapter().getItem(i);
			// Comments come back in the order they were sent.
			assertEquals((i == 0 ? "First" : "Second") + " demo", c.mText + " " + c.mUserName);
		}
	}

	@Test
	public void filesFilterChangesTheListingUntilRemoved() throws Exception {
		mUi.put("demo", "banana.txt", "b");
		CloudsFileExplorer ex = mUi.explorer();
		menu(ex);
		pick(R.string.FilesFilter);
		FileFilterForm form = mUi.follow(ex);
		// The form first loads the current filter; a set mFilter and no wait indicator mean it is
		// ready to use.
		Screens.waitFor(() -> form.mFilter != null && !waiting());
		assertEquals("Filter is not enabled", form.mStateFld.getText().toString());
		// Selection 1 with an empty string is refused with the valid-input message; once "an" is
		// set, the listing keeps Docs and banana.txt.
		form.mTypeFilterCB.setSelection(1);
		form.mSetFilterBtn.performClick();
		assertTrue(message(dialog()).startsWith(s(R.string.Pleaseprovidevalidinput)));
		form.mString.setText("an");
		form.mSetFilterBtn.performClick();
		Screens.returnResult(form, ex);
		waitRows(ex, "Docs", "banana.txt");

		menu(ex);
		pick(R.string.FilesFilter);
		FileFilterForm again = mUi.follow(ex);
		Screens.waitFor(() -> again.mFilter != null && !waiting());
		assertEquals("Filter is enabled an", again.mStateFld.getText() + " " + again.mString.getText());
		// Selection 2 with 2 and 3 as bounds leaves Docs, b.txt and banana.txt listed.
		again.mTypeFilterCB.setSelection(2);
		again.mMinRange.setText("2");
		again.mMaxRange.setText("3");
		again.mSetFilterBtn.performClick();
		Screens.returnResult(again, ex);
		waitRows(ex, "Docs", "b.txt", "banana.txt");

		menu(ex);
		pick(R.string.FilesFilter);
		FileFilterForm range = mUi.follow(ex);
		Screens.waitFor(() -> range.mFilter != null && !waiting());
		// The reopened form shows the saved bounds.
		assertEquals("2..3", range.mMinRange.getText() + ".." + range.mMaxRange.getText());
		// Removing the filter brings every row back.
		range.mRemFilterBtn.performClick();
		Screens.returnResult(range, ex);
		waitRows(ex, "Docs", "a.txt", "b.txt", "banana.txt");
	}

	@Test
	public void organisationFileIsLockedAndUnlockedFromItsDetails() {
		CloudsFileExplorer ex = mUi.explorer();
		Map<String, String> attrs = mUi.mScreens.mServer.account("demo").attrs(info(ex, "a.txt").getID());
		// Sets organisation attributes on the server's record of a.txt so its details form offers
		// Lock.
		attrs.put("fi_public", "2");
		attrs.put("fi_orgid", "5");
		attrs.put("fi_orgfolderid", "0");
		// Lock, then Unlock. Each time the details button names the next action, clicking it
		// finishes the form, and the server's locker attribute is set only while the file is
		// locked.
		for (int label : new int[] { R.string.Lock, R.string.Unlock }) {
			longTap(ex, "a.txt");
			pick(R.string.FileDetails);
			FileInfoForm details = mUi.follow(ex);
			Button lock = (Button) details.findViewById(R.id.lock_btn);
			assertEquals(s(label), lock.getText().toString());
			lock.performClick();
			Screens.waitFor(details::isFinishing);
			assertEquals(label == R.string.Lock, attrs.get("locker") != null);
		}
		// From the explorer's own file menu, the list shows the new state at once.
		menu(ex);
		// Refresh reloads the listing so that info reports the file as an organisation file before
		// the row menu is used.
		pick(R.string.Refresh);
		Screens.waitFor(() -> info(ex, "a.txt").isOrg() && !waiting());
		for (int label : new int[] { R.string.Lock, R.string.Unlock }) {
			longTap(ex, "a.txt");
			pick(label);
			// The row's locked flag follows each action without reopening the explorer.
			Screens.waitFor(() -> info(ex, "a.txt").isLocked() == (label == R.string.Lock) && !waiting());
			assertEquals(label == R.string.Lock, attrs.get("locker") != null);
		}
	}
}
