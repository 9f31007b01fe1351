/*
 * Checks sharing a stored file by e-mail from the main screen's detail panel, end to end against
 * the test server. Setup stores one file for a logged-in user, waits for the list to fill from the
 * server and opens the file's panel. The share helper taps share, picks the chooser's last entry
 * and returns the activity that was started. The tests then check the mail intent, the share
 * record the server wrote, and that the link's code serves the file. They also check that an
 * unknown token or a stopped server starts nothing.
 */
package com.belvator.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belvator.backup.TestBackend.nextStarted;
import static com.belvator.backup.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltaro.utility.commonFunction;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job J12: share a file from the detail panel of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class ShareTest {
	private TestBackend backend;
	private veltaroApp app;
	private main screen;

	@Before
	public void setUp() throws Exception {
		backend = new TestBackend();
		backend.register("alice01", "secret01");
		backend.put("alice01", "laptop/Docs/report 2014.pdf", "quarterly figures".getBytes("UTF-8"), 1400000000000L);
		screen = backend.openMain("alice01");
		app = (veltaroApp) screen.getApplication();
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.lista)).getRefreshableView();
		// The list adapter is filled asynchronously from the server, so clicking before it has
		// items would have nothing to open.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0); // the detail panel opens on the file
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** Taps the panel's share button, chooses e-mail (the chooser's last item) and returns the activity started, or null. */
	private Intent share() throws InterruptedException {
		screen.findViewById(R.id.vf_share).performClick();
		// The chooser appears only after the click is processed on the looper, so the test waits
		// for it to be showing before it is cast and used.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(chooser).clickOnItem(chooser.getListView().getCount() - 1);
		return nextStarted(screen);
	}

	@Test
	public void emailShareCarriesTheLinkTheServerKeeps() throws Exception {
		Intent mail = share();

		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("report 2014.pdf", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String link = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(link, link.startsWith(commonFunction.getSharePrefixUrl()));
		// The share code is whatever follows the fixed prefix; for example, a link made of the
		// prefix plus "k3" gives the code "k3".
		String code = link.substring(commonFunction.getSharePrefixUrl().length());
		String kept = new String(Files.readAllBytes(new File(backend.data, "shares.txt").toPath()), "UTF-8");
		// The server keeps one tab-separated record per share: the code, then "new", the owner and
		// the stored path. Only that leading part is matched, so later fields can vary.
		assertTrue(kept, kept.startsWith(code + "\tnew\talice01\tlaptop/Docs/report 2014.pdf\t"));
		// Posting to /s/ followed by the code must return the file's exact bytes, which proves the
		// link resolves to the right file.
		assertEquals("quarterly figures", backend.post("/s/" + code, ""));
	}

	@Test
	public void aRefusedShareSendsNothing() throws Exception {
		// The app keeps this token, so the share request goes out with credentials the server
		// rejects.
		app.getUserServer().setAuthorization("token=expired000000"); // a token the server does not know
		assertNull(share());
		assertEquals(app.getString(R.string.share_error0), ShadowToast.getTextOfLatestToast());

		// With the server stopped, the request fails at the connection level, and the app must
		// still start no activity and leave no share record.
		backend.stop();
		assertNull(share());
		assertTrue(!new File(backend.data, "shares.txt").exists());
	}
}
