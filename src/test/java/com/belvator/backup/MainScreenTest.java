/*
 * Checks the main screen's list of most recent files, its detail panel and long-press menu, and
 * the search activity, against a TestBackend built for each test with one registered account.
 * Files are seeded with modification times offset from T, so their order is known in advance. rows
 * reads what the list shows and returns an empty list while the list is hidden. The result of
 * waitFor is not asserted here; if a wait times out, the assertion after it fails instead.
 */
package com.belvator.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static com.belvator.backup.TestBackend.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** Jobs J7 (most recent files and their details) and J8 (search). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MainScreenTest {
	/**
	 * Fixed epoch-millis base for seeded files; offsets such as T + 60000 make a file one minute
	 * newer.
	 */
	private static final long T = 1400000000000L;
	private TestBackend backend;

	@Before
	public void setUp() throws Exception {
		backend = new TestBackend();
		backend.register("alice01", "secret01");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** The names the list rows show. */
	private static List<String> rows(Activity a) {
		List<String> n = new ArrayList<String>();
		ListView l = ((PullToRefreshListView) a.findViewById(R.id.lista)).getRefreshableView();
		// Reads only the children laid out, not the whole adapter. A hidden list yields no names,
		// which the no-result check relies on.
		if (l.isShown())
			for (int i = 0; i < l.getChildCount(); i++)
				n.add(((TextView) l.getChildAt(i).findViewById(R.id.titleView1)).getText().toString());
		return n;
	}

	/**
	 * Synthesizes a drag at x=100 from y=10 down to y=400 over 100 ms, the gesture that makes the
	 * pull-to-refresh list reload.
	 */
	private static void pullDown(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	@Test
	public void mostRecentFileShowsAndTapShowsItsDetails() throws Exception {
		backend.put("alice01", "PC1/Documents/report.pdf", new byte[1234], T);
		main m = backend.openMain("alice01");
		waitFor(() -> !rows(m).isEmpty());
		assertEquals(List.of("report.pdf"), rows(m));

		// Added after the screen has loaded, so it shows only after the pull; being newer, it
		// lists first.
		backend.put("alice01", "PC1/Pictures/beach.png", new byte[10], T + 60000);
		pullDown(m.findViewById(R.id.lista));
		waitFor(() -> rows(m).size() == 2);
		assertEquals(List.of("beach.png", "report.pdf"), rows(m));

		ListView l = ((PullToRefreshListView) m.findViewById(R.id.lista)).getRefreshableView();
		// Selects the second row, report.pdf, which fills the detail panel.
		shadowOf(l).performItemClick(1);
		ImageView thumb = (ImageView) m.findViewById(R.id.vf_img);
		waitFor(() -> thumb.getDrawable() != null);
		assertNotNull(thumb.getDrawable());
		assertEquals("report.pdf", ((TextView) m.findViewById(R.id.vf_currentfile)).getText().toString());
		LinearLayout info = (LinearLayout) m.findViewById(R.id.vf_info);
		// Each detail is an even-indexed child whose second child holds the value; odd-indexed
		// children are skipped.
		String[] details = new String[info.getChildCount() / 2];
		for (int i = 0; i < details.length; i++)
			details[i] = ((TextView) ((LinearLayout) info.getChildAt(2 * i)).getChildAt(1)).getText().toString();
		// Built with the default locale's short date and time style, matching the panel's text.
		String date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(T));
		// The path is relative to the computer, and 1234 bytes / 1024 = 1.205 is shown as "1.21
		// kb".
		assertArrayEquals(new String[] { "Documents/report.pdf", "1.21 kb", date, "PC1" }, details);

		// A long press on the first row offers exactly Download and Share.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(0), 0, 0);
		assertArrayEquals(new CharSequence[] { "Download", "Share" }, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
	}

	@Test
	public void searchByTextAndByTagListsOnlyMatches() throws Exception {
		backend.put("alice01", "PC1/Music/song.mp3", new byte[10], T);
		backend.put("alice01", "PC1/Docs/holiday-notes.txt", new byte[10], T + 1000);
		// The times ascend, so holiday.jpg is newest and is expected to list before
		// holiday-notes.txt.
		backend.put("alice01", "PC1/Photos/holiday.jpg", new byte[10], T + 2000);
		backend.put("alice01", "PC1/Docs/budget.xls", new byte[10], T + 3000);
		main m = backend.openMain("alice01");
		// The search menu item starts cerca, which the test builds from that intent.
		shadowOf(m).clickMenuItem(R.id.menu_s);
		Intent search = shadowOf(m).getNextStartedActivity();
		cerca c = Robolectric.buildActivity(cerca.class, search).setup().get();
		EditText text = (EditText) c.findViewById(R.id.searchText);
		View go = c.findViewById(R.id.startSearchBtm);

		text.setText("holiday");
		go.performClick();
		waitFor(() -> !rows(c).isEmpty());
		assertEquals(List.of("holiday.jpg", "holiday-notes.txt"), rows(c));

		GridView tags = (GridView) c.findViewById(R.id.searchbuttongrid);
		text.setText("");
		// Tapping the first tag turns the audio filter on; tapping it again turns it off.
		tags.performItemClick(tags.getChildAt(0), 0, 0); // audio
		go.performClick();
		waitFor(() -> rows(c).size() == 1);
		assertEquals(List.of("song.mp3"), rows(c));

		tags.performItemClick(tags.getChildAt(0), 0, 0); // audio off
		text.setText("bu");
		go.performClick();
		// There is no condition to wait for, so the test lets 2 s pass before checking.
		long end = System.currentTimeMillis() + 2000;
		waitFor(() -> System.currentTimeMillis() > end);
		assertEquals(c.getString(R.string.search_error), ShadowToast.getTextOfLatestToast());
		// The search for "bu" is expected to end in the error toast, with the earlier result left
		// in place.
		assertEquals("no request for budget.xls", List.of("song.mp3"), rows(c));

		text.setText("nothing");
		go.performClick();
		// With no match, the no-result view shows and the list is hidden, so rows is empty.
		waitFor(() -> c.findViewById(R.id.mainNoResult).isShown());
		assertEquals(List.of(), rows(c));
	}
}
