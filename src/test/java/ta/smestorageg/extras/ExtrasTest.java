/*
 * Each test logs in through Screens and then acts as a user: menu and popup open and tap the
 * QuickAction popup, entries and tap read and click list rows, check toggles a checkbox, and text
 * reads a field. Inputs are files written straight into the server's account folder or external
 * storage, and results are checked on disk, in SettingsStore, in toasts, dialogs and
 * notifications, and in the intents started. Anything loaded in the background is awaited with
 * Screens.waitFor, since activities and services only progress while Screens pumps the looper.
 */
package ta.smestorageg.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.HelpForm;
import ta.smestorageg.forms.LogsForm;
import ta.smestorageg.forms.SettingsForm;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SettingsStore;
import ta.smestorageg.utils.UiUtils;

/**
 * Settings, simple/advanced mode, diagnostics, help and about, each from MainActivity's QuickAction
 * menu, and the open of a downloaded file from its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

	Screens mScreens;

	@Before
	public void setUp() throws Exception {
		mScreens = new Screens("demo", "demo123");
	}

	@After
	public void tearDown() {
		mScreens.stop();
	}

	/** Opens the activity's QuickAction menu and taps the item with the given title. */
	static void menu(Activity a, int title) {
		// Selecting the quick_action item makes the activity show its popup, which popup then
		// finds and taps.
		a.onOptionsItemSelected(new RoboMenuItem(R.id.quick_action));
		popup(a, title);
	}

	/** Taps the item with the given title in the QuickAction popup the activity shows. */
	static void popup(Activity a, int title) {
		// The latest popup of the whole application, so this must run right after the popup is
		// shown.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) popup.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			// The cast needs every child to be a TextView; an item matches on its shown text.
			TextView item = (TextView) items.getChildAt(i);
			if (item.getText().toString().equals(a.getString(title))) {
				item.performClick();
				return;
			}
		}
		throw new AssertionError("no menu item " + a.getString(title));
	}

	static List<String> entries(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		List<String> entries = new ArrayList<String>();
		// A list with no adapter yet gives an empty result, so a waitFor on it keeps polling.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			entries.add(((ListItem) list.getAdapter().getItem(i)).mTxt.toString());
		}
		return entries;
	}

	static void tap(Activity a, String entry) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		// The first row with exactly this text.
		int pos = entries(a).indexOf(entry);
		assertTrue(entry, pos >= 0);
		// Scrolled to, as a user does, so the row has a view.
		list.setSelection(pos);
		Screens.idle();
		// getChildAt counts only the rows on screen, so the position is shifted by the first
		// visible one; example: with row 3 first visible, row 5 is child 2.
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
	}

	@Test
	public void modeMenuSwitchesMainList() {
		MainActivity main = mScreens.logIn();
		List<String> simple = entries(main);
		// Rows only advanced mode lists; simple mode must show none of them at first.
		List<String> advancedOnly = Arrays.asList(main.getString(R.string.groups), main.getString(R.string.favourite),
				main.getString(R.string.bg_tasks), main.getString(R.string.clipboard));
		assertTrue(simple.stream().noneMatch(advancedOnly::contains));
		menu(main, R.string.AdvancedMode);
		// Advanced mode adds those rows and keeps every simple one.
		assertTrue(entries(main).containsAll(simple) && entries(main).containsAll(advancedOnly));
		assertFalse(main.getSettings().isSimpleModeOn());
		// The mode is kept: the next main screen opens in it, and the menu offers the way back.
		MainActivity again = mScreens.launch(MainActivity.class, new Intent());
		assertEquals(entries(main), entries(again));
		menu(again, R.string.SimpleMode);
		// Switching back gives exactly the first simple list, in the same order.
		assertEquals(simple, entries(again));
		assertTrue(again.getSettings().isSimpleModeOn());
	}

	static File logsDir() {
		return new File(Environment.getExternalStorageDirectory(), "sme_logs");
	}

	static String logs() throws Exception {
		StringBuilder b = new StringBuilder();
		// listFiles gives null while the folder does not exist, which counts as no logs.
		File[] files = logsDir().listFiles();
		// Files are joined in listFiles order, which is unspecified; the tests only search the
		// text or compare it with empty.
		for (File f : files == null ? new File[0] : files) {
			b.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		}
		return b.toString();
	}

	@Test
	public void diagnosticsSetsLevelSendsAndClearsLogs() throws Exception {
		// A one-byte file gives the listing an entry.
		Files.write(new File(mScreens.mServer.getAccountFolder("demo"), "a.txt").toPath(), new byte[1]);
		MainActivity main = mScreens.logIn();
		tap(main, main.getString(R.string.cloud_files));
		// The listing screen that tapping Cloud files started; its rows load in the background.
		Activity listed = mScreens.follow(main);
		Screens.waitFor(() -> entries(listed).contains("a.txt"));
		// At the first level (errors only) the server calls are not logged.
		assertFalse(logs().contains("<filelist>"));

		menu(main, R.string.Diagnostics);
		LogsForm form = (LogsForm) mScreens.follow(main);
		Spinner level = (Spinner) form.findViewById(R.id.logLevelSP);
		assertEquals(0, level.getSelectedItemPosition());
		// Position 5 is stored as log level 5, as getLogLevel shows once saving has finished the
		// form.
		level.setSelection(5);
		form.findViewById(R.id.saveBtn).performClick();
		assertTrue(form.isFinishing());
		assertEquals(5, form.getSettings().getLogLevel());

		// Log everything: the next folder listing is logged, with no token in clear.
		tap(main, main.getString(R.string.cloud_files));
		CloudsFileExplorer files = (CloudsFileExplorer) mScreens.follow(main);
		Screens.waitFor(() -> entries(files).contains("a.txt"));
		String logged = logs();
		assertTrue(logged, logged.contains("<filelist>"));
		// The auth token from settings must not appear anywhere in the logged text.
		assertFalse(logged.contains(files.getSettings().getAuthToken()));

		menu(main, R.string.Diagnostics);
		form = (LogsForm) mScreens.follow(main);
		// The spinner reopens at the saved level.
		assertEquals(5, ((Spinner) form.findViewById(R.id.logLevelSP)).getSelectedItemPosition());
		form.findViewById(R.id.sendBtn).performClick();
		// A final copy for the lambda, since form is reassigned for the later menus.
		final LogsForm sending = form;
		Screens.waitFor(() -> sending.isFinishing());
		// The mail intent was started by the form, so it is read from there.
		Intent mail = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// One recipient, the support_mail address.
		assertEquals(Arrays.asList(form.getString(R.string.support_mail)), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		// The mail app reads the zip through a content:// Uri it is granted.
		android.net.Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", zip.getScheme());
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Opened through the resolver, as the mail app reads the granted Uri.
		try (ZipInputStream in = new ZipInputStream(form.getContentResolver().openInputStream(zip))) {
			// The first entry is named after the first file in the log folder, and the archive's
			// text includes the logged listing.
			assertEquals(logsDir().list()[0], in.getNextEntry().getName());
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<filelist>"));
		}

		menu(main, R.string.Diagnostics);
		form = (LogsForm) mScreens.follow(main);
		form.findViewById(R.id.clearLogs).performClick();
		// Clearing shows the Logscleared toast; logs then reads empty, whether the files were
		// emptied or removed.
		assertEquals(form.getString(R.string.Logscleared), ShadowToast.getTextOfLatestToast());
		assertEquals("", logs());
	}

	@Test
	public void aboutShowsPageAndHelpOpensHelpUrl() throws Exception {
		MainActivity main = mScreens.logIn();
		menu(main, R.string.About);
		HelpForm about = (HelpForm) mScreens.follow(main);
		WebView page = (WebView) about.findViewById(R.id.help_contents);
		// The shadow records the loaded URL without rendering, so the asset itself is read to
		// check its text.
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals("file:///android_asset/html/about.html", url);
		String html = new String(about.getAssets().open("html/about.html").readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(html.contains(about.getString(R.string.app_name)));

		menu(main, R.string.Help);
		// Help starts a browser view of help_url from main rather than a screen of the app.
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(main.getString(R.string.help_url), help.getDataString());
		// Help started no other activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void downloadNotificationOpensFileThroughFileProvider() throws Exception {
		// Six bytes saved as photo.jpg; the opened stream must return them unchanged.
		byte[] jpeg = { (byte) 0xff, (byte) 0xd8, (byte) 0xff, 1, 2, 3 };
		Files.write(new File(mScreens.mServer.getAccountFolder("demo"), "photo.jpg").toPath(), jpeg);
		MainActivity main = mScreens.logIn();
		tap(main, main.getString(R.string.cloud_files));
		Activity files = mScreens.follow(main);
		Screens.waitFor(() -> entries(files).contains("photo.jpg"));
		// Tapping a file row shows its popup, where Download is chosen.
		tap(files, "photo.jpg");
		popup(files, R.string.Download);
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits until a notification with id NET_SERVICE_POPUP_ID is posted; its content intent is
		// used next.
		Screens.waitFor(() -> shadowOf(nm).getNotification(UiUtils.NET_SERVICE_POPUP_ID) != null);

		// Tapping the finished download's notification starts MainActivity, which opens the file.
		Intent tapped = shadowOf(shadowOf(nm).getNotification(UiUtils.NET_SERVICE_POPUP_ID).contentIntent).getSavedIntent();
		// Launching MainActivity with the saved intent does what tapping the notification does.
		MainActivity opened = mScreens.launch(MainActivity.class, tapped);
		Intent view = shadowOf(opened).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The view intent carries the JPEG type, a content Uri under the app's FileProvider
		// authority, and read permission, so a viewer needs no file access.
		assertEquals("image/jpeg", view.getType());
		assertEquals("content", view.getData().getScheme());
		assertEquals("ta.smestorageg.lib.provider", view.getData().getAuthority());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// The bytes read through that Uri equal those on the server.
		try (InputStream in = opened.getContentResolver().openInputStream(view.getData())) {
			assertTrue(Arrays.equals(jpeg, in.readAllBytes()));
		}
	}

	/**
	 * Asserts the box starts in the opposite state, then clicks it, so on is the state wanted
	 * afterwards; example: check(a, id, true) needs it unchecked and leaves it checked.
	 */
	static void check(Activity a, int id, boolean on) {
		CheckBox cb = (CheckBox) a.findViewById(id);
		assertEquals(!on, cb.isChecked());
		cb.performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The number of files in the folder and its subfolders. */
	static long listedFiles(File dir) throws Exception {
		// Closing the walk's stream releases its open directories; only regular files count. A
		// folder that does not exist throws.
		try (java.util.stream.Stream<java.nio.file.Path> all = Files.walk(dir.toPath())) {
			return all.filter(Files::isRegularFile).count();
		}
	}

	@Test
	public void settingsAreSavedAndUsed() throws Exception {
		// Sets up a server folder Camera, a local pictures folder with one picture, and a local
		// Cloud folder for the base folder picker.
		File cloud = mScreens.mServer.getAccountFolder("demo");
		new File(cloud, "Camera").mkdirs();
		File external = Environment.getExternalStorageDirectory();
		File pictures = new File(external, "DCIM/Holiday");
		pictures.mkdirs();
		Files.write(new File(pictures, "beach.jpg").toPath(), new byte[] { 1, 2, 3 });
		new File(external, "Cloud").mkdirs();

		MainActivity main = mScreens.logIn();
		tap(main, main.getString(R.string.cloud_files));
		Activity top = mScreens.follow(main);
		Screens.waitFor(() -> entries(top).contains("Camera"));
		// SME_CACHE in the cache folder is where kept listings are counted; after one listing it
		// must hold some.
		File listings = new File(main.getCacheDir(), "SME_CACHE");
		assertTrue(listedFiles(listings) > 0);
		// 2048 bytes in the external cache, which the settings show as 2.0 KB.
		Files.write(new File(main.getExternalCacheDir(), "thumb.png").toPath(), new byte[2048]);

		menu(main, R.string.Settings);
		SettingsForm form = (SettingsForm) mScreens.follow(main);
		String address = text(form, R.id.srvAdrFld);
		assertEquals(mScreens.mAddress, address);

		// Cache: its size is shown, and Clear cache empties it and the folder listings.
		assertEquals("2.0 KB", text(form, R.id.cacheSizeFld));
		form.findViewById(R.id.cleacrCacheBtn).performClick();
		// After clearing, both the external cache and the listings folder hold no files.
		assertEquals("0 B", text(form, R.id.cacheSizeFld));
		assertEquals(0, listedFiles(main.getExternalCacheDir()) + listedFiles(listings));

		// Base folder through DirPickerForm: up from the base folder, into Cloud, set current folder.
		form.findViewById(R.id.pickFolderBtn).performClick();
		Activity dirs = mScreens.follow(form);
		tap(dirs, "../");
		tap(dirs, "Cloud");
		menu(dirs, R.string.Setcurrentfolder);
		Screens.returnResult(dirs, form);
		// The base folder is the picked folder plus SmeStorage; example: picking external/Cloud
		// shows external/Cloud/SmeStorage.
		File base = new File(external, "Cloud/SmeStorage");
		assertEquals(base.getPath(), text(form, R.id.folderAdrFld));

		// Local pictures folder through PickLocalFolderForm, which starts at "/".
		form.findViewById(R.id.pickLocalFolderBtn).performClick();
		Activity local = mScreens.follow(form);
		// The path without its leading slash, split on /, tapped one folder at a time from /;
		// example: /a/DCIM/Holiday taps a, DCIM, Holiday.
		for (String part : pictures.getPath().substring(1).split("/")) {
			tap(local, part);
		}
		menu(local, R.string.CurFolder);
		Screens.returnResult(local, form);
		assertEquals(pictures.getPath(), text(form, R.id.localPhtoFolderFld));

		// Server pictures folder through the cloud explorer as a folder picker.
		form.findViewById(R.id.pickServerFolderBtn).performClick();
		Activity explorer = mScreens.follow(form);
		Screens.waitFor(() -> entries(explorer).contains("Camera"));
		tap(explorer, "Camera");
		// Tapping Camera opens another explorer inside the first; its result goes back to the
		// first, which then returns to the form, so the inner returnResult runs first.
		Activity camera = mScreens.follow(explorer);
		menu(camera, R.string.CurFolder);
		Screens.returnResult(camera, explorer);
		Screens.returnResult(explorer, form);
		// The field shows the server folder by name.
		assertEquals("Camera", text(form, R.id.srvPhtoFolderFld));

		check(form, R.id.enablePhotoUploadCB, true);
		// Turning upload on shows the re_launch toast.
		assertEquals(form.getString(R.string.re_launch), ShadowToast.getTextOfLatestToast());
		check(form, R.id.pinCB, true);
		((EditText) form.findViewById(R.id.pinFld)).setText("2468");
		check(form, R.id.notifCB, false);
		check(form, R.id.cacheCB, false);
		check(form, R.id.wifiOnlyCB, true);
		// SSL and EU rewrite the address shown; turned off again they give it back.
		check(form, R.id.sslCB, true);
		assertEquals(address.replace("http:", "https:"), text(form, R.id.srvAdrFld));
		check(form, R.id.sslCB, false);
		check(form, R.id.euServerCB, true);
		assertEquals(address.replace("//", "//eu."), text(form, R.id.srvAdrFld));
		check(form, R.id.euServerCB, false);
		((EditText) form.findViewById(R.id.srvAdrFld)).setText(address.substring(0, address.length() - 1));
		form.findViewById(R.id.saveBtn).performClick();
		assertTrue(form.isFinishing());

		// Read back through a new SettingsStore, as the app would.
		SettingsStore settings = new SettingsStore(main);
		assertEquals(address, settings.getSrvAdr());
		assertEquals("2468", settings.getPinCode());
		assertTrue(settings.isOnWiFi());
		assertFalse(settings.hasNotifications());

		// Without notifications, HTTP sharing runs with none.
		menu(main, R.string.HttpSharing);
		Activity http = mScreens.follow(main);
		// jettyBtn toggles: this click starts the server and the one below stops it.
		http.findViewById(R.id.jettyBtn).performClick();
		Screens.idle();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The index page is served on port 8080 and no notification is posted.
		assertTrue(SharingServersTest.get("http://127.0.0.1:8080/www_root/index.html").contains("</html>"));
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		http.findViewById(R.id.jettyBtn).performClick();
		Screens.idle();

		// Local files opens the new base folder.
		tap(main, main.getString(R.string.local_files));
		Activity browser = mScreens.follow(main);
		// The title is the base folder picked above.
		assertEquals(base.getPath(), text(browser, R.id.page_title));
		// Without the cache, the cloud folder listing is not kept.
		tap(main, main.getString(R.string.cloud_files));
		Activity files = mScreens.follow(main);
		Screens.waitFor(() -> entries(files).contains("Camera"));
		// With caching off, the listings folder holds no files even after this listing.
		assertEquals(0, listedFiles(listings));
		// A new start uploads the pictures folder into the server folder, on Wi-Fi only.
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi reported disconnected, so with Wi-Fi only on, the upload the new MainActivity
		// starts must hold back.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		mScreens.launch(MainActivity.class, new Intent());
		// A plain sleep before idling gives the background a chance, so a missing file means held
		// back, not slow.
		Thread.sleep(500);
		Screens.idle();
		assertFalse(new File(cloud, "Camera/beach.jpg").exists());
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		mScreens.launch(MainActivity.class, new Intent());
		// With Wi-Fi connected the picture arrives in the server's Camera folder.
		Screens.waitFor(() -> new File(cloud, "Camera/beach.jpg").exists());
		// And asks for the PIN.
		Activity splash = mScreens.launch(ta.smestorageg.forms.SplashForm.class, new Intent(Intent.ACTION_MAIN));
		assertTrue(mScreens.follow(splash) instanceof ta.smestorageg.forms.GetPinForm);
	}

	/**
	 * Message text of the latest AlertDialog, read from its message view.
	 */
	static String dialogMessage() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void settingsSaveStopsWithoutPinOrUploadFolderAndFreeAccountsGetNoUpload() {
		MainActivity main = mScreens.logIn();
		menu(main, R.string.Settings);
		SettingsForm form = (SettingsForm) mScreens.follow(main);
		// PIN box on and the PIN field empty: saving shows a dialog and the form stays open.
		check(form, R.id.pinCB, true);
		form.findViewById(R.id.saveBtn).performClick();
		assertTrue(dialogMessage().contains(form.getString(R.string.Pinenteredisnotvalid)));
		assertFalse(form.isFinishing());
		check(form, R.id.pinCB, false);
		// Upload on with no server folder picked is refused the same way.
		check(form, R.id.enablePhotoUploadCB, true);
		form.findViewById(R.id.saveBtn).performClick();
		assertTrue(dialogMessage().contains(form.getString(R.string.PicautouploadWar)));
		assertFalse(form.isFinishing());
		// Neither refused save stored a PIN or the upload flag.
		assertNull(form.getSettings().getPinCode());
		assertFalse(form.getSettings().isPicUploadEnabled());

		// On the free service's address, picture upload and its server folder are refused.
		main.getSettings().setSrvAdr("https://eu.cloudstore.example/");
		menu(main, R.string.Settings);
		SettingsForm free = (SettingsForm) mScreens.follow(main);
		CheckBox upload = (CheckBox) free.findViewById(R.id.enablePhotoUploadCB);
		// The click is undone: the box stays unchecked and the featureonly toast shows.
		upload.performClick();
		assertFalse(upload.isChecked());
		assertEquals(free.getString(R.string.featureonly), ShadowToast.getTextOfLatestToast());
		// Reset, so the check below sees only the toast from the folder button.
		ShadowToast.reset();
		free.findViewById(R.id.pickServerFolderBtn).performClick();
		assertEquals(free.getString(R.string.featureonly), ShadowToast.getTextOfLatestToast());
		// No folder picker is started.
		assertNull(shadowOf(free).getNextStartedActivity());
	}
}
