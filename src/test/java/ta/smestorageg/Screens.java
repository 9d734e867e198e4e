/*
 * Use one instance per test: launch, follow and returnResult drive the activities, and stop ends
 * the server. idle is the one pump, delivering queued service starts and stops before advancing
 * the main looper 100 ms, and waitFor repeats it until a condition holds. The service map and
 * start counter are static and outlive an instance; the constructor clears the map, so two
 * instances cannot run side by side.
 */
package ta.smestorageg;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StorageServer;
import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.SplashForm;
import ta.smestorageg.lib.R;
import ta.smestorageg.utils.NetworkService;
import ta.smestorageg.utils.SettingsStore;

/**
 * Does the host's part for the start and the tests: runs the storage stand-in with one account,
 * points the app's server address setting at it, grants what SplashForm asks for, and follows the
 * activities the app itself starts (Robolectric starts none by itself). Services the app starts
 * run as Android runs them: one instance per service class gets each started intent, and
 * bindService gets that instance's binder.
 */
public class Screens {

	/**
	 * Granted to the application in the constructor; a test can deny one afterwards, as StartTest
	 * does for storage writing.
	 */
	public static final String[] PERMISSIONS = { Manifest.permission.INTERNET,
			Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK,
			Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.USE_FINGERPRINT };

	public final StorageServer mServer;
	public final String mLogin;
	public final String mPassword;
	public final String mAddress;

	/** The running instance of each service class. */
	static final Map<Class<?>, Service> sServices = new HashMap<>();
	/**
	 * Start id passed to onStartCommand, new for each start; it is never reset, so it keeps
	 * growing across tests.
	 */
	static int sStartId;

	public Screens(String login, String password) throws IOException {
		mLogin = login;
		mPassword = password;
		// The app keeps its login in statics across activities; every run starts logged out.
		LoginForm.mLastUser = null;
		LoginForm.mLastPass = null;
		SplashForm.HAS_OAUTH_LOGIN = false;
		// A fresh temporary folder each time, so no account files carry over between tests.
		mServer = new StorageServer(Files.createTempDirectory("standin").toFile());
		mServer.addAccount(login, password);
		mAddress = mServer.start();
		// Written before any activity exists, so the app's first request already goes to this
		// server.
		new SettingsStore(RuntimeEnvironment.getApplication()).setSrvAdr(mAddress);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		// Otherwise services of an earlier test would stay in the static map and get this test's
		// intents.
		sServices.clear();
		// NetActivtiesForm binds to NetworkService before any task may have started it.
		service(NetworkService.class);
	}

	/** The service's one instance, created (and its binder registered for bindService) on first use. */
	public static <T extends Service> T service(Class<T> type) {
		Service s = sServices.get(type);
		if (s == null) {
			Application app = RuntimeEnvironment.getApplication();
			Intent intent = new Intent(app, type);
			s = Robolectric.buildService(type, intent).create().get();
			sServices.put(type, s);
			// The binder is taken once, at creation, so every bindService for this intent gets the
			// same one.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), s.onBind(intent));
		}
		return type.cast(s);
	}

	/** Hands each intent the app started a service with to that service's instance. */
	@SuppressWarnings("unchecked")
	static void runStartedServices() {
		Intent intent;
		// Each call removes the intent it returns, so every start reaches its service once.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			try {
				// The service class comes from the intent's component name, so an intent needs an
				// explicit component.
				service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()))
						.onStartCommand(intent, 0, ++sStartId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	public void stop() {
		mServer.stop();
	}

	public <T extends Activity> T launch(Class<T> form, Intent intent) {
		// setup takes the activity through create, start, postCreate, resume and visible; idle
		// then runs work posted during those steps.
		ActivityController<T> controller = Robolectric.buildActivity(form, intent).setup();
		idle();
		return controller.get();
	}

	/** Logs in through LoginForm with the account's login and follows to MainActivity. */
	public MainActivity logIn() {
		LoginForm login = launch(LoginForm.class, new Intent());
		((EditText) login.findViewById(R.id.userName)).setText(mLogin);
		((EditText) login.findViewById(R.id.userPass)).setText(mPassword);
		login.findViewById(R.id.loginBtn).performClick();
		// The cast fails with ClassCastException if the login leads anywhere but MainActivity.
		return (MainActivity) follow(login);
	}

	/** Runs the main looper, and lets background tasks finish, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		// Twenty seconds at most; each round idles and then sleeps 20 ms so background threads can
		// progress. A condition that already holds returns with no idle at all.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Ends each service the app stopped (onDestroy) and lists the running ones, as Android would. */
	static void runStoppedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			// A copy of the keys, so removing an entry inside the loop is allowed.
			for (Class<?> type : new ArrayList<>(sServices.keySet())) {
				if (type.getName().equals(intent.getComponent().getClassName())) {
					sServices.remove(type).onDestroy();
				}
			}
		}
		// The running list is rebuilt on every idle, so ActivityManager reports exactly the
		// instances in the map.
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (Class<?> type : sServices.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, type);
			running.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(running);
	}

	public static void idle() {
		// Starts before stops: a start and a stop queued in one round create the service and then
		// destroy it.
		runStartedServices();
		runStoppedServices();
		// Advances the main looper's clock 100 ms, running tasks due within that window, delayed
		// ones included.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Waits for the next activity the given one starts, and starts it as Android would. */
	public Activity follow(Activity from) {
		// A one-element array lets the lambda hand back the intent, as lambdas capture only
		// effectively final locals.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> form = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
			return launch(form, next[0]);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts a user sees on the activity's screen, top to bottom. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	static void collect(View v, List<String> texts) {
		// isShown checks every ancestor too, so a hidden container skips its whole subtree.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			TextView tv = (TextView) v;
			CharSequence text = tv.getText();
			// Example: an empty field with hint Login is listed as [Login], set apart from typed
			// text.
			if ((text == null || text.length() == 0) && v instanceof EditText && tv.getHint() != null) {
				text = "[" + tv.getHint() + "]";
			}
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's window into target/screens/NAME.png. */
	public static File screenshot(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// Forced to 480 by 800 pixels, so every screenshot has the same size whatever the
		// configured screen.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Does Android's part when a started activity finishes: waits for it to finish and hands its
	 * result to the activity that started it for a result.
	 */
	public static void returnResult(Activity from, Activity to) {
		// Waits for finish, so the result code and intent read next are the ones finish left.
		waitFor(from::isFinishing);
		// Robolectric matches the pending request by the intent that started it, which is why
		// from's own intent is passed.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	/**
	 * Does the browser's part for a WebView: fetches the page it was last asked to load, tells the
	 * page's client it finished, and returns the page's text.
	 */
	public static String browse(WebView view) throws IOException {
		// Only the last URL given to loadUrl is fetched; java.net.URL must be able to open it.
		String url = shadowOf(view).getLastLoadedUrl();
		String page;
		try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Idle then runs whatever the client's onPageFinished posted.
		shadowOf(view).getWebViewClient().onPageFinished(view, url);
		idle();
		return page;
	}
}
