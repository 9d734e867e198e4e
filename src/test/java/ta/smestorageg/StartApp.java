/*
 * Drives the app from launch until a login screen shows, recording each screen on the way. start
 * numbers the screens from 1 and moves on with Screens.follow; show prints each screen's class,
 * title and visible texts, then saves its screenshot.
 */
package ta.smestorageg;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.SplashForm;

/**
 * Starts the app under Robolectric, its host here: the storage stand-in with one account
 * (-Dlogin, -Dpassword; demo / demo123 by default), SplashForm, then every screen the app starts
 * until the login screen shows. Prints each screen's title and texts and saves it as a PNG under
 * target/screens/. Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Screens screens = new Screens(System.getProperty("login", "demo"), System.getProperty("password", "demo123"));
		try {
			System.out.println("Storage stand-in at " + screens.mAddress + " with account " + screens.mLogin);
			Intent launcher = new Intent(Intent.ACTION_MAIN);
			// Main action with the launcher category, as a home-screen tap sends.
			launcher.addCategory(Intent.CATEGORY_LAUNCHER);
			Activity screen = screens.launch(SplashForm.class, launcher);
			int n = 1;
			show(screen, n);
			// If no LoginForm ever shows, follow's 20-second wait throws and the finally still
			// stops the server.
			while (!(screen instanceof LoginForm)) {
				screen = screens.follow(screen);
				show(screen, ++n);
			}
		} finally {
			screens.stop();
		}
	}

	static void show(Activity screen, int n) throws Exception {
		// Example: the third screen, a LoginForm, is saved as 3-LoginForm.png.
		String name = n + "-" + screen.getClass().getSimpleName();
		System.out.println("== " + screen.getClass().getName() + ": " + screen.getTitle());
		for (String text : Screens.visibleTexts(screen)) {
			System.out.println("   " + text);
		}
		System.out.println("   screenshot: " + Screens.screenshot(screen, name));
	}
}
