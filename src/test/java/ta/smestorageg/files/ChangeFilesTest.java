/*
 * Tests that change the cloud through the explorer's menus and dialogs: new folders, text files
 * and link files, rename, delete, multi-select delete, and the details views. Each test seeds the
 * fake server with FilesUi.put and drives the UI. It then checks both the shown rows and the
 * server's files via mUi.cloud, with deleted items looked up under the trash folder beside the
 * cloud root. The work runs in the background, so tests wait with Screens.waitFor or
 * FilesUi.waitForRow before asserting. Refusals are read from the error dialog that replaces the
 * one just confirmed.
 */
package ta.smestorageg.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ta.smestorageg.Screens;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.FileInfoForm;
import ta.smestorageg.forms.NewCloudFileForm;
import ta.smestorageg.forms.RemoteNotesEditor;
import ta.smestorageg.lib.R;
import ta.smestorageg.xml.dataobjects.FileProp;

@RunWith(RobolectricTestRunner.class)
public class ChangeFilesTest {

	FilesUi mUi;

	@Before
	public void setUp() throws Exception {
		mUi = new FilesUi();
	}

	@After
	public void tearDown() {
		mUi.mScreens.stop();
	}

	/** The error dialog the explorer shows after the given dialog. */
	static String errorAfter(AlertDialog before) {
		// Compares by reference, so the wait ends only once a different dialog object is showing.
		Screens.waitFor(() -> FilesUi.dialog() != before);
		return FilesUi.message(FilesUi.dialog());
	}

	/**
	 * Reads the server-side copy of a file as UTF-8.
	 */
	String text(String path) throws Exception {
		return new String(Files.readAllBytes(mUi.cloud(path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void newFolderIsCreatedAndAnEmptyNameIsRefused() throws Exception {
		CloudsFileExplorer root = mUi.openCloudFiles();
		FilesUi.menu(root);
		FilesUi.pick(FilesUi.s(R.string.new_folder));
		AlertDialog d = FilesUi.dialog();
		// ok fills each field id with the value after it, then confirms.
		FilesUi.ok(d, R.id.nameFld, "Projects", R.id.descrFld, "work");
		FilesUi.waitForRow(root, "Projects");
		assertTrue(mUi.cloud("Projects").isDirectory());

		FilesUi.menu(root);
		FilesUi.pick(FilesUi.s(R.string.new_folder));
		AlertDialog empty = FilesUi.dialog();
		// Confirming with no fields filled sends an empty name, which must produce a "Name is
		// empty" error.
		FilesUi.ok(empty);
		assertTrue(errorAfter(empty).contains("Name is empty"));
	}

	NewCloudFileForm newFile(CloudsFileExplorer folder) {
		FilesUi.menu(folder);
		FilesUi.pick(FilesUi.s(R.string.new_file));
		return (NewCloudFileForm) mUi.mScreens.follow(folder);
	}

	@Test
	public void newTextFileOpensTheEditorWhoseSaveUploadsTheText() throws Exception {
		mUi.put("Docs", null);
		CloudsFileExplorer root = mUi.openCloudFiles();
		FilesUi.tap(root, "Docs");
		CloudsFileExplorer docs = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(root));

		NewCloudFileForm form = newFile(docs);
		// An empty name is stopped on the form itself: the field gets an error and no editor
		// opens.
		form.findViewById(R.id.createBtn).performClick();
		assertTrue(String.valueOf(((EditText) form.findViewById(R.id.nameFld)).getError()).startsWith(FilesUi.s(R.string.Pleaseprovidevalidinput)));
		((EditText) form.findViewById(R.id.nameFld)).setText("todo");
		form.findViewById(R.id.createBtn).performClick();
		RemoteNotesEditor editor = (RemoteNotesEditor) mUi.mScreens.follow(form);
		// The file already exists on the server, with ".txt" appended, before anything is saved.
		assertTrue(mUi.cloud("Docs/todo.txt").isFile());
		((EditText) editor.findViewById(R.id.note)).setText("buy milk");
		FilesUi.menu(editor);
		FilesUi.pick(FilesUi.s(R.string.Save));
		// Saving uploads the text and then finishes the editor, so once it finishes the server
		// copy can be read.
		Screens.waitFor(editor::isFinishing);
		assertEquals("buy milk", text("Docs/todo.txt"));
		// Backs out of the editor and then the form, so the folder list is reloaded and shows the
		// new file.
		FilesUi.back(form, editor);
		assertTrue(form.isFinishing());
		FilesUi.back(docs, form);
		FilesUi.waitForRow(docs, "todo.txt");

		// The server refuses a new file in a read-only folder.
		mUi.mScreens.mServer.account("demo").attrs(FilesUi.info(root, "Docs").getID()).put("fi_access", "1");
		NewCloudFileForm refused = newFile(docs);
		((EditText) refused.findViewById(R.id.nameFld)).setText("more");
		refused.findViewById(R.id.createBtn).performClick();
		assertTrue(FilesUi.message(FilesUi.dialog()).contains("read-only"));
		// The refusal leaves no file behind on the server.
		assertFalse(mUi.cloud("Docs/more.txt").exists());
	}

	@Test
	public void newLinkFileIsViewedAsTheAddressItHolds() throws Exception {
		mUi.put("Links", null);
		CloudsFileExplorer root = mUi.openCloudFiles();
		FilesUi.tap(root, "Links");
		CloudsFileExplorer links = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(root));
		NewCloudFileForm form = newFile(links);
		((RadioGroup) form.findViewById(R.id.fileTypeRG)).check(R.id.htmlRB);
		((EditText) form.findViewById(R.id.nameFld)).setText("site");
		((EditText) form.findViewById(R.id.textFld)).setText("http://example.org/start?a=1&b=2");
		form.findViewById(R.id.createBtn).performClick();
		Screens.waitFor(form::isFinishing);
		FilesUi.back(links, form);
		FilesUi.waitForRow(links, "site.htm");

		FilesUi.tap(links, "site.htm");
		FilesUi.pick(FilesUi.s(R.string.View));
		// peekNextStartedActivity does not consume the intent, so the wait can retry until the
		// VIEW intent arrives. getNextStartedActivity then takes it.
		Screens.waitFor(() -> {
			Intent next = shadowOf(links).peekNextStartedActivity();
			return next != null && Intent.ACTION_VIEW.equals(next.getAction());
		});
		assertEquals("http://example.org/start?a=1&b=2", shadowOf(links).getNextStartedActivity().getDataString());
	}

	@Test
	public void renameAndDeleteAFileAndAFolderToTheTrash() throws Exception {
		mUi.put("Old/inner.txt", "inner");
		mUi.put("draft.txt", "draft");
		mUi.put("taken.txt", "taken");
		CloudsFileExplorer root = mUi.openCloudFiles();

		FilesUi.longTap(root, "draft.txt");
		FilesUi.pick(FilesUi.s(R.string.menu_rename));
		AlertDialog d = FilesUi.dialog();
		FilesUi.ok(d, R.id.new_name, "final.txt");
		FilesUi.waitForRow(root, "final.txt");
		// The renamed file keeps its content.
		assertEquals("draft", text("final.txt"));

		FilesUi.longTap(root, "final.txt");
		FilesUi.pick(FilesUi.s(R.string.menu_rename));
		AlertDialog clash = FilesUi.dialog();
		// Renaming onto an existing name is refused by the server, and the error names the clash.
		FilesUi.ok(clash, R.id.new_name, "taken.txt");
		assertTrue(errorAfter(clash).contains("already exists"));

		FilesUi.longTap(root, "Old");
		FilesUi.pick(FilesUi.s(R.string.menu_rename));
		AlertDialog folder = FilesUi.dialog();
		FilesUi.ok(folder, R.id.new_name, "New");
		FilesUi.waitForRow(root, "New");
		// Renaming a folder keeps its contents under the new path.
		assertEquals("inner", text("New/inner.txt"));

		FilesUi.longTap(root, "final.txt");
		FilesUi.pick(FilesUi.s(R.string.menu_delete));
		FilesUi.ok(FilesUi.dialog());
		// The next delete starts once this one's wait dialog is gone and the list is reloaded.
		Screens.waitFor(() -> !FilesUi.rows(root).contains("final.txt"));
		FilesUi.longTap(root, "New");
		FilesUi.pick(FilesUi.s(R.string.menu_delete));
		FilesUi.ok(FilesUi.dialog());
		Screens.waitFor(() -> FilesUi.rows(root).equals(Arrays.asList("taken.txt")));
		assertFalse(mUi.cloud("New").exists());
		// Both the file and the folder are moved to the trash: final.txt plus New make 2 entries.
		assertEquals(2, trash().size());
	}

	/**
	 * Collects the names inside every subfolder of the trash folder beside the cloud root. It
	 * returns an empty list when no trash folder exists yet, because listFiles then gives null.
	 */
	List<String> trash() {
		List<String> names = new ArrayList<String>();
		File[] ids = new File(mUi.cloud("").getParentFile(), "trash").listFiles();
		for (File id : ids == null ? new File[0] : ids) {
			names.addAll(Arrays.asList(id.list()));
		}
		return names;
	}

	@Test
	public void selectedItemsAreDeletedTogether() throws Exception {
		mUi.put("a.txt", "a");
		mUi.put("b.txt", "b");
		mUi.put("c.txt", "c");
		mUi.put("Dir", null);
		CloudsFileExplorer root = mUi.openCloudFiles();
		FilesUi.menu(root);
		// Delete-all is offered only in select mode.
		assertFalse(FilesUi.menuItems().contains(FilesUi.s(R.string.delete_all)));

		FilesUi.longTap(root, "a.txt");
		// Select only enters select mode, and each tap then toggles an item. a.txt and Dir are
		// tapped once, so they are selected. c.txt is tapped twice, so it ends unselected, which
		// gives the 2 items checked below.
		FilesUi.pick(FilesUi.s(R.string.Select));
		FilesUi.tap(root, "a.txt");
		FilesUi.tap(root, "Dir");
		FilesUi.tap(root, "c.txt");
		FilesUi.tap(root, "c.txt");
		// A tap in select mode opens nothing.
		assertEquals(null, shadowOf(root).getNextStartedActivity());
		FilesUi.menu(root);
		FilesUi.pick(FilesUi.s(R.string.delete_all));
		AlertDialog confirm = FilesUi.dialog();
		// The confirmation ends with the count of selected items.
		assertTrue(FilesUi.message(confirm).endsWith("2 " + FilesUi.s(R.string.items)));
		FilesUi.ok(confirm);
		Screens.waitFor(() -> FilesUi.rows(root).equals(Arrays.asList("b.txt", "c.txt")));
		// Sorted in natural order, so the uppercase "Dir" comes before "a.txt".
		assertEquals(Arrays.asList("Dir", "a.txt"), trashSorted());

		// The home arrow leaves the select mode: a tap opens the file's menu again.
		root.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertFalse(root.isFinishing());
		FilesUi.tap(root, "b.txt");
		assertTrue(FilesUi.menuItems().contains(FilesUi.s(R.string.Download)));
		FilesUi.menu(root);
		assertFalse(FilesUi.menuItems().contains(FilesUi.s(R.string.delete_all)));
	}

	List<String> trashSorted() {
		List<String> t = trash();
		// A null comparator sorts by the strings' natural order.
		t.sort(null);
		return t;
	}

	@Test
	public void detailsDialogAndFullInfoForm() throws Exception {
		// "twelve bytes" is 12 bytes in UTF-8, which gives the size of 12 checked below.
		mUi.put("Docs/spec.txt", "twelve bytes");
		CloudsFileExplorer root = mUi.openCloudFiles();
		FilesUi.tap(root, "Docs");
		CloudsFileExplorer docs = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(root));
		FilesUi.tap(docs, "spec.txt");
		FilesUi.pick(FilesUi.s(R.string.Details));
		String details = FilesUi.message(FilesUi.dialog());
		// The quick details dialog shows the name, the parent folder and the size.
		assertTrue(details, details.contains("spec.txt") && details.contains("Docs") && details.contains("12"));

		FilesUi.longTap(docs, "spec.txt");
		FilesUi.pick(FilesUi.s(R.string.FileDetails));
		FileInfoForm info = (FileInfoForm) mUi.mScreens.follow(docs);
		ListView list = (ListView) info.findViewById(R.id.listView);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter's items are FileProp name/value pairs. The path is given from the cloud
			// root and starts with '/'.
			FileProp p = (FileProp) list.getAdapter().getItem(i);
			shown.add(p.mName + "=" + p.mValue);
		}
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Name=spec.txt", "Size=12", "Path=/Docs/spec.txt")));
	}
}
