package com.belvator.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.veltaro.activity.welcome_mobile;
import com.veltaro.utility.commonFunction;

/** Jobs J1-J5: the start, the welcome screen, log in and registration. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartTest {
	private TestBackend backend;
	private veltaroApp app;

	@Before
	public void setUp() throws Exception {
		backend = new TestBackend();
		app = (veltaroApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Runs the main looper until the activity starts another one, or about ten seconds pass. */
	static Intent nextStarted(Activity a) throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(a).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void storedCredentialsLogInSilentlyAndOpenTheMainScreen() throws Exception {
		backend.register("alice01", "secret01");
		app.getUserServer().setUser("alice01", "secret01");
		app.onCreate(); // the next start of the app, with the user stored

		welcome_mobile welcome = Robolectric.buildActivity(welcome_mobile.class).setup().get();
		Intent next = nextStarted(welcome);

		assertNotNull("the welcome screen switches on the login broadcast", next);
		assertEquals(commonFunction.getMAIN_ACTIVITY(), next.getAction());
		assertEquals(main.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
		assertTrue("the token is kept", app.getUserServer().getAuthorization().length() >= 10);
	}
}
