/*
 * Drives the photo album, the file browser and downloads end to end under Robolectric, against a
 * TestBackend built fresh for each test with one registered, logged-in account. Each test seeds
 * files on the backend with put, builds the activity and clicks its lists, grids and dialogs
 * directly, while waitFor polls for results that arrive asynchronously. browseDocs is the shared
 * way into PC1/Docs, so a test that uses it must first seed at least one file under that path.
 * Downloads are checked by reading the saved file back from disk.
 */
package com.belvator.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.belvator.backup.TestBackend.nextStarted;
import static com.belvator.backup.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.veltaro.dati.AlbumNode;
import com.veltaro.dati.WebDavNode;

/** Jobs J9-J11: the photo album and viewer, the file browser, downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class BrowseTest {
	private TestBackend backend;
	private veltaroApp app;

	@Before
	public void setUp() throws Exception {
		backend = new TestBackend();
		backend.register("alice01", "secret01");
		// The logged-in app supplies getSavePath, where the download tests look for saved files.
		app = backend.logIn("alice01");
	}

	@After
	public void tearDown() {
		// Runs after every test, whatever its outcome, so each setUp starts with a new backend.
		backend.stop();
	}

	/**
	 * Encodes a blank 8x8 RGB image as real JPEG bytes, giving the album something it can decode
	 * into thumbnails.
	 */
	private static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Finds the fragment in the given container and unwraps its pull-to-refresh list to the plain
	 * ListView, whose adapter and header count the tests read.
	 */
	private static ListView list(Activity a, int container) {
		return ((PullToRefreshListView) a.getFragmentManager().findFragmentById(container).getView().findViewById(R.id.lista)).getRefreshableView();
	}

	/**
	 * Rows count from the first data row: the header views are skipped, so with one header, row 0
	 * clicks position 1. The view passed is null and the id 0.
	 */
	private static void click(ListView l, int row) {
		l.performItemClick(null, row + l.getHeaderViewsCount(), 0);
	}

	/**
	 * The adapter index includes headers, so callers pass getHeaderViewsCount() to read the first
	 * data row.
	 */
	private static String davName(Adapter a, int row) {
		return ((WebDavNode) a.getItem(row)).getDisplayName();
	}

	/**
	 * Indexes the grid's laid-out children rather than adapter positions, then clicks the
	 * thumbnail inside that child.
	 */
	private static void tap(PullToRefreshGridView grid, int item) {
		grid.getRefreshableView().getChildAt(item).findViewById(R.id.photo_thumb).performClick();
	}

	/** Opens PC1/Docs, whose first file is named first, in the file browser. */
	private FileBrowser browseDocs(String first) throws Exception {
		FileBrowser fb = Robolectric.buildActivity(FileBrowser.class).setup().get();
		ListView l = list(fb, R.id.frag_contcont);
		// The root list must settle on exactly one data row, the computer PC1.
		assertTrue(waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() - l.getHeaderViewsCount() == 1));
		click(l, 0); // PC1
		// Once PC1 opens, its first entry must be the Docs folder.
		assertTrue(waitFor(() -> "Docs".equals(davName(l.getAdapter(), l.getHeaderViewsCount()))));
		click(l, 0);
		// Docs is open once its first entry is the expected file, which depends on how the
		// backend's files sort.
		assertTrue(waitFor(() -> first.equals(davName(l.getAdapter(), l.getHeaderViewsCount()))));
		return fb;
	}

	@Test
	public void albumListsYearMonthAndPhotosAndTheViewerSharesTheShownPhoto() throws Exception {
		// GregorianCalendar months are zero-based, so 4 is May.
		long may2014 = new GregorianCalendar(2014, 4, 10, 12, 0).getTimeInMillis();
		backend.put("alice01", "PC1/Photos/first.jpg", jpeg(), may2014);
		// One minute later, in the same month, so the album groups both photos under one year and
		// one month.
		backend.put("alice01", "PC1/Photos/second.jpg", jpeg(), may2014 + 60000);
		main m = Robolectric.buildActivity(main.class, new Intent().putExtra("photo_album", true)).setup().get();
		AlbumFragment album = (AlbumFragment) m.getFragmentManager().findFragmentById(R.id.frag_contcont);
		PullToRefreshGridView grid = (PullToRefreshGridView) album.getView().findViewById(R.id.griglia_photo);

		// Mode 0 shows a single tile for the year 2014.
		assertTrue(waitFor(() -> grid.getRefreshableView().getChildCount() == 1));
		assertEquals("2014", ((AlbumNode) grid.getRefreshableView().getAdapter().getItem(0)).getTitle());
		tap(grid, 0);
		// Tapping the year switches to mode 1, the months, where the one entry links to 2014-05.
		assertTrue(waitFor(() -> album.getCurrentMode() == 1 && grid.getRefreshableView().getChildCount() == 1));
		assertEquals("2014-05", ((AlbumNode) grid.getRefreshableView().getAdapter().getItem(0)).getLink());
		tap(grid, 0);
		// Tapping the month switches to mode 2, the two photos.
		assertTrue(waitFor(() -> album.getCurrentMode() == 2 && grid.getRefreshableView().getChildCount() == 2));
		Adapter photos = grid.getRefreshableView().getAdapter();
		// The second thumbnail has to be loaded before the viewer is opened.
		assertTrue(waitFor(() -> ((ImageView) grid.getRefreshableView().getChildAt(1).findViewById(R.id.photo_thumb)).getDrawable() != null));

		tap(grid, 0);
		assertTrue(waitFor(() -> shadowOf(m).peekNextStartedActivityForResult() != null));
		// The album starts the viewer for a result; the test builds the viewer itself from that
		// intent.
		Intent show = shadowOf(m).getNextStartedActivityForResult().intent;
		ViewImage viewer = Robolectric.buildActivity(ViewImage.class, show).setup().get();
		// The viewer opens on the tapped first photo, so next moves the pager to index 1.
		viewer.findViewById(R.id.next_image).performClick();
		assertEquals(1, ((ViewPager) viewer.findViewById(R.id.view_pager)).getCurrentItem());
		// Share returns the photo now shown, the second one, not the one tapped, under the extra
		// "shareme".
		viewer.findViewById(R.id.action_share_photo).performClick();
		AlbumNode shared = shadowOf(viewer).getResultIntent().getParcelableExtra("shareme");
		assertEquals(((AlbumNode) photos.getItem(1)).getTitle(), shared.getTitle());
		// Takes the viewer's launch off the queue of started activities, so nextStarted below
		// reads the intent the share opens.
		shadowOf(m).getNextStartedActivity();
		shadowOf(m).receiveResult(show, Activity.RESULT_OK, shadowOf(viewer).getResultIntent()); // the album opens the share
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() - 1, 0); // e-mail
		// The e-mail intent carries the photo's title as its subject.
		assertEquals(shared.getTitle(), nextStarted(m).getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void browserOpensAFolderShowsAFileAndGoesBack() throws Exception {
		backend.put("alice01", "PC1/Docs/report.pdf", "pdf".getBytes(), System.currentTimeMillis());
		FileBrowser fb = browseDocs("report.pdf");
		ListView l = list(fb, R.id.frag_contcont);
		// Clicking a file shows it in the BROWSESIDE side panel instead of navigating.
		click(l, 0);
		View side = fb.getFragmentManager().findFragmentByTag("BROWSESIDE").getView();
		assertEquals("report.pdf", ((TextView) side.findViewById(R.id.vf_currentfile)).getText().toString());
		assertTrue(waitFor(() -> ((ImageView) side.findViewById(R.id.vf_img)).getDrawable() != null));

		// Back leaves Docs, and the list returns to PC1, whose first entry is Docs.
		fb.onBackPressed();
		assertTrue(waitFor(() -> "Docs".equals(davName(l.getAdapter(), l.getHeaderViewsCount()))));
	}

	@Test
	public void downloadSavesTheServersBytesAndAnAbortLeavesNoFinishedFile() throws Exception {
		// big is 8 << 20 = 8,388,608 zero bytes, large enough for the abort to land mid-transfer.
		// small holds 70000 bytes from a fixed seed, so the contents repeat on every run.
		byte[] small = new byte[70000], big = new byte[8 << 20];
		new Random(1).nextBytes(small);
		backend.put("alice01", "PC1/Docs/big.bin", big, System.currentTimeMillis());
		backend.put("alice01", "PC1/Docs/notes.txt", small, System.currentTimeMillis());
		// big.bin sorts first and notes.txt second, which the row clicks below rely on.
		FileBrowser fb = browseDocs("big.bin");
		ListView l = list(fb, R.id.frag_contcont);
		View preview = fb.getFragmentManager().findFragmentByTag("BROWSESIDE").getView().findViewById(R.id.vf_preview);

		click(l, 1); // notes.txt
		// Preview on a file asks first, in a dialog titled with the file's name, and the positive
		// button confirms the download.
		preview.performClick();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "notes.txt".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued main-thread work, so the finished download starts its view intent.
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(fb).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		File saved = new File(open.getData().getPath());
		// The file lands in a folder with the same name as the app's save path.
		assertEquals(new File(app.getSavePath()).getName(), saved.getParentFile().getName());
		assertArrayEquals(small, Files.readAllBytes(saved.toPath()));

		click(l, 0); // big.bin
		preview.performClick();
		// 300 ms of main-looper time lets the download dialog fragment, tagged "dialog", appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the download starts
		DialogFragment down = (DialogFragment) fb.getFragmentManager().findFragmentByTag("dialog");
		// button1 in the download dialog stops the transfer.
		down.getDialog().findViewById(R.id.button1).performClick();
		Thread.sleep(2000); // time enough for the whole file had it gone on
		// Runs whatever the download thread posted back to the main thread after the stop.
		shadowOf(Looper.getMainLooper()).idle();
		File aborted = new File(saved.getParentFile(), "big.bin");
		// Passes if the file was never created, or if it is shorter than the server's copy.
		assertTrue(!aborted.exists() || aborted.length() < big.length);
	}

	@Test
	public void aDownloadClosedAtOnceNeverStarts() throws Exception {
		backend.put("alice01", "PC1/Docs/notes.txt", new byte[100], System.currentTimeMillis());
		FileBrowser fb = browseDocs("notes.txt");
		click(list(fb, R.id.frag_contcont), 0);
		fb.getFragmentManager().findFragmentByTag("BROWSESIDE").getView().findViewById(R.id.vf_preview).performClick();
		// Commits the pending fragment transaction at once, so the "dialog" fragment can be found
		// and closed before any looper time passes.
		fb.getFragmentManager().executePendingTransactions();
		((DialogFragment) fb.getFragmentManager().findFragmentByTag("dialog")).getDialog().onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // past the download's start
		// Gives any background transfer real time, in case it started despite the close.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		// Closing the dialog before the download started must leave no saved file.
		assertFalse(new File(app.getSavePath(), "notes.txt").exists());
	}
}
