/*
 * Runs a screen that starts and stops the HTTP service and shows the addresses where it can be
 * reached. The button's label chooses the action: onClick starts the service when the label equals
 * START_LBL and stops it otherwise, and onResume resets the label from the system's list of
 * running services. Console output builds up as HTML in one buffer and scrolls to the newest line.
 * A version file in __JETTY_DIR is compared with the package versionCode to decide whether setup
 * is needed. Setup shows a progress dialog that a ProgressThread feeds through handler messages.
 */
package ta.smestorageg.forms;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import fi.iki.elonen.HttpService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.List;

import ta.smestorageg.lib.R;

public class HttpSettingsForm extends BaseActivity {

	public static final String __PORT = "org.mortbay.ijetty.port";
	public static final String __PORT_DEFAULT = "8080";
	public static final String __CONSOLE_PWD = "org.mortbay.ijetty.console";
	public static final String __CONSOLE_PWD_DEFAULT = "admin";
	public static final String __NIO = "org.mortbay.ijetty.nio";
	public static final boolean __NIO_DEFAULT = true;
	public static final String __SSL = "org.mortbay.ijetty.ssl";
	public static final boolean __SSL_DEFAULT = false;

	/**
	 * Holds the HTML shown in the console across consolePrint calls. It is reset only when clear
	 * is true, and each entry ends with a <br/>.
	 */
	StringBuilder out = new StringBuilder();

	PackageInfo pi = null;
	int setupState = -1;
	/**
	 * These labels are static and are replaced by localized strings in onCreate. onClick compares
	 * the button text against START_LBL, so every label the button shows must come from these
	 * fields.
	 */
	public static String START_LBL = "Start Server";
	public static String STOP_LBL = "Stop Server";
	public static String SRV_RUNNING_LBL = "Server running";
	public static final int __SETUP_PROGRESS_DIALOG = 2;
	public static final int __START_PROGRESS_DIALOG = 3;

	Button mJettyBtn;
	TextView mConsole;
	ScrollView mConsoleScroller;
	Runnable mScrollTask;
	ProgressDialog progressDialog;
	Thread progressThread;

	HttpServiceStateReceiver mStateManager;
	public static File __JETTY_DIR;

	@Override
	public int getLayoutXML() {
		return R.layout.http_settings_form;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		START_LBL = getString(R.string.StartServer);
		STOP_LBL = getString(R.string.StopServer);
		SRV_RUNNING_LBL = getString(R.string.ServerRunning);

		mConsole = (TextView) findViewById(R.id.console2);
		mConsoleScroller = (ScrollView) findViewById(R.id.consoleScroller2);
		mJettyBtn = (Button) findViewById(R.id.jettyBtn);
		mJettyBtn.setOnClickListener(this);
		setViewBg(mJettyBtn);

		// show the "up" button in the action bar
		try {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		} catch (Exception ignored) {
		}
	}


	/**
	 * Re-parses the whole buffer as HTML on each call, so tags such as <b> render and a literal
	 * '<' in text is read as markup. The scroll is posted so it runs after the new text is laid
	 * out, and one ConsoleScrollTask instance is reused.
	 */
	public void consolePrint(String text, boolean clear) {
		if (clear)
			out = new StringBuilder();
		out.append(text).append("<br/>");
		mConsole.setText(Html.fromHtml(out.toString()));
		if (mScrollTask == null) {
			mScrollTask = new ConsoleScrollTask();
		}
		mConsoleScroller.post(mScrollTask);
	}

	void printServerUrls() {
		consolePrint("<b>" + SRV_RUNNING_LBL + ":</b>", true);
		try {
			// One URL is printed for every IPv4 address of every interface, loopback included; an
			// IPv6 address would need brackets (and its zone) to make a URL.
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress inetAddr : Collections.list(intf.getInetAddresses())) {
					if (inetAddr instanceof Inet4Address)
						consolePrint("http://" + inetAddr.getHostAddress() + ":" + __PORT_DEFAULT + "/www_root/index.html", false);
				}
			}
		} catch (SocketException ex) {
			// A SocketException stops the listing, but any lines printed before it stay in the
			// console.
			consolePrint("Socket Exception: No Network Interfaces Available?", false);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Running state comes from the system service list rather than a field, so the label is
		// right again after the activity is recreated.
		if (isServiceRunning()) {
			printServerUrls();
			mJettyBtn.setText(STOP_LBL);
		} else {
			consolePrint(getString(R.string.HTTPServerisnotrunning), true);
			mJettyBtn.setText(START_LBL);
		}
	}

	/**
	 * Returns -1 when the directory or file is missing or the read fails. The file holds one int
	 * written through an object stream by setStoredJettyVersion, so both sides must keep that
	 * format. __JETTY_DIR must be set before this is called.
	 */
	protected int getStoredJettyVersion() {
		if (!__JETTY_DIR.exists())
			return -1;
		File jettyVers = new File(__JETTY_DIR, "version.code");
		if (!jettyVers.exists())
			return -1;

		ObjectInputStream is = null;
		try {
			is = new ObjectInputStream(new FileInputStream(jettyVers));
			return (is.readInt());
		} catch (Exception e) {
			// todo: log this fault
			return -1;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ce) {
				}
			}
		}
	}

	/**
	 * Returns true when the stored version is 0 or less (missing gives -1), when package info is
	 * unavailable, or when the versions differ. For example, stored 12 and versionCode 13 give
	 * true.
	 */
	public boolean isUpdateNeeded() {
		int storedVersion = getStoredJettyVersion();
		if (storedVersion <= 0)
			return true;
		int currVersion = 0;

		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (pi != null) {
				currVersion = pi.versionCode;
			} else
				return true;
		} catch (Exception e) {
			return true;
		}

		return (currVersion != storedVersion);
	}

	protected void setStoredJettyVersion(int version) {
		// The directory is not created here. If it is absent, nothing is written, the stored
		// version stays -1 and isUpdateNeeded keeps returning true.
		if (!__JETTY_DIR.exists())
			return;
		File jettyVers = new File(__JETTY_DIR, "version.code");
		ObjectOutputStream os = null;
		try {
			os = new ObjectOutputStream(new FileOutputStream(jettyVers));
			os.writeInt(version);
			os.flush();
		} catch (Exception e) {
			// todo: log fault
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception ce) {
				}
			}
		}

	}

	public void setupJetty() {
		// Android calls onCreateDialog only the first time a given id is shown, so later calls
		// reuse the cached dialog and no new ProgressThread is started.
		showDialog(__SETUP_PROGRESS_DIALOG);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Both cases overwrite progressDialog and progressThread. The handler therefore updates
		// whichever dialog was created last.
		switch (id) {

		case __SETUP_PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Finishing initial install ...");
			progressThread = new ProgressThread(handler, __SETUP_PROGRESS_DIALOG);
			progressThread.start();
			dialog = progressDialog;
			break;

		case __START_PROGRESS_DIALOG: {
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage("Starting server ...");
			progressThread = new ProgressThread(handler, __START_PROGRESS_DIALOG);
			progressThread.start();
			dialog = progressDialog;
		}
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	// Define the Handler that receives messages from the thread and update the
	// progress
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Progress arrives in arg2. A value of 100 or more, for example arg2=100, dismisses
			// the setup dialog.
			int total = msg.arg2;
			progressDialog.setProgress(total);
			if (total >= 100) {
				dismissDialog(__SETUP_PROGRESS_DIALOG);
			}
		}
	};

	/*****************
	 * Nested thread that reports progress to the UI handler
	 *
	 *****************/
	class ProgressThread extends Thread {

		// Handler of the thread
		private Handler _handler;

		// Remembers the state of the thread
		int mReason;

		// Constructor with an argument that specifies Handler on main thread
		// to which messages will be sent by this thread.

		public ProgressThread(Handler handler, int action) {
			_handler = handler;
			// Holds the dialog id this thread was created for.
			mReason = action;
		}

		void runStart() {

		}

		// Sends message to Handler on UI thread to get it to display the current
		// progress value
		public void sendProgressUpdate(int total) {
			// obtainMessage takes a pooled Message already targeted at _handler. sendMessage
			// queues it on the handler's thread, so the dialog is only touched there.
			Message msg = _handler.obtainMessage();
			msg.arg2 = total;
			_handler.sendMessage(msg);
		}
	}

	boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service, and the match is by class name.
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		String clsName = HttpService.class.getName();
		for (int i = 0; i < services.size(); i++) {
			ActivityManager.RunningServiceInfo service = services.get(i);
			if (clsName.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDestroy() {
		if (mStateManager != null) {
			// Clearing the field after unregistering keeps a second onDestroy from unregistering
			// the same receiver again.
			unregisterReceiver(mStateManager);
			mStateManager = null;
		}
		super.onDestroy();
	}

	class HttpServiceStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			runOnUiThread(new Runnable() {
				public void run() {
				}
			});

		}
	}

	@Override
	public void onClick(View v) {
		if (v == mJettyBtn) {
			
			final Intent jettyIntent;
			// Any label other than START_LBL, including SRV_RUNNING_LBL, leads to the stop branch.
			if (mJettyBtn.getText().equals(START_LBL)) {
				jettyIntent = new Intent(this, HttpService.class);
				// The port is passed as the string "8080", along with NIO on, SSL off and the
				// console password.
				jettyIntent.putExtra(__PORT, __PORT_DEFAULT);
				jettyIntent.putExtra(__NIO, true);
				jettyIntent.putExtra(__SSL, false);
				jettyIntent.putExtra(__CONSOLE_PWD, "admin");
				startService(jettyIntent);
				// URLs are printed right after startService returns, which may be before the
				// service has actually begun listening.
				printServerUrls();				
				mJettyBtn.setText(STOP_LBL);
			} else {
				// Kill the service
				jettyIntent = new Intent(this, HttpService.class);
				jettyIntent.putExtra(__PORT, __PORT_DEFAULT);
				jettyIntent.putExtra(__NIO, true);
				jettyIntent.putExtra(__SSL, false);
				jettyIntent.putExtra(__CONSOLE_PWD, "admin");			
				// stopService identifies the service by its component class HttpService.
				stopService(jettyIntent);

				// clear is false, so the message is appended below the URL list that is already
				// shown.
				consolePrint(getString(R.string.HTTPServerisnotrunning), false);
				mJettyBtn.setText(START_LBL);
			}
		}
	}

	class ConsoleScrollTask implements Runnable {
		@Override
		public void run() {
			// FOCUS_DOWN scrolls to the end of the content so the newest line is visible.
			mConsoleScroller.fullScroll(View.FOCUS_DOWN);
		}
	}	
}
