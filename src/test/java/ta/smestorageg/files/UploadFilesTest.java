/*
 * Tests uploads into a cloud folder from each source: the app's file picker, the system and
 * picture pickers, another app's SEND, and a web address. It also covers refusal in a read-only
 * folder and a picture with no provider row. Each upload ends in a two-field password dialog;
 * empty passwords mean no encryption, and mismatched ones reopen the dialog. Results are checked
 * in the server's account folder through cloudText and in the listing. The encrypted test also
 * follows the notifications back into the app, and it downloads the file with a wrong and then the
 * right password.
 */
package ta.smestorageg.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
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
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.FilePickerForm;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.UiUtils;

@RunWith(RobolectricTestRunner.class)
public class UploadFilesTest {

	FilesUi mUi;

	@Before
	public void setUp() throws Exception {
		mUi = new FilesUi();
	}

	@After
	public void tearDown() {
		mUi.mScreens.stop();
	}

	/**
	 * Local files go to the app's base folder, which is also where downloads land.
	 */
	File local(String name, String text) throws Exception {
		File f = new File(new SettingsStore(RuntimeEnvironment.getApplication()).getBaseFolder(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/**
	 * Docs is created on the server first, so the root listing has it as a row to tap.
	 */
	CloudsFileExplorer openDocs() throws Exception {
		mUi.put("Docs", null);
		CloudsFileExplorer root = mUi.openCloudFiles();
		FilesUi.tap(root, "Docs");
		return FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(root));
	}

	void password(String first, String second) {
		AlertDialog d = FilesUi.dialog();
		// Both password fields are filled, then OK is pressed; empty strings upload without
		// encryption.
		FilesUi.ok(d, R.id.passFld, first, R.id.passFld2, second);
	}

	String cloudText(String path) throws Exception {
		// Polls the server folder until the uploaded file appears.
		Screens.waitFor(() -> mUi.cloud(path).exists());
		return new String(Files.readAllBytes(mUi.cloud(path).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void fileFromFilePickerUploadsEncryptedAfterTheRepeatedPasswordMatchesAndDownloadsOnlyWithIt() throws Exception {
		local("report.txt", "quarterly numbers");
		CloudsFileExplorer docs = openDocs();
		docs.onOptionsItemSelected(new RoboMenuItem(R.id.upload_file));
		FilePickerForm picker = (FilePickerForm) mUi.mScreens.follow(docs);
		ListView list = (ListView) picker.findViewById(R.id.listView);
		// Clicks the row named report.txt, after which the picker has finished and its result is
		// handed back.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("report.txt".equals(((ListItem) list.getAdapter().getItem(i)).mTxt.toString())) {
				shadowOf(list).performItemClick(i);
			}
		}
		assertTrue(picker.isFinishing());
		FilesUi.back(docs, picker);

		// Kept so the wait below can tell when a new dialog has replaced it.
		AlertDialog first = FilesUi.dialog();
		password("secret", "other");
		// Mismatched passwords bring up a new dialog with RepeatedpasswordErr as passFld's error.
		Screens.waitFor(() -> FilesUi.dialog() != first);
		assertEquals(FilesUi.s(R.string.RepeatedpasswordErr),
				String.valueOf(((EditText) FilesUi.dialog().findViewById(R.id.passFld)).getError()));
		password("secret", "secret");

		assertEquals("quarterly numbers", cloudText("Docs/report.txt"));
		FilesUi.waitForRow(docs, "report.txt");
		ListView rows = (ListView) docs.findViewById(R.id.listView);
		// The uploaded row is expected to show the encrypted-file icon.
		assertEquals(R.drawable.ic_list_file_encrypted, ((ListItem) rows.getAdapter().getItem(FilesUi.row(docs, "report.txt"))).mIconID);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The finished upload posts a notification with the file name as title and "Upload
		// finished" as text.
		Screens.waitFor(() -> shadowOf(nm).getNotification(UiUtils.NET_SERVICE_POPUP_ID) != null);
		Notification done = shadowOf(nm).getNotification(UiUtils.NET_SERVICE_POPUP_ID);
		assertEquals("report.txt", String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals(FilesUi.s(R.string.Upload) + " " + FilesUi.s(R.string.finished),
				String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// Its tap opens, through MainActivity, the folder the file went into.
		MainActivity main = mUi.mScreens.launch(MainActivity.class, shadowOf(done.contentIntent).getSavedIntent());
		CloudsFileExplorer opened = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(main));
		assertEquals(Arrays.asList("report.txt"), FilesUi.rows(opened));

		// Its download asks for the password: a wrong one fails, and the queue's list shows why.
		File copy = new File(new SettingsStore(RuntimeEnvironment.getApplication()).getBaseFolder(), "report.txt");
		// local() wrote report.txt to this same path, so it is deleted for the length wait to see
		// only the downloaded copy.
		copy.delete();
		download(opened, "guess");
		// The failed download leaves a NET_SERVICE_NOTIF_ID notification, and its intent opens the
		// task queue through MainActivity.
		Screens.waitFor(() -> shadowOf(nm).getNotification(UiUtils.NET_SERVICE_NOTIF_ID) != null);
		Activity queue = mUi.mScreens.follow(mUi.mScreens.launch(MainActivity.class,
				shadowOf(shadowOf(nm).getNotification(UiUtils.NET_SERVICE_NOTIF_ID).contentIntent).getSavedIntent()));
		ListView tasks = (ListView) queue.findViewById(R.id.listView);
		Screens.waitFor(() -> tasks.getChildCount() == 1
				&& ((TextView) tasks.getChildAt(0).findViewById(R.id.prgInfo)).getText().toString().endsWith("Wrong encryption password"));
		// Removed from the queue, it is downloaded again with the right password.
		tasks.performItemClick(tasks.getChildAt(0), 0, 0);
		Screens.idle();
		FilesUi.pick(FilesUi.s(R.string.Remove));
		download(opened, "secret");
		// The download is done once the file holds all 17 bytes of "quarterly numbers".
		Screens.waitFor(() -> copy.length() == "quarterly numbers".length());
		assertEquals("quarterly numbers", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
	}

	void download(CloudsFileExplorer explorer, String password) {
		// Tapping the file row opens its menu; Download then asks for the password in a single
		// field.
		FilesUi.tap(explorer, "report.txt");
		FilesUi.pick(FilesUi.s(R.string.Download));
		AlertDialog d = FilesUi.dialog();
		FilesUi.ok(d, R.id.passFld, password);
	}

	@Test
	public void systemPickerAndPicturePickerUploadWithoutPassword() throws Exception {
		File pic = local("cat.png", "png bytes");
		CloudsFileExplorer docs = openDocs();

		FilesUi.menu(docs);
		FilesUi.pick(FilesUi.s(R.string.UploadFile));
		// UploadFile starts GET_CONTENT for a result, and the picked Uri is delivered by hand.
		Intent picker = shadowOf(docs).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		shadowOf(docs).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(FilesUi.offered("letter.txt", "dear all")));
		password("", "");
		assertEquals("dear all", cloudText("Docs/letter.txt"));

		// A provider that hands its document over in parts, as through a pipe, gives its whole size.
		Uri parts = FilesUi.offered("minutes.txt", "first part, second part");
		// Registered for the same Uri as two joined streams of 12 and 11 bytes, matching the
		// 23-byte SIZE offered.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(parts, new SequenceInputStream(
				new ByteArrayInputStream("first part, ".getBytes(StandardCharsets.UTF_8)),
				new ByteArrayInputStream("second part".getBytes(StandardCharsets.UTF_8))));
		FilesUi.menu(docs);
		FilesUi.pick(FilesUi.s(R.string.UploadFile));
		Intent again = shadowOf(docs).getNextStartedActivityForResult().intent;
		shadowOf(docs).receiveResult(again, Activity.RESULT_OK, new Intent().setData(parts));
		password("", "");
		assertEquals("first part, second part", cloudText("Docs/minutes.txt"));

		FilesUi.menu(docs);
		FilesUi.pick(FilesUi.s(R.string.UploadPic));
		Intent pictures = shadowOf(docs).getNextStartedActivityForResult().intent;
		// UploadPic starts ACTION_PICK rather than GET_CONTENT.
		assertEquals(Intent.ACTION_PICK, pictures.getAction());
		Uri media = Uri.parse("content://com.example.gallery/images/7");
		// The gallery row gives only the DATA path of the local cat.png, which is read from there.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(media, new FilesUi.Row(MediaStore.MediaColumns.DATA, pic.getPath()));
		shadowOf(docs).receiveResult(pictures, Activity.RESULT_OK, new Intent().setData(media));
		password("", "");
		assertEquals("png bytes", cloudText("Docs/cat.png"));
		FilesUi.waitForRow(docs, "cat.png");
		// The earlier letter.txt upload is still listed next to the new picture.
		assertTrue(FilesUi.rows(docs).contains("letter.txt"));
	}

	@Test
	public void anotherAppsSendUploadsHereAndFinishes() throws Exception {
		mUi.put("Docs", null);
		mUi.logIn();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_STREAM, FilesUi.offered("shared.txt", "from another app"));
		MainActivity main = mUi.mScreens.launch(MainActivity.class, send);
		CloudsFileExplorer root = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(main));
		FilesUi.tap(root, "Docs");
		CloudsFileExplorer docs = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(root));
		// upload_here sends the shared file into the open folder, and docs then finishes with
		// RESULT_OK.
		docs.onOptionsItemSelected(new RoboMenuItem(R.id.upload_here));
		password("", "");
		assertTrue(docs.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(docs).getResultCode());
		assertEquals("from another app", cloudText("Docs/shared.txt"));
	}

	@Test
	public void uploadFromUrlFetchesIntoTheFolderAndReportsABadAddress() throws Exception {
		// Port 0 picks a free port, read back through getAddress for the URLs.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/pub/page.html", ex -> {
			byte[] b = "<p>web page</p>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		web.start();
		try {
			CloudsFileExplorer docs = openDocs();
			FilesUi.menu(docs);
			FilesUi.pick(FilesUi.s(R.string.UploadfromURL));
			AlertDialog d = FilesUi.dialog();
			FilesUi.ok(d, R.id.new_name, "http://127.0.0.1:" + web.getAddress().getPort() + "/pub/page.html");
			// The uploaded file takes the last segment of the URL as its name.
			assertEquals("<p>web page</p>", cloudText("Docs/page.html"));
			FilesUi.waitForRow(docs, "page.html");

			FilesUi.menu(docs);
			FilesUi.pick(FilesUi.s(R.string.UploadfromURL));
			AlertDialog bad = FilesUi.dialog();
			// No context matches /missing.html, so HttpServer answers 404.
			FilesUi.ok(bad, R.id.new_name, "http://127.0.0.1:" + web.getAddress().getPort() + "/missing.html");
			Screens.waitFor(() -> FilesUi.dialog() != bad);
			assertTrue(FilesUi.message(FilesUi.dialog()), FilesUi.message(FilesUi.dialog()).contains("404"));
		} finally {
			// Stopped in finally, so the server shuts down even when an assertion fails.
			web.stop(0);
		}
	}

	@Test
	public void readOnlyFolderRefusesUpload() throws Exception {
		mUi.put("Shared", null);
		CloudsFileExplorer root = mUi.openCloudFiles();
		// fi_access 1 is set on the Shared folder's server attributes, then Refresh relists so the
		// explorer sees it.
		mUi.mScreens.mServer.account("demo").attrs(FilesUi.info(root, "Shared").getID()).put("fi_access", "1");
		FilesUi.menu(root);
		FilesUi.pick(FilesUi.s(R.string.Refresh));
		FilesUi.loaded(root);
		FilesUi.tap(root, "Shared");
		CloudsFileExplorer shared = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(root));
		shared.onOptionsItemSelected(new RoboMenuItem(R.id.upload_file));
		// The upload is refused with a toast, and no picker activity is started.
		assertEquals(FilesUi.s(R.string.CloudErr1), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(shared).getNextStartedActivity());
	}

	@Test
	public void pictureThePickerGivesNoRowForIsSkipped() throws Exception {
		CloudsFileExplorer docs = openDocs();
		FilesUi.menu(docs);
		FilesUi.pick(FilesUi.s(R.string.UploadPic));
		Intent pictures = shadowOf(docs).getNextStartedActivityForResult().intent;
		// The gallery hands back a picture its provider does not answer for.
		shadowOf(docs).receiveResult(pictures, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.gallery/images/8")));
		Screens.idle();
		// Nothing was uploaded: both the server folder and the listing stay empty.
		assertEquals(Arrays.asList(), Arrays.asList(mUi.cloud("Docs").list()));
		assertEquals(Arrays.asList(), FilesUi.rows(docs));
	}
}
