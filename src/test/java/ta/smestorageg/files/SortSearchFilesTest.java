/*
 * Tests the explorer's sort form and search form, each opened through an options item, filled, and
 * submitted. sortBy hands the sort form's result back to the explorer, which is expected to relist
 * with folders always first. found follows from the search form to FoundFilesForm and waits for
 * its listing. Search options are chosen by spinner position; the last test sets the account's
 * solr option and uses positions 6 and 7 for content searches.
 */
package ta.smestorageg.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.FoundFilesForm;
import ta.smestorageg.forms.SearchFilesExForm;
import ta.smestorageg.forms.SortRemoteFilesForm;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;

@RunWith(RobolectricTestRunner.class)
public class SortSearchFilesTest {

	FilesUi mUi;

	@Before
	public void setUp() throws Exception {
		mUi = new FilesUi();
	}

	@After
	public void tearDown() {
		mUi.mScreens.stop();
	}

	void sortBy(CloudsFileExplorer explorer, int radio) {
		// menu_filter opens SortRemoteFilesForm, which follow returns.
		explorer.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_filter));
		SortRemoteFilesForm form = (SortRemoteFilesForm) mUi.mScreens.follow(explorer);
		((RadioGroup) form.findViewById(R.id.sortType)).check(radio);
		// Saving must finish the form before back passes its result to the explorer.
		form.findViewById(R.id.saveBtn).performClick();
		assertTrue(form.isFinishing());
		FilesUi.back(explorer, form);
	}

	@Test
	public void sortsByNameDateSizeAndTypeFoldersFirst() throws Exception {
		// Sizes are 30, 10 and 20 bytes for b, A and c, and modified times rise from b to c to A,
		// so each sort gives a distinct order.
		mUi.put("b.txt", "thirty bytes of text, not more").setLastModified(1_600_000_000_000L);
		mUi.put("A.txt", "ten bytes!").setLastModified(1_700_000_000_000L);
		mUi.put("c.png", "twenty bytes of data").setLastModified(1_650_000_000_000L);
		// Zeta is a folder, and it stays first under every order despite its name.
		mUi.put("Zeta", null);
		CloudsFileExplorer explorer = mUi.openCloudFiles();
		// By name, A.txt comes before b.txt, so case is ignored.
		assertEquals(Arrays.asList("Zeta", "A.txt", "b.txt", "c.png"), FilesUi.rows(explorer));
		sortBy(explorer, R.id.sortByDate);
		// By date, oldest first: b.txt, then c.png, then A.txt.
		assertEquals(Arrays.asList("Zeta", "b.txt", "c.png", "A.txt"), FilesUi.rows(explorer));
		sortBy(explorer, R.id.sortBySize);
		// By size, smallest first: 10, 20 and 30 bytes.
		assertEquals(Arrays.asList("Zeta", "A.txt", "c.png", "b.txt"), FilesUi.rows(explorer));
		sortBy(explorer, R.id.sortByType);
		// By type, the two txt files come before the png, by name within a type.
		assertEquals(Arrays.asList("Zeta", "A.txt", "b.txt", "c.png"), FilesUi.rows(explorer));
		// A tap after sorting opens the file shown in that row.
		sortBy(explorer, R.id.sortBySize);
		FilesUi.tap(explorer, "c.png");
		assertTrue(FilesUi.menuItems().contains(FilesUi.s(R.string.Download)));
		// The order is kept for the app's lifetime (a static): back to by name, as a new start has it.
		sortBy(explorer, R.id.sortByName);
		assertEquals(Arrays.asList("Zeta", "A.txt", "b.txt", "c.png"), FilesUi.rows(explorer));
	}

	List<String> search(CloudsFileExplorer explorer, String text, int option) {
		return FilesUi.rows(found(explorer, text, option));
	}

	FoundFilesForm found(CloudsFileExplorer explorer, String text, int option) {
		// search_menu_option opens SearchFilesExForm; the text and spinner position are set there
		// before searching.
		explorer.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.search_menu_option));
		SearchFilesExForm form = (SearchFilesExForm) mUi.mScreens.follow(explorer);
		((EditText) form.findViewById(R.id.searchFld)).setText(text);
		((Spinner) form.findViewById(R.id.typeOptions)).setSelection(option);
		form.findViewById(R.id.searchBtn).performClick();
		return FilesUi.loaded((FoundFilesForm) mUi.mScreens.follow(form));
	}

	@Test
	public void eachSearchOptionFindsItsFilesAndEmptyTextIsRefused() throws Exception {
		mUi.put("Reports/annual report 2024.pdf", "x");
		mUi.put("Reports/report draft.txt", "x");
		mUi.put("notes/draft plan.txt", "x");
		mUi.put("photo.png", "x");
		CloudsFileExplorer explorer = mUi.openCloudFiles();
		// Expected per option: 0 finds the whole phrase, 1 matches regardless of case including
		// folders, and 2 finds report draft.txt but not draft plan.txt. 3 needs both words, 4
		// takes any of them, and 5 matches the extension.
		assertEquals(Arrays.asList("annual report 2024.pdf"), search(explorer, "report 2024", 0));
		assertEquals(Arrays.asList("Reports", "report draft.txt"), search(explorer, "Report", 1));
		assertEquals(Arrays.asList("report draft.txt"), search(explorer, "draft", 2));
		assertEquals(Arrays.asList("report draft.txt"), search(explorer, "draft report", 3));
		assertEquals(Arrays.asList("annual report 2024.pdf", "draft plan.txt"), search(explorer, "plan 2024", 4));
		assertEquals(Arrays.asList("photo.png"), search(explorer, "png", 5));

		explorer.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.search_menu_option));
		SearchFilesExForm form = (SearchFilesExForm) mUi.mScreens.follow(explorer);
		form.findViewById(R.id.searchBtn).performClick();
		// Empty text shows an error dialog, and no results activity is started.
		assertTrue(FilesUi.message(FilesUi.dialog()).startsWith(FilesUi.s(R.string.Pleaseprovidevalidinput)));
		assertEquals(null, shadowOf(form).getNextStartedActivity());
		FilesUi.dialog().dismiss();
		// The explorer is finished so the next one is reached again from MainActivity's list.
		explorer.finish();

		// Offline, the listing fails before the server's options are known; the search still opens.
		mUi.mScreens.stop();
		// With the server stopped, the listing request fails and shows an error dialog.
		FilesUi.tap(mUi.mMain, FilesUi.s(R.string.cloud_files));
		explorer = (CloudsFileExplorer) mUi.mScreens.follow(mUi.mMain);
		assertTrue(FilesUi.message(FilesUi.dialog()).startsWith(FilesUi.s(R.string.error_title)));
		explorer.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.search_menu_option));
		assertTrue(mUi.mScreens.follow(explorer) instanceof SearchFilesExForm);
	}

	@Test
	public void withSolrNameAndContentSearchesShowTheMatchedText() throws Exception {
		mUi.put("minutes.txt", "the budget was approved on monday");
		mUi.put("budget.txt", "numbers");
		mUi.put("other.txt", "nothing here");
		// The server's solr option for the account makes the content search positions usable.
		mUi.mScreens.mServer.account("demo").mOptions.put("solr", "y");
		CloudsFileExplorer explorer = mUi.openCloudFiles();
		// budget.txt matches by name and minutes.txt by content.
		FoundFilesForm found = found(explorer, "budget", 6);
		assertEquals(Arrays.asList("budget.txt", "minutes.txt"), FilesUi.rows(found));
		ListItem hit = (ListItem) ((ListView) found.findViewById(R.id.listView)).getAdapter().getItem(1);
		assertTrue(hit.mDetailsIsHTML);
		// A content hit's details are HTML, with the matched word wrapped in italic, bold and red
		// font tags.
		assertEquals("the <i><b><font color=\"red\">budget</font></b></i> was approved on monday", hit.mDetails);
		// approved appears only inside minutes.txt, so position 7 finds just that file.
		assertEquals(Arrays.asList("minutes.txt"), search(explorer, "approved", 7));
	}
}
