/*
 * Checks two screen flows against a live test server with Robolectric. The settings flow stores 20
 * MB of files for a user and logs in with that user stored. It then opens the settings screen from
 * the main screen's profile menu and checks that the space figures match the server's answer.
 * Logging out must clear the stored user, and the main screen must move on to the welcome screen.
 * The logo flow finds the info widget on the login screen, taps it and compares the dialog's text
 * with the installed version name.
 */
package com.belvator.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.belvator.backup.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;


import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.veltaro.activity.login_mobile;
import com.veltaro.activity.setting_activity;
import com.veltaro.activity.welcome_mobile;
import com.veltaro.server.userserver;
import com.veltaro.widget.ImageInfoView;

/** Jobs J15 (settings: space from the server, logout) and J16 (the login logo's info dialog). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SettingsTest {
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

	@Test
	public void settingsShowTheStoredSpaceAndLogoutGoesBackToWelcome() throws Exception {
		backend.register("carol01", "secret01");
		// 12 << 20 is 12 MiB and 8 << 20 is 8 MiB, which together make the 20 MB the expected
		// figures are based on.
		backend.put("carol01", "PC1/docs/a.pdf", new byte[12 << 20], 1400000000000L);
		backend.put("carol01", "PC1/photos/b.jpg", new byte[8 << 20], 1400000000000L);
		app = backend.logIn("carol01");

		main m = Robolectric.buildActivity(main.class).setup().get();
		// The profile menu starts the settings screen for a result, so the request is kept and the
		// settings activity is built from its intent.
		shadowOf(m).clickMenuItem(R.id.menu_profile);
		ShadowActivity.IntentForResult req = shadowOf(m).getNextStartedActivityForResult();
		setting_activity s = Robolectric.buildActivity(setting_activity.class, req.intent).setup().get();
		TextView free = s.findViewById(R.id.freeSpace);
		// 20 MB stored of the 5 GB plan: 5100 MB free, 99.61 % (the server rounds 0.39 % used)
		waitFor(() -> free.getText().toString().startsWith("4.98GB"));
		assertEquals("carol01", ((TextView) s.findViewById(R.id.userText)).getText().toString());
		assertEquals("4.98GB (99.61%)", free.getText().toString());
		assertEquals("5.00GB", ((TextView) s.findViewById(R.id.totalSpace)).getText().toString());

		s.findViewById(R.id.btmlogout).performClick();
		assertTrue(s.isFinishing());
		// A fresh userserver reads whatever the app persisted, so a false result shows the logout
		// removed the stored user and not just in-memory state.
		assertFalse("no user is stored for the next start", new userserver(app).IsDataValid());
		// Robolectric does not deliver results between activities, so the settings screen's result
		// code is handed to the main screen by hand to trigger its move to the welcome screen.
		shadowOf(m).receiveResult(req.intent, shadowOf(s).getResultCode(), null);
		assertEquals(welcome_mobile.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		assertTrue(m.isFinishing());
	}

	/** The ImageInfoView shown on screen under v, else null. */
	private static ImageInfoView shownLogo(View v) {
		// isShown also needs every ancestor to be visible, so a logo inside a hidden layout is
		// skipped.
		if (v instanceof ImageInfoView && v.isShown())
			return (ImageInfoView) v;
		ImageInfoView found = null;
		// The search is depth-first and stops at the first match because the loop condition checks
		// found.
		for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			found = shownLogo(((ViewGroup) v).getChildAt(i));
		return found;
	}

	@Test
	public void theLoginLogoOpensTheInfoDialogWithTheVersion() throws Exception {
		login_mobile login = StartTest.open(R.id.button1);
		// The click goes to the widget's first child, which opens the dialog.
		shownLogo(login.getWindow().getDecorView()).getChildAt(0).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The expected text comes from the package manager at run time, so the test does not
		// depend on any particular version string.
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
				((TextView) d.findViewById(R.id.textView1)).getText().toString());
	}
}
