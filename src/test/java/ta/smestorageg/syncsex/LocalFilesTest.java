/*
 * Robolectric tests that drive the local file screens the way a user would. Each test logs in
 * through Screens, writes files under the settings' base folder, taps rows and menu items with
 * SyncSteps, and reaches each started activity with mScreens.follow. The first test moves into and
 * out of folders and checks that each kind of file gets its own editor, viewer, dialog or view
 * intent. The second checks that the folder picker started from SettingsForm hands back the folder
 * that SettingsForm then stores and shows.
 */
package ta.smestorageg.syncsex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.zenritix.xmleditor.AxelActivity;
import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.forms.LocalFileBrowser;
import ta.smestorageg.forms.PickLocalFolderForm;
import ta.smestorageg.forms.SettingsForm;
import ta.smestorageg.lib.R;
import ta.smestorageg.notes.NotesEditor;

@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {

	Screens mScreens;
	MainActivity mMain;
	File mBase;

	@Before
	public void setUp() throws Exception {
		// Each test logs in again as the demo account, so files written under mBase belong to that
		// session's settings.
		mScreens = new Screens("demo", "demo123");
		mMain = mScreens.logIn();
		mBase = mMain.getSettings().getBaseFolder();
	}

	@After
	public void tearDown() {
		// Stops what logIn started, so the next test begins from a fresh session.
		mScreens.stop();
	}

	/**
	 * Parent folders are made first because Files.write fails when the parent is missing. The text
	 * is written as UTF-8, and the same File is returned so callers can keep it or chain on it.
	 */
	static File write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void localFilesGoInAndUpAndOpenEachKindOfFile() throws Exception {
		write(new File(mBase, "docs/a.txt"), "hello note");
		write(new File(mBase, "b.xml"), "<a>x</a>");
		// The page is Base64 without line breaks because the plist's data element holds it as one
		// encoded run.
		String page = Base64.encodeToString("<p>archived</p>".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		write(new File(mBase, "c.webarchive"), "<?xml version=\"1.0\"?><plist version=\"1.0\"><dict><key>WebMainResource</key>"
				+ "<dict><key>WebResourceData</key><data>" + page + "</data><key>WebResourceMIMEType</key><string>text/html</string>"
				+ "<key>WebResourceURL</key><string>http://example.invalid/</string></dict></dict></plist>");
		// Kept so its length can be compared with the size that the content provider reports.
		File pdf = write(new File(mBase, "d.pdf"), "%PDF-1.4");

		SyncSteps.tap(mMain, mMain.getString(R.string.local_files));
		Activity local = mScreens.follow(mMain);
		assertTrue(local instanceof LocalFileBrowser);
		// The parent entry comes first and the folder comes before the files, even though "d.pdf"
		// sorts before "docs" by name.
		assertEquals(Arrays.asList("../", "docs", "b.xml", "c.webarchive", "d.pdf"), SyncSteps.rows(local));

		SyncSteps.tap(local, "docs");
		assertEquals(Arrays.asList("../", "a.txt"), SyncSteps.rows(local));
		SyncSteps.tap(local, "../");
		// Going up from docs gives back exactly the base folder's listing.
		assertEquals(Arrays.asList("../", "docs", "b.xml", "c.webarchive", "d.pdf"), SyncSteps.rows(local));

		SyncSteps.tap(local, "docs");
		SyncSteps.tap(local, "a.txt");
		Activity note = mScreens.follow(local);
		assertTrue(note instanceof NotesEditor);
		assertEquals("hello note", ((EditText) note.findViewById(R.id.note)).getText().toString());
		((EditText) note.findViewById(R.id.note)).append(" and more");
		SyncSteps.menu(note);
		SyncSteps.action(note.getString(R.string.Save));
		// Saving finishes the editor, so the next taps go to the browser behind it.
		assertTrue(note.isFinishing());
		assertEquals("hello note and more", SyncFoldersTest.read(new File(mBase, "docs/a.txt")));

		// The browser is still inside docs, so it goes up before the base folder's files are
		// tapped.
		SyncSteps.tap(local, "../");
		SyncSteps.tap(local, "b.xml");
		Activity xml = mScreens.follow(local);
		assertTrue(xml instanceof AxelActivity);
		assertTrue(Screens.visibleTexts(xml).contains("<a>x</a>"));

		SyncSteps.tap(local, "c.webarchive");
		// A web archive is checked through the latest AlertDialog, whose title is the file name.
		AlertDialog archive = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("c.webarchive", shadowOf(archive).getTitle().toString());

		SyncSteps.tap(local, "d.pdf");
		// A PDF is handed on through a started ACTION_VIEW intent, so the intent is inspected
		// instead of following an activity.
		Intent view = shadowOf(local).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		Uri uri = view.getData();
		assertEquals("ta.smestorageg.lib.provider", uri.getAuthority());
		// GenericFileProvider serves the file under that URI.
		try (Cursor c = local.getContentResolver().query(uri, null, null, null, null)) {
			// The URI query gives a single row whose display name and size match the file written
			// above.
			assertTrue(c.moveToFirst());
			assertEquals("d.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(pdf.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		}
	}

	@Test
	public void pickersReturnWhatTheirCallersRead() throws Exception {
		File pics = new File(mBase, "Pictures");
		write(new File(pics, "p1.jpg"), "jpeg");

		// SettingsForm's local picture folder: PickLocalFolderForm starts at "/".
		SyncSteps.menu(mMain);
		SyncSteps.action(mMain.getString(R.string.Settings));
		SettingsForm settings = (SettingsForm) mScreens.follow(mMain);
		settings.findViewById(R.id.pickLocalFolderBtn).performClick();
		Activity picker = mScreens.follow(settings);
		assertTrue(picker instanceof PickLocalFolderForm);
		// The picker starts at "/", so every part of the absolute path is tapped in turn. The
		// leading "/" is dropped so that split gives no empty first part; for example
		// "/a/b/Pictures" taps "a", "b" and "Pictures".
		for (String part : pics.getAbsolutePath().substring(1).split("/")) {
			SyncSteps.tap(picker, part);
		}
		// A file inside the folder is tapped before Select, yet the expected result is still the
		// folder's path.
		SyncSteps.tap(picker, "p1.jpg");
		SyncSteps.menu(picker);
		SyncSteps.action(picker.getString(R.string.Select));
		assertTrue(picker.isFinishing());
		// The picker's result has to be delivered to settings by hand before its setting and field
		// can change.
		SyncSteps.result(picker, settings);
		assertEquals(pics.getAbsolutePath(), settings.getSettings().getLocalPicFolder());
		assertEquals(pics.getAbsolutePath(), ((EditText) settings.findViewById(R.id.localPhtoFolderFld)).getText().toString());
	}
}
