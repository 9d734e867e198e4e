/*
 * Checks that SplashForm hands over to LoginForm and finishes, also when writing to storage is
 * refused. setUp gives each test a fresh Screens with the demo account, and tearDown stops its
 * server.
 */
package ta.smestorageg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import ta.smestorageg.forms.LoginForm;
import ta.smestorageg.forms.SplashForm;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	Screens mScreens;

	@Before
	public void setUp() throws Exception {
		mScreens = new Screens("demo", "demo123");
	}

	@After
	public void tearDown() {
		mScreens.stop();
	}

	@Test
	public void splashLeadsToLogin() {
		Activity splash = mScreens.launch(SplashForm.class, new Intent(Intent.ACTION_MAIN));
		Activity next = mScreens.follow(splash);
		assertTrue(next instanceof LoginForm);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashGoesOnToLoginWhenTheUserRefusesAPermission() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Built without Screens.launch, so no idle runs before the permission request is
		// inspected.
		ActivityController<SplashForm> c = Robolectric.buildActivity(SplashForm.class, new Intent(Intent.ACTION_MAIN)).setup();
		PermissionsRequest request = shadowOf(c.get()).getLastRequestedPermission();
		assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
		// The permission dialog covers the splash; the user refuses, and the splash resumes.
		assertTrue(shadowOf(c.get()).getNextStartedActivity().getAction().endsWith("REQUEST_PERMISSIONS"));
		c.pause();
		// Results are the current grant states, so the refused permission comes back denied and
		// the rest granted.
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = c.get().checkSelfPermission(request.requestedPermissions[i]);
		}
		// Delivered directly, as the system would after the dialog.
		c.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		c.resume();
		assertTrue(mScreens.follow(c.get()) instanceof LoginForm);
	}
}
