/*
 * Each test starts a fresh Screens and writes files straight into the account folder on the server
 * side, then reads them back through the app's ContentResolver. The single test moves from logged
 * out to logged in, walks root, folder and file documents, reads bytes, and deletes a file to see
 * both lookups fail.
 */
package ta.smestorageg.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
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

/**
 * The documents provider as the system's document picker uses it: roots, the cloud folders and
 * files as documents, and a document's bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class DocsProviderTest {

	/**
	 * Authority every roots, children and document Uri here is built with.
	 */
	static final String AUTHORITY = "ta.smestorageg.lib.documents";

	Screens mScreens;
	ContentResolver mResolver;

	@Before
	public void setUp() throws Exception {
		mScreens = new Screens("demo", "demo123");
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDown() {
		mScreens.stop();
	}

	/** The rows of a query made as the picker makes it (with query arguments): id -> "name|mime|size". */
	Map<String, String> documents(Uri uri) {
		// Insertion order keeps cursor order when iterating; equals ignores order when two results
		// are compared.
		Map<String, String> rows = new LinkedHashMap<String, String>();
		try (Cursor c = mResolver.query(uri, null, (Bundle) null, null)) {
			while (c.moveToNext()) {
				rows.put(c.getString(c.getColumnIndex(Document.COLUMN_DOCUMENT_ID)),
						c.getString(c.getColumnIndex(Document.COLUMN_DISPLAY_NAME)) + "|"
								+ c.getString(c.getColumnIndex(Document.COLUMN_MIME_TYPE)) + "|"
								+ c.getString(c.getColumnIndex(Document.COLUMN_SIZE)));
			}
		}
		return rows;
	}

	@Test
	public void pickerBrowsesCloudFoldersAndOpensFiles() throws Exception {
		File cloud = mScreens.mServer.getAccountFolder("demo");
		new File(cloud, "Reports").mkdirs();
		// Seven and eight bytes, the sizes the listings must report below.
		Files.write(new File(cloud, "Reports/q1.pdf").toPath(), "%PDF q1".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(cloud, "todo.txt").toPath(), "buy milk".getBytes(StandardCharsets.UTF_8));

		// Logged out: no root to show.
		try (Cursor roots = mResolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null)) {
			assertEquals(0, roots.getCount());
		}
		mScreens.logIn();
		String rootDoc;
		try (Cursor roots = mResolver.query(DocumentsContract.buildRootsUri(AUTHORITY), null, (Bundle) null, null)) {
			assertEquals(1, roots.getCount());
			roots.moveToFirst();
			// The title is the app name and the summary the logged-in login.
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), roots.getString(roots.getColumnIndex(Root.COLUMN_TITLE)));
			assertEquals("demo", roots.getString(roots.getColumnIndex(Root.COLUMN_SUMMARY)));
			// The root's id is opaque and only used to build the children Uri.
			rootDoc = roots.getString(roots.getColumnIndex(Root.COLUMN_DOCUMENT_ID));
		}

		Map<String, String> top = documents(DocumentsContract.buildChildDocumentsUri(AUTHORITY, rootDoc));
		// Ids are opaque, so the two entries are told apart by display name.
		assertEquals(2, top.size());
		String folder = null, todo = null;
		for (Map.Entry<String, String> e : top.entrySet()) {
			if (e.getValue().startsWith("Reports|")) {
				folder = e.getKey();
				// A folder has the directory MIME type and no size, printed as null.
				assertEquals("Reports|" + Document.MIME_TYPE_DIR + "|null", e.getValue());
			} else {
				todo = e.getKey();
				assertEquals("todo.txt|text/plain|8", e.getValue());
			}
		}
		Map<String, String> inner = documents(DocumentsContract.buildChildDocumentsUri(AUTHORITY, folder));
		// Reports holds one file, so the first key is q1.pdf's.
		String pdf = inner.keySet().iterator().next();
		assertEquals("q1.pdf|application/pdf|7", inner.get(pdf));
		// The single-document query returns that same one row, so listing and lookup describe a
		// document alike.
		assertEquals(inner, documents(DocumentsContract.buildDocumentUri(AUTHORITY, pdf)));

		try (InputStream in = mResolver.openInputStream(DocumentsContract.buildDocumentUri(AUTHORITY, todo))) {
			assertEquals("buy milk", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		// A document that is gone is not found, neither its row nor its bytes.
		new File(cloud, "todo.txt").delete();
		try {
			// These checks pass only if the provider looks the file up again instead of answering
			// from the earlier listing.
			mResolver.openInputStream(DocumentsContract.buildDocumentUri(AUTHORITY, todo));
			fail("opened a deleted document");
		} catch (FileNotFoundException expected) {
		}
		// A missing document gives a null cursor, not an empty one.
		assertNull(mResolver.query(DocumentsContract.buildDocumentUri(AUTHORITY, todo), null, (Bundle) null, null));
	}
}
