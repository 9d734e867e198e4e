/*
 * Each test logs in through Screens and writes a file into the settings' base folder. It opens a
 * sharing screen from the main menu, starts the server, and reads that file back over loopback,
 * using HttpURLConnection for HTTP or the small Ftp client below for FTP. It then stops the server
 * and expects the next connection to fail with an IOException. setUp builds a fresh Screens for
 * every test and tearDown stops it, so logins and started activities do not carry over between
 * tests. The HTTP test also checks the ongoing notification and that its content intent reopens
 * the form in its running state.
 */
package ta.smestorageg.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.swiftp.ServerControlActivity;

import ta.smestorageg.MainActivity;
import ta.smestorageg.Screens;
import ta.smestorageg.forms.HttpSettingsForm;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.UiUtils;

/** HTTP and FTP sharing of the local base folder, started from MainActivity's menu. */
@RunWith(RobolectricTestRunner.class)
public class SharingServersTest {

	Screens mScreens;

	@Before
	public void setUp() throws Exception {
		// One harness per test, given the account name and password that logIn uses.
		mScreens = new Screens("demo", "demo123");
	}

	@After
	public void tearDown() {
		// @After runs even when a test fails, so the harness is stopped every time.
		mScreens.stop();
	}

	/**
	 * Fetches a URL as UTF-8 text and fails unless the status is 200, with the URL as the
	 * assertion message. When nothing listens on the port, getResponseCode throws IOException,
	 * which the stop checks depend on.
	 */
	static String get(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Reads the form's console text, where the server state and its addresses are written.
	 */
	static String console(HttpSettingsForm form) {
		return ((TextView) form.findViewById(R.id.console2)).getText().toString();
	}

	static NotificationManager notifications(Context c) {
		return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void httpSharingServesIndexAndBaseFolderUntilStopped() throws Exception {
		MainActivity main = mScreens.logIn();
		File base = main.getSettings().getBaseFolder();
		// The file is written before the server starts, so it must show up in the first listing.
		Files.write(new File(base, "report.txt").toPath(), "shared over http".getBytes(StandardCharsets.UTF_8));

		ExtrasTest.menu(main, R.string.HttpSharing);
		HttpSettingsForm form = (HttpSettingsForm) mScreens.follow(main);
		TextView button = (TextView) form.findViewById(R.id.jettyBtn);
		// Before the click the button offers to start and the console says the server is not
		// running, so the later checks prove that the click changed both.
		assertEquals(form.getString(R.string.StartServer), button.getText().toString());
		assertTrue(console(form).contains(form.getString(R.string.HTTPServerisnotrunning)));
		button.performClick();
		// Lets the work queued by the click run before the label and console are read.
		Screens.idle();
		assertEquals(form.getString(R.string.StopServer), button.getText().toString());
		String index = "http://127.0.0.1:8080/www_root/index.html";
		// The form lists the loopback address among this machine's; only that one is asked here.
		assertTrue(console(form), console(form).contains(index));

		// The index page unpacked from http_sharing.zip names the app and links to the shared files.
		String page = get(index);
		assertTrue(page, page.contains("<h1>" + form.getString(R.string.app_name) + "</h1>") && page.contains("href=\"/\""));
		String root = get("http://127.0.0.1:8080/");
		String folder = base.getName() + "/";
		assertTrue(root, root.contains("href=\"" + folder + "\""));
		assertTrue(get("http://127.0.0.1:8080/" + folder).contains("href=\"report.txt\""));
		assertEquals("shared over http", get("http://127.0.0.1:8080/" + folder + "report.txt"));

		// The ongoing notification opens the form, which shows the running server.
		Notification n = shadowOf(notifications(form)).getNotification(UiUtils.NET_SERVICE_NOTIF_ID);
		// Masks out the ongoing bit; any other flags may be set as well.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// Posted on a channel, without which Android 8 and later drop it.
		assertTrue(notifications(form).getNotificationChannel(n.getChannelId()) != null);
		// The PendingIntent's saved intent is launched as a new form instance, which must rebuild
		// its running state from the server rather than from the first form.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		HttpSettingsForm reopened = (HttpSettingsForm) mScreens.launch(HttpSettingsForm.class, open);
		TextView stop = (TextView) reopened.findViewById(R.id.jettyBtn);
		assertEquals(form.getString(R.string.StopServer), stop.getText().toString());
		assertTrue(console(reopened).contains(index));

		// The server is stopped from the reopened form, not the one that started it.
		stop.performClick();
		Screens.idle();
		assertEquals(form.getString(R.string.StartServer), stop.getText().toString());
		// After the stop, get must throw IOException. A 200 reaches fail, and any other status
		// fails the assertion inside get.
		try {
			get(index);
			fail("server still answers");
		} catch (IOException expected) {
		}
		// Stopping also cancels the ongoing notification.
		assertNull(shadowOf(notifications(form)).getNotification(UiUtils.NET_SERVICE_NOTIF_ID));
	}

	/** A minimal FTP client: anonymous login, then LIST or RETR over a passive data connection. */
	static class Ftp implements AutoCloseable {
		final Socket mControl;
		final BufferedReader mIn;
		final OutputStream mOut;

		/**
		 * Login sequence: the 220 greeting, USER answered with 331, PASS with 230, then TYPE I
		 * (200) so that RETR returns the file's bytes unchanged.
		 */
		Ftp(int port) throws IOException {
			mControl = new Socket("127.0.0.1", port);
			mIn = new BufferedReader(new InputStreamReader(mControl.getInputStream(), StandardCharsets.UTF_8));
			mOut = mControl.getOutputStream();
			reply("220");
			command("USER anonymous", "331");
			command("PASS guest@example.com", "230");
			command("TYPE I", "200");
		}

		/**
		 * Skips lines whose fourth character is '-', as in a "220-..." line ahead of "220 ...",
		 * then requires the last line read to start with the expected code.
		 */
		String reply(String code) throws IOException {
			String line = mIn.readLine();
			while (line.length() > 3 && line.charAt(3) == '-') {
				line = mIn.readLine();
			}
			assertTrue(line, line.startsWith(code));
			return line;
		}

		String command(String cmd, String code) throws IOException {
			mOut.write((cmd + "\r\n").getBytes(StandardCharsets.UTF_8));
			mOut.flush();
			return reply(code);
		}

		/**
		 * Parses the PASV reply, for example "(127,0,0,1,195,80)": the data port is 195*256+80 =
		 * 50000. The host numbers are ignored and loopback is always used. The data socket is
		 * opened before the command is sent, read until the server closes it, and only then is the
		 * 226 completion reply read on the control connection.
		 */
		String transfer(String cmd) throws IOException {
			String pasv = command("PASV", "227");
			String[] n = pasv.substring(pasv.indexOf('(') + 1, pasv.indexOf(')')).split(",");
			try (Socket data = new Socket("127.0.0.1", Integer.parseInt(n[4].trim()) * 256 + Integer.parseInt(n[5].trim()))) {
				command(cmd, "150");
				String text = new String(data.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				reply("226");
				return text;
			}
		}

		/**
		 * Only the control socket is closed; no QUIT is sent.
		 */
		@Override
		public void close() throws IOException {
			mControl.close();
		}
	}

	@Test
	public void ftpSharingListsAndFetchesBaseFolderUntilStopped() throws Exception {
		MainActivity main = mScreens.logIn();
		File base = main.getSettings().getBaseFolder();
		Files.write(new File(base, "notes.txt").toPath(), "shared over ftp".getBytes(StandardCharsets.UTF_8));

		ExtrasTest.menu(main, R.string.FtpSharing);
		ServerControlActivity ftp = (ServerControlActivity) mScreens.follow(main);
		// The layout is reached by position: the content view's first child, whose child 0 is the
		// status text and child 1 the toggle. Reordering those views breaks this test.
		ViewGroup screen = (ViewGroup) ((ViewGroup) ftp.findViewById(android.R.id.content)).getChildAt(0);
		Button toggle = (Button) screen.getChildAt(1);
		toggle.performClick();
		// The status must show an address with ":PORT/"; on failure, every visible text is
		// printed.
		assertTrue(Screens.visibleTexts(ftp).toString(), ((TextView) screen.getChildAt(0)).getText().toString().contains(":" + ServerControlActivity.PORT + "/"));
		try (Ftp client = new Ftp(ServerControlActivity.PORT)) {
			assertTrue(client.transfer("LIST").contains("notes.txt"));
			assertEquals("shared over ftp", client.transfer("RETR notes.txt"));
		}
		toggle.performClick();
		// After the second toggle, a plain connect to the port must be refused.
		try (Socket s = new Socket("127.0.0.1", ServerControlActivity.PORT)) {
			fail("FTP server still answers");
		} catch (IOException expected) {
		}
	}
}
