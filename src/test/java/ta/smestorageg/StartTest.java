package ta.smestorageg;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
