package ta.smestorageg.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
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
import org.robolectric.shadows.ShadowToast;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.forms.CloudsFileExplorer;
import ta.smestorageg.forms.HelpForm;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.LogsForm;
import ta.smestorageg.forms.lists.ListItem;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.SettingsStore;

/** Settings, mode, diagnostics, help and about: each from MainActivity's QuickAction menu. */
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

	MainActivity logIn() {
		return logIn(mScreens);
	}

	/** Logs in as demo through LoginForm and follows to the main screen. */
	static MainActivity logIn(Screens screens) {
		LoginForm login = screens.launch(LoginForm.class, new Intent());
		((EditText) login.findViewById(R.id.userName)).setText("demo");
		((EditText) login.findViewById(R.id.userPass)).setText("demo123");
		login.findViewById(R.id.loginBtn).performClick();
		return (MainActivity) screens.follow(login);
	}

	/** Opens the activity's QuickAction menu and taps the item with the given title. */
	static void menu(Activity a, int title) {
		a.onOptionsItemSelected(new RoboMenuItem(R.id.quick_action));
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) popup.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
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
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			entries.add(((ListItem) list.getAdapter().getItem(i)).mTxt.toString());
		}
		return entries;
	}

	static void tap(Activity a, String entry) {
		ListView list = (ListView) a.findViewById(R.id.listView);
		int pos = entries(a).indexOf(entry);
		assertTrue(entry, pos >= 0);
		shadowOf(list).performItemClick(pos);
	}

	@Test
	public void modeMenuSwitchesMainList() {
		MainActivity main = logIn();
		List<String> simple = entries(main);
		menu(main, R.string.AdvancedMode);
		assertEquals(Arrays.asList(main.getString(R.string.cloud_files), main.getString(R.string.local_files),
				main.getString(R.string.groups), main.getString(R.string.favourite), main.getString(R.string.bg_tasks),
				main.getString(R.string.providers), main.getString(R.string.sync), main.getString(R.string.notes),
				main.getString(R.string.clipboard)), entries(main));
		assertFalse(main.getSettings().isSimpleModeOn());
		// The mode is kept: the next main screen opens in it, and the menu offers the way back.
		MainActivity again = mScreens.launch(MainActivity.class, new Intent());
		assertEquals(entries(main), entries(again));
		menu(again, R.string.SimpleMode);
		assertEquals(simple, entries(again));
		assertTrue(again.getSettings().isSimpleModeOn());
	}

	static File logsDir() {
		return new File(Environment.getExternalStorageDirectory(), "sme_logs");
	}

	static String logs() throws Exception {
		StringBuilder b = new StringBuilder();
		File[] files = logsDir().listFiles();
		for (File f : files == null ? new File[0] : files) {
			b.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		}
		return b.toString();
	}

	@Test
	public void diagnosticsSetsLevelSendsAndClearsLogs() throws Exception {
		MainActivity main = logIn();
		tap(main, main.getString(R.string.cloud_files));
		mScreens.follow(main);
		// At the first level (errors only) the server calls are not logged.
		assertFalse(logs().contains("results:"));

		menu(main, R.string.Diagnostics);
		LogsForm form = (LogsForm) mScreens.follow(main);
		Spinner level = (Spinner) form.findViewById(R.id.logLevelSP);
		assertEquals(0, level.getSelectedItemPosition());
		level.setSelection(5);
		form.findViewById(R.id.saveBtn).performClick();
		assertTrue(form.isFinishing());
		assertEquals(5, form.getSettings().getLogLevel());

		// Log everything: the next server call is logged with its reply, the token masked.
		tap(main, main.getString(R.string.cloud_files));
		CloudsFileExplorer files = (CloudsFileExplorer) mScreens.follow(main);
		String logged = logs();
		assertTrue(logged, logged.contains("results:") && logged.contains("token=***"));
		assertFalse(logged.contains(files.getSettings().getAuthToken()));

		menu(main, R.string.Diagnostics);
		form = (LogsForm) mScreens.follow(main);
		assertEquals(5, ((Spinner) form.findViewById(R.id.logLevelSP)).getSelectedItemPosition());
		form.findViewById(R.id.sendBtn).performClick();
		final LogsForm sending = form;
		Screens.waitFor(() -> sending.isFinishing());
		Intent mail = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList(form.getString(R.string.support_mail)), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		File zip = new File(((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			assertEquals(logsDir().list()[0], in.getNextEntry().getName());
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("results:"));
		}

		menu(main, R.string.Diagnostics);
		form = (LogsForm) mScreens.follow(main);
		form.findViewById(R.id.clearLogs).performClick();
		assertEquals(form.getString(R.string.Logscleared), ShadowToast.getTextOfLatestToast());
		assertEquals("", logs());
	}

	@Test
	public void aboutShowsPageAndHelpOpensHelpUrl() throws Exception {
		MainActivity main = logIn();
		menu(main, R.string.About);
		HelpForm about = (HelpForm) mScreens.follow(main);
		WebView page = (WebView) about.findViewById(R.id.help_contents);
		String url = shadowOf(page).getLastLoadedUrl();
		assertEquals("file:///android_asset/html/about.html", url);
		String html = new String(about.getAssets().open("html/about.html").readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(html.contains(about.getString(R.string.app_name)));

		menu(main, R.string.Help);
		Intent help = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(main.getString(R.string.help_url), help.getDataString());
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
