/*
 * Browsing tests that seed the fake server through FilesUi, open the cloud explorer, and compare
 * the shown row names. Each test gets a fresh FilesUi, and its Screens is stopped afterwards.
 */
package ta.smestorageg.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.lib.R;

@RunWith(RobolectricTestRunner.class)
public class BrowseFilesTest {

	FilesUi mUi;

	@Before
	public void setUp() throws Exception {
		mUi = new FilesUi();
	}

	@After
	public void tearDown() {
		mUi.mScreens.stop();
	}

	@Test
	public void rootListsFoldersOpensNestedGoesBackAndRefreshes() throws Exception {
		mUi.put("Docs/plan.txt", "plan");
		// A null content makes an empty folder rather than a file.
		mUi.put("Photos", null);
		mUi.put("readme.txt", "hello");
		CloudsFileExplorer root = mUi.openCloudFiles();
		assertEquals(Arrays.asList("Docs", "Photos", "readme.txt"), FilesUi.rows(root));

		FilesUi.tap(root, "Docs");
		// follow returns the explorer started by the tap, and loaded waits until its list is
		// filled.
		CloudsFileExplorer docs = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(root));
		assertEquals(Arrays.asList("plan.txt"), FilesUi.rows(docs));
		// Back finishes only the nested explorer. The root stays open with the list it already
		// had.
		docs.onBackPressed();
		assertTrue(docs.isFinishing());

		// Added after the root was loaded, so it appears only once Refresh reloads the list.
		mUi.put("added.txt", "new on the server");
		FilesUi.menu(root);
		FilesUi.pick(FilesUi.s(R.string.Refresh));
		FilesUi.loaded(root);
		assertEquals(Arrays.asList("Docs", "Photos", "added.txt", "readme.txt"), FilesUi.rows(root));
	}

	@Test
	public void folderGoneWhileSignedOutShowsTheServersError() throws Exception {
		mUi.put("Docs/plan.txt", "plan");
		CloudsFileExplorer root = mUi.openCloudFiles();
		// Removed on the server while the session expired: after signing in again, the server's
		// answer shows.
		mUi.cloud("Docs/plan.txt").delete();
		mUi.cloud("Docs").delete();
		// Tokens expire on the server, so opening the folder has to sign in again before the
		// missing folder is reported.
		mUi.mScreens.mServer.expireTokens();
		FilesUi.tap(root, "Docs");
		mUi.mScreens.follow(root);
		String shown = FilesUi.message(FilesUi.dialog());
		assertTrue(shown, shown.contains("No such folder"));
	}
}
