/*
 * Checks the app's start screens against the test server: the silent login of a stored user, the
 * welcome screen's free-space line and tour, logging in, and registration. Each test starts from a
 * fresh server and app process made in setUp. The start, open and send helpers drive the welcome
 * screen and the login form the way a user would; open and send are also used by other test
 * classes. Most checks poll the main looper with waitFor, because server replies arrive on other
 * threads.
 */
package com.belvator.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belvator.backup.TestBackend.nextStarted;
import static com.belvator.backup.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.veltaro.activity.login_mobile;
import com.veltaro.activity.welcome_mobile;
import com.veltaro.server.userserver;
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
		app = backend.startApp(null);
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * setup runs the whole create, start and resume sequence, so the activity's start-up work,
	 * such as the silent login, begins at once.
	 */
	private static welcome_mobile start() {
		return Robolectric.buildActivity(welcome_mobile.class).setup().get();
	}

	/** login_mobile as a welcome button starts it. */
	static login_mobile open(int button) {
		welcome_mobile welcome = start();
		welcome.findViewById(button).performClick();
		// The login screen is built from the intent that the welcome button actually started, so
		// any extras that choose login or registration reach it.
		return Robolectric.buildActivity(login_mobile.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
	}

	/** Types user, password (and the repeated one) and presses the form's button. */
	static void send(login_mobile a, String user, String... pw) {
		((TextView) a.findViewById(R.id.username)).setText(user);
		((TextView) a.findViewById(R.id.password)).setText(pw[0]);
		// Only a call with two passwords fills the repeat field, which only the registration form
		// checks.
		if (pw.length > 1)
			((TextView) a.findViewById(R.id.repassword)).setText(pw[1]);
		a.findViewById(R.id.buttonreg).performClick();
	}

	@Test
	public void storedCredentialsLogInSilentlyAndOpenTheMainScreen() throws Exception {
		backend.register("alice01", "secret01");
		// The new start stores the user with the password the account was registered with, so the
		// silent login succeeds.
		app = backend.startApp("alice01"); // the next start of the app, with the user stored
		welcome_mobile welcome = start();
		Intent next = nextStarted(welcome);

		assertNotNull("the welcome screen switches on the login broadcast", next);
		assertEquals(commonFunction.getMAIN_ACTIVITY(), next.getAction());
		// The intent carries only an action, so the manifest is asked which activity it resolves
		// to.
		assertEquals(main.class.getName(), app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
		assertTrue("the token is kept", app.getUserServer().getAuthorization().length() >= 10);
	}

	@Test
	public void welcomeShowsTheServersFreeSpaceAndTheTourCloses() throws Exception {
		// (?s) lets .* run across lines, so the whole reply is replaced by the text after
		// "free_space=" up to the next newline; for example, "code=X\nfree_space=5 GB\n" gives "5
		// GB".
		String free = backend.post("/api/freeinfo", "").replaceAll("(?s).*free_space=([^\n]*).*", "$1");
		welcome_mobile welcome = start();
		TextView line = (TextView) welcome.findViewById(R.id.infoLineOne);
		assertTrue(waitFor(() -> welcome.getString(R.string.login_welcome_lineone_format, free).equals(line.getText().toString())));

		assertNotNull("the tour opens on the first start", welcome.getSupportFragmentManager().findFragmentByTag("welcome"));
		welcome.findViewById(R.id.wizard_skip).performClick();
		// Fragment removal is committed on the main looper, so it is run before the fragment
		// manager is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(welcome.getSupportFragmentManager().findFragmentByTag("welcome"));

		// A second welcome screen in the same process shows whether the closed tour is remembered
		// past a single activity.
		welcome_mobile again = start();
		assertNull("it stays closed", again.getSupportFragmentManager().findFragmentByTag("welcome"));
		again.findViewById(R.id.rivedi_tour).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("review tour reopens it", again.getSupportFragmentManager().findFragmentByTag("welcome"));
		again.findViewById(R.id.learmore).performClick();
		assertEquals(again.getString(R.string.home_learnmore_url), shadowOf(again).getNextStartedActivity().getDataString());
	}

	@Test
	public void logInWithWrongThenRightPassword() throws Exception {
		backend.register("carol01", "secret01");
		login_mobile login = open(R.id.button1);
		send(login, "Carol01", "wrong01");
		assertTrue(waitFor(() -> login.getString(R.string.login_ko).equals(ShadowToast.getTextOfLatestToast())));

		send(login, "Carol01", "secret01");
		ViewFlipper steps = (ViewFlipper) login.findViewById(R.id.flipperLayout);
		// Child 2 of the flipper is the first-run step that follows a successful login.
		assertTrue("the first-run step follows", waitFor(() -> steps.getDisplayedChild() == 2));
		userserver stored = new userserver(app);
		assertEquals("carol01", stored.getUserName());
		assertTrue(stored.getAuthorization().length() >= 10);
		File devices = new File(backend.data, "users/carol01/devices.txt");
		// Device registration comes after login on another request, so the test waits for the
		// server to write the file.
		assertTrue("the device is registered with the user's token", waitFor(devices::isFile));
		assertTrue(new String(Files.readAllBytes(devices.toPath()), "UTF-8").contains("\ttablet\tandroid\t"));

		login.findViewById(R.id.buttonfirstskip).performClick();
		assertEquals(commonFunction.getMAIN_ACTIVITY(), nextStarted(login).getAction());
	}

	@Test
	public void registrationCreatesTheUserAndRefusesDifferentPasswords() throws Exception {
		login_mobile reg = open(R.id.button2);
		// Mismatched passwords must be refused in the form itself, with the toast shown before any
		// looper work.
		send(reg, "Dave@Example.com", "secret02", "secret03");
		assertEquals(reg.getString(R.string.register_ko), ShadowToast.getTextOfLatestToast());
		Thread.sleep(500); // a request, had one gone, would be answered by now
		// "%40" is the URL-encoded "@", so the check logs in with the lowercase form of the typed
		// address; resp=0 means no account exists.
		assertTrue("no account made", backend.post("/api/login", "u=dave%40example.com&p=secret02").startsWith("resp=0"));

		send(reg, "Dave@Example.com", "secret02", "secret02");
		ViewFlipper steps = (ViewFlipper) reg.findViewById(R.id.flipperLayout);
		assertTrue(waitFor(() -> steps.getDisplayedChild() == 2));
		assertEquals(reg.getString(R.string.register_ok), ShadowToast.getTextOfLatestToast());
		assertTrue(backend.post("/api/login", "u=dave%40example.com&p=secret02").startsWith("resp=1"));
	}

	@Test
	public void buyButtonStaysHiddenWithoutBilling() {
		// No billing service is available under Robolectric, so the buy button must be GONE and
		// not merely invisible.
		assertEquals(View.GONE, start().findViewById(R.id.button3).getVisibility());
	}
}
