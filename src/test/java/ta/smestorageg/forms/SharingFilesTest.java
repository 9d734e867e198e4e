package ta.smestorageg.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ta.smestorageg.forms.SharingUi.*;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ta.smestorageg.Screens;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SettingsStore;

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
		waitRows(mUi.follow(fav), "in.txt");
		tap(fav, "a.txt");
		pick(R.string.Download);
		File local = new File(new SettingsStore(RuntimeEnvironment.getApplication()).getBaseFolder(), "a.txt");
		Screens.waitFor(local::exists);
		assertEquals("aaa", Files.readString(local.toPath()));
		tap(fav, "a.txt");
		pick(R.string.RemoveFavorite);
		waitRows(loaded(mUi.follow(fav)), "Docs");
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
		assertTrue(items().contains(s(R.string.MakePublic)));
	}
}
