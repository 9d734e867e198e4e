package ta.smestorageg.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.lib.R;

@RunWith(RobolectricTestRunner.class)
public class PickFilesTest {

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
		String missing = FilesUi.message(FilesUi.dialog());
		assertTrue(missing, missing.contains(address) && missing.contains(FilesUi.s(R.string.Box3)));

		mUi.put("My filebox/invoice.pdf", "mailed in");
		FilesUi.menu(main);
		FilesUi.pick(FilesUi.s(R.string.FileBox));
		CloudsFileExplorer box = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(main));
		assertEquals(Arrays.asList("invoice.pdf"), FilesUi.rows(box));
		FilesUi.menu(box);
		FilesUi.pick(FilesUi.s(R.string.FileBoxMail));
		assertTrue(FilesUi.message(FilesUi.dialog()).contains(" " + address));
		ClipboardManager clipboard = (ClipboardManager) box.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(address, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void folderPickerReturnsATappedFolderOrTheCurrentOneThroughTheNestedExplorers() throws Exception {
		mUi.put("Music/Live", null);
		mUi.put("Photos", null);
		mUi.put("song.mp3", "x");
		mUi.logIn();
		// As the sync, notes and settings screens start it.
		Intent picker = new Intent(RuntimeEnvironment.getApplication(), CloudsFileExplorer.class).putExtra("REQUEST_TAG", 115);
		CloudsFileExplorer root = FilesUi.loaded(mUi.mScreens.launch(CloudsFileExplorer.class, picker));
		FilesUi.menu(root);
		assertFalse(FilesUi.menuItems().contains(FilesUi.s(R.string.CurFolder)));
		FilesUi.longTap(root, "Photos");
		FilesUi.pick(FilesUi.s(R.string.Select));
		assertTrue(root.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(root).getResultCode());
		assertEquals(FilesUi.info(root, "Photos").getID(), shadowOf(root).getResultIntent().getStringExtra("DIR_ID"));
		assertEquals("Photos", shadowOf(root).getResultIntent().getStringExtra("DIR_NAME"));

		CloudsFileExplorer again = FilesUi.loaded(mUi.mScreens.launch(CloudsFileExplorer.class, picker));
		FilesUi.tap(again, "Music");
		CloudsFileExplorer music = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(again));
		FilesUi.menu(music);
		FilesUi.pick(FilesUi.s(R.string.CurFolder));
		assertTrue(music.isFinishing());
		FilesUi.back(again, music);
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertEquals(FilesUi.info(again, "Music").getID(), shadowOf(again).getResultIntent().getStringExtra("DIR_ID"));
		assertEquals("Music", shadowOf(again).getResultIntent().getStringExtra("DIR_NAME"));
	}

	@Test
	public void anotherAppsGetContentGetsThePickedCloudFile() throws Exception {
		mUi.put("Docs/contract.txt", "signed");
		mUi.put("Docs/other.txt", "not this one");
		mUi.logIn();
		Intent get = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
		MainActivity main = mUi.mScreens.launch(MainActivity.class, get);
		CloudsFileExplorer root = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(main));
		FilesUi.tap(root, "Docs");
		CloudsFileExplorer docs = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(root));
		FilesUi.longTap(docs, "contract.txt");
		FilesUi.pick(FilesUi.s(R.string.Select));
		FilesUi.tap(docs, "contract.txt");
		docs.onOptionsItemSelected(new RoboMenuItem(R.id.select_file));
		Screens.waitFor(docs::isFinishing);
		FilesUi.back(root, docs);
		assertTrue(root.isFinishing());
		FilesUi.back(main, root);
		assertTrue(main.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
		File picked = new File(shadowOf(main).getResultIntent().getData().getPath());
		assertEquals("signed", new String(Files.readAllBytes(picked.toPath()), StandardCharsets.UTF_8));
	}
}
