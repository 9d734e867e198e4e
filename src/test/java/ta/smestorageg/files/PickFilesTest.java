/*
 * Tests two ways of getting at files: MainActivity's FileBox entry, and answering another app's
 * GET_CONTENT request. FileBox shows the box address in a dialog while the folder is empty, and
 * opens it as a listing once a file is there. The GET_CONTENT test walks down to a file, selects
 * it, and passes results back up through each explorer to MainActivity by hand. Each test gets a
 * fresh FilesUi whose server is stopped afterwards.
 */
package ta.smestorageg.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.lib.R;

@RunWith(RobolectricTestRunner.class)
public class PickFilesTest {

	/**
	 * Created anew per test, so no login or activity carries over between tests.
	 */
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
	public void fileBoxOpensMyFileboxAndShowsItsAddress() throws Exception {
		MainActivity main = mUi.logIn();
		String address = "filebox.demo@127.0.0.1";
		FilesUi.menu(main);
		FilesUi.pick(FilesUi.s(R.string.FileBox));
		// No "My filebox" folder exists on the server yet, so the entry shows a dialog instead of
		// an explorer.
		String missing = FilesUi.message(FilesUi.dialog());
		assertTrue(missing, missing.contains(address) && missing.contains(FilesUi.s(R.string.Box3)));

		// Once the folder holds a file, the same menu entry opens an explorer listing it.
		mUi.put("My filebox/invoice.pdf", "mailed in");
		FilesUi.menu(main);
		FilesUi.pick(FilesUi.s(R.string.FileBox));
		CloudsFileExplorer box = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(main));
		assertEquals(Arrays.asList("invoice.pdf"), FilesUi.rows(box));
		FilesUi.menu(box);
		FilesUi.pick(FilesUi.s(R.string.FileBoxMail));
		// The message has a space before the address, and FileBoxMail also puts the address on the
		// clipboard as its first item.
		assertTrue(FilesUi.message(FilesUi.dialog()).contains(" " + address));
		ClipboardManager clipboard = (ClipboardManager) box.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void anotherAppsGetContentGetsThePickedCloudFile() throws Exception {
		mUi.put("Docs/contract.txt", "signed");
		mUi.put("Docs/other.txt", "not this one");
		mUi.logIn();
		Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
		// Launched with GET_CONTENT, MainActivity goes on to a CloudsFileExplorer, which follow
		// picks up.
		MainActivity main = mUi.mScreens.launch(MainActivity.class, get);
		CloudsFileExplorer root = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(main));
		FilesUi.tap(root, "Docs");
		CloudsFileExplorer docs = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(root));
		FilesUi.longTap(docs, "contract.txt");
		FilesUi.pick(FilesUi.s(R.string.Select));
		FilesUi.tap(docs, "contract.txt");
		docs.onOptionsItemSelected(new RoboMenuItem(R.id.select_file));
		// select_file does not finish docs at once, so its finishing is polled for.
		Screens.waitFor(docs::isFinishing);
		// Results move up one level at a time, docs to root and root to main, and each parent must
		// finish on receiving its child's result.
		FilesUi.back(root, docs);
		assertTrue(root.isFinishing());
		FilesUi.back(main, root);
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		// The result Uri carries a local file path, and its content proves the picked cloud file
		// was fetched.
		File picked = new File(shadowOf(main).getResultIntent().getData().getPath());
		assertEquals("signed", new String(Files.readAllBytes(picked.toPath()), StandardCharsets.UTF_8));
	}
}
