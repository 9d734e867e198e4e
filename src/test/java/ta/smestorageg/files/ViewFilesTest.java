/*
 * Drives the cloud file explorer through three ways of viewing a file. The first downloads a file
 * into the settings' base folder and opens it with an ACTION_VIEW intent, which MainActivity hands
 * to NotesEditor for text. The second shows image thumbnails and a full-width preview. The third
 * opens the server's web pages for cloud view and PDF annotations. Each test seeds files through
 * mUi, opens the explorer, taps rows and picks menu entries, then checks the files on disk, the
 * started intents or the views. mUi and mBase are built fresh before every test, and mUi.mScreens
 * is stopped after it.
 */
package ta.smestorageg.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.ThumbNailPreview;
import ta.smestorageg.lib.R;
import ta.smestorageg.notes.NotesEditor;
import ta.smestorageg.utils.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class ViewFilesTest {

	/**
	 * Per-test helper that seeds cloud files (put, cloud) and drives the explorer's taps, picks
	 * and dialogs.
	 */
	FilesUi mUi;
	/**
	 * Local folder that downloads must land in, read from a SettingsStore for the test
	 * application.
	 */
	File mBase;

	@Before
	public void setUp() throws Exception {
		mUi = new FilesUi();
		mBase = new SettingsStore(RuntimeEnvironment.getApplication()).getBaseFolder();
	}

	@After
	public void tearDown() {
		// Runs after every test, a failed one too, so the next test starts from a new FilesUi.
		mUi.mScreens.stop();
	}

	/**
	 * Waits until the application has a started activity queued, then takes it off the queue. peek
	 * leaves the intent in place for the wait, and get removes it, so a later call sees only the
	 * next start.
	 */
	Intent viewerStarted() {
		Screens.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void downloadLandsInTheBaseFolderAndViewOpensTheDefaultApp() throws Exception {
		// "some notes" is ten bytes, the length the overwrite wait below checks for. chart.png
		// holds plain text, so only its name decides its type.
		mUi.put("Docs/notes.txt", "some notes");
		mUi.put("Docs/chart.png", "not really a png");
		CloudsFileExplorer root = mUi.openCloudFiles();
		FilesUi.tap(root, "Docs");
		// The Docs explorer is the activity root started on the tap, cast and handed to loaded
		// before its rows are tapped.
		CloudsFileExplorer docs = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(root));
		FilesUi.tap(docs, "notes.txt");
		FilesUi.pick(FilesUi.s(R.string.Download));
		assertEquals("some notes", FilesUi.downloaded("notes.txt"));

		// A second download asks before it overwrites the local copy.
		Files.write(new File(mBase, "notes.txt").toPath(), "stale".getBytes(StandardCharsets.UTF_8));
		// The local copy now holds the five bytes of "stale", so the wait for length 10 ends only
		// once the download has replaced it.
		FilesUi.tap(docs, "notes.txt");
		FilesUi.pick(FilesUi.s(R.string.DownloadandView));
		AlertDialog overwrite = FilesUi.dialog();
		assertTrue(FilesUi.message(overwrite).contains("notes.txt"));
		FilesUi.ok(overwrite);
		Screens.waitFor(() -> new File(mBase, "notes.txt").length() == 10);
		Intent view = viewerStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		// The data must be the FileProvider Uri of the downloaded file under the
		// ta.smestorageg.lib.provider authority.
		assertEquals(android.support.v4.content.FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
				"ta.smestorageg.lib.provider", new File(mBase, "notes.txt")), view.getData());
		// The app views text itself: MainActivity opens the Uri in NotesEditor, and Save writes the
		// edited text back to the downloaded file.
		assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(view, 0).activityInfo.name);
		// The viewing intent is launched at MainActivity, the activity the resolver picked, and
		// follow yields the NotesEditor it opens.
		NotesEditor editor = (NotesEditor) mUi.mScreens.follow(mUi.mScreens.launch(MainActivity.class, view));
		EditText text = (EditText) editor.findViewById(R.id.note);
		assertEquals("some notes", text.getText().toString());
		text.append(", edited");
		// Save is picked from the editor's menu. The editor then finishes, and the downloaded file
		// holds the appended text.
		FilesUi.menu(editor);
		FilesUi.pick(R.string.Save);
		assertTrue(editor.isFinishing());
		assertEquals("some notes, edited", FilesUi.downloaded("notes.txt"));

		// No app views a png here: the user is told, and may still download and try.
		FilesUi.tap(docs, "chart.png");
		FilesUi.pick(FilesUi.s(R.string.DownloadandView));
		// Nothing resolves image/png, so the no_app_err dialog comes first. Its OK still downloads
		// the file and starts the image/png viewing intent.
		AlertDialog noApp = FilesUi.dialog();
		assertEquals(FilesUi.s(R.string.no_app_err), FilesUi.message(noApp));
		FilesUi.ok(noApp);
		assertEquals("not really a png", FilesUi.downloaded("chart.png"));
		assertEquals("image/png", viewerStarted().getType());
	}

	/**
	 * Encodes an all-black RGB image of the given size as PNG bytes with ImageIO, so the thumbnail
	 * code gets a real image whose shape it can keep.
	 */
	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/**
	 * NATIVE graphics mode makes Robolectric decode and scale real bitmaps, which the width and
	 * height checks below need.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imagesShowTheirThumbnailAndATapOpensThePreview() throws Exception {
		// put with null content makes Photos a folder. beach.png is then written as raw bytes to
		// the File that mUi.cloud returns.
		mUi.put("Photos", null);
		Files.write(mUi.cloud("Photos/beach.png").toPath(), png(640, 320));
		mUi.put("Photos/notes.txt", "no image");
		CloudsFileExplorer root = mUi.openCloudFiles();
		FilesUi.tap(root, "Photos");
		CloudsFileExplorer photos = FilesUi.loaded((CloudsFileExplorer) mUi.mScreens.follow(root));
		ListView list = (ListView) photos.findViewById(R.id.listView);
		// The row the list shows (a second view of it would wait for the same image).
		ImageView icon = (ImageView) list.getChildAt(FilesUi.row(photos, "beach.png") - list.getFirstVisiblePosition()).findViewById(R.id.icon);
		// The file type's (square) icon shows until the thumbnail replaces it.
		Screens.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == CloudsFileExplorer.SMALL_THUM_SIZE);
		// The 640 by 320 image keeps its 2:1 shape: width SMALL_THUM_SIZE, height half of it.
		assertEquals(CloudsFileExplorer.SMALL_THUM_SIZE, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		assertEquals(CloudsFileExplorer.SMALL_THUM_SIZE / 2, ((BitmapDrawable) icon.getDrawable()).getBitmap().getHeight());
		// A non-image row's icon carries no tag.
		ImageView text = (ImageView) FilesUi.rowView(list, FilesUi.row(photos, "notes.txt")).findViewById(R.id.icon);
		assertEquals(null, text.getTag());

		// A tap on the thumbnail itself, not on the row, opens ThumbNailPreview.
		icon.performClick();
		ThumbNailPreview preview = (ThumbNailPreview) mUi.mScreens.follow(photos);
		ImageView large = (ImageView) preview.findViewById(R.id.imageView);
		Screens.waitFor(() -> large.getDrawable() instanceof BitmapDrawable);
		// The preview bitmap is scaled to the display width, and a tap on it finishes the preview.
		int width = preview.getResources().getDisplayMetrics().widthPixels;
		assertEquals(width, ((BitmapDrawable) large.getDrawable()).getBitmap().getWidth());
		large.performClick();
		assertTrue(preview.isFinishing());
	}

	@Test
	public void cloudViewAndPdfAnnotationsOpenTheBrowserAtTheirAddresses() throws Exception {
		// These files only need to exist: the server gives each one an id, which the expected
		// addresses contain.
		mUi.put("report.docx", "doc");
		mUi.put("paper.pdf", "pdf");
		CloudsFileExplorer root = mUi.openCloudFiles();
		SettingsStore settings = new SettingsStore(RuntimeEnvironment.getApplication());
		String docx = FilesUi.info(root, "report.docx").getID();
		FilesUi.tap(root, "report.docx");
		FilesUi.pick(FilesUi.s(R.string.CloudView));
		// These pages are started from the explorer itself, so its shadow holds the intent, not
		// the application's.
		Screens.waitFor(() -> shadowOf(root).peekNextStartedActivity() != null);
		Intent view = shadowOf(root).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Expected address: the server address with the view page, the file's id and the settings'
		// auto-login code.
		assertEquals(mUi.mScreens.mAddress + "index.php?p=view&viewer=google&id=" + docx + "&autologin="
				+ settings.getAutoLoginCode(), view.getDataString());

		String pdf = FilesUi.info(root, "paper.pdf").getID();
		FilesUi.tap(root, "paper.pdf");
		FilesUi.pick(FilesUi.s(R.string.PDFAnnotations));
		Screens.waitFor(() -> shadowOf(root).peekNextStartedActivity() != null);
		Intent annotate = shadowOf(root).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, annotate.getAction());
		// The annotation page takes the pdf's id as fi_id, plus the same auto-login code.
		assertEquals(mUi.mScreens.mAddress + "index.php?p=annotations&fi_id=" + pdf + "&autologin="
				+ settings.getAutoLoginCode(), annotate.getDataString());
	}
}
