package host;

import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltaro.server.UploadService;

import backend.BackendServer;
import device.MediaStoreProvider;

/**
 * The start command's host, the device part only: it starts the replacement server on this machine
 * and runs the app under Robolectric as a tablet would (its Application, the manifest's launcher
 * activity, the activities it starts) with its upload service, a media store over the pictures of
 * target/start/media (or -Ddevice.media) and Wi-Fi; keeps the app's data (preferences, databases) in
 * target/start/device between starts, prints the texts shown and writes target/start/screen.png.
 * Lines on standard input are a person's input: click|longclick <id or text> [position], tap <id or text>,
 * type <id> <text>, menu <id>, pull <id>, notification <id>, network none|wifi|mobile, back, wait <seconds>, quit.
 * Views are named as printed: by id, "#2", "#3"... for the second and third with that name on the screen, and
 * a clickable picture without id by its class (or its own widget's class).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyLoad.ON)
public class Start {
	static final File HOME = new File(System.getProperty("start.home", "target/start"));
	private final List<ActivityController<?>> stack = new ArrayList<ActivityController<?>>();
	/** For each activity on the stack: the intent that started it and its request code (-1: none). */
	private final List<IntentForResult> origins = new ArrayList<IntentForResult>();
	private Application app;
	private CharSequence lastToast;

	@Test
	public void run() throws Exception {
		File tls = new File(HOME, "tls");
		System.setProperty("javax.net.ssl.trustStore", BackendServer.ensureTls(tls));
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
		BackendServer server = new BackendServer(Integer.getInteger("start.port", 8443), new File(HOME, "server"), tls,
				Integer.getInteger("start.segment", 1048576));
		server.start();
		System.setProperty("belvator.server", "https://localhost:" + server.getPort());

		File data = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.belvator.backup-dataDir").toFile();
		copy(new File(HOME, "device"), data);
		// As on a device, the launcher activity is up before the first background task (the silent
		// login) answers: background tasks wait until it is resumed.
		List<Runnable> held = new ArrayList<Runnable>();
		ExecutorService background = Executors.newCachedThreadPool();
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			synchronized (held) {
				if (stack.isEmpty())
					held.add(r);
				else
					background.execute(r);
			}
		});
		app = RuntimeEnvironment.getApplication();
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
		synchronized (held) {
			held.forEach(background::execute);
		}
		// The device: the upload service the app binds, its media store, a Wi-Fi network.
		ComponentName service = new ComponentName(app, UploadService.class);
		IBinder binder = Robolectric.buildService(UploadService.class).create().get().onBind(null);
		for (ServiceConnection c : shadowOf(app).getBoundServiceConnections())
			c.onServiceConnected(service, binder);
		System.setProperty("device.media", System.getProperty("device.media", new File(HOME, "media").getPath()));
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// The person's files are in the device's storage: its Download folder is the media folder.
		File media = new File(System.getProperty("device.media")).getAbsoluteFile();
		media.mkdirs();
		Files.createSymbolicLink(new File(Environment.getExternalStorageDirectory(), "Download").toPath(), media.toPath());
		network("wifi", false);
		settle(3);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
			try {
				command(line.trim().split("\\s+", 3));
			} catch (RuntimeException e) {
				System.out.println("! " + e);
			}
			settle(2);
		}
		copy(new File(data, "shared_prefs"), new File(HOME, "device/shared_prefs"));
		copy(new File(data, "databases"), new File(HOME, "device/databases"));
		server.stop();
	}

	private Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	private void start(Intent intent, int requestCode) throws ClassNotFoundException {
		ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
		if (ri == null) {
			System.out.println("> started outside the app: " + intent + " " + intent.getExtras());
			return;
		}
		Class<? extends Activity> c = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
		if (!stack.isEmpty() && top().getClass() == c && (ri.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
				|| (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
			stack.get(stack.size() - 1).pause().newIntent(intent).resume(); // as on a device: paused for it, resumed after
			return;
		}
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause().stop();
		origins.add(new IntentForResult(new Intent(intent), requestCode, null));
		stack.add(Robolectric.buildActivity(c, intent).setup());
	}

	/** Runs the app for a while: the main looper, the activities it starts and the ones it ends. */
	private void settle(int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the device's clock goes on
			IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
			Intent fromApp = shadowOf(app).getNextStartedActivity();
			for (int i = stack.size() - 2; i >= 0; i--)
				if (stack.get(i).get().isFinishing()) {
					origins.remove(i);
					stack.remove(i).destroy();
				}
			if (next != null)
				start(next.intent, next.requestCode);
			else if (fromApp != null)
				start(fromApp, -1);
			else if (top().isFinishing() && stack.size() > 1) {
				IntentForResult origin = origins.remove(stack.size() - 1);
				ActivityController<?> done = stack.remove(stack.size() - 1);
				done.pause().stop().destroy();
				if (origin.requestCode >= 0)
					shadowOf(top()).receiveResult(origin.intent, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
				stack.get(stack.size() - 1).restart().resume();
			}
		}
		show();
	}

	private void show() throws IOException {
		Activity a = top();
		System.out.println("== " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
		texts(labels(a.getWindow().getDecorView()));
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("-- dialog");
			texts(labels(d.getWindow().getDecorView()));
		}
		for (StatusBarNotification s : notifications().getActiveNotifications()) {
			Notification n = s.getNotification();
			List<String> t = new ArrayList<String>();
			for (String k : new String[] { Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_INFO_TEXT })
				if (n.extras.getCharSequence(k) != null)
					t.add(n.extras.getCharSequence(k).toString());
			if (t.isEmpty() && n.contentView != null)
				collect(n.contentView.apply(app, null), t);
			System.out.println("-- notification " + s.getId() + ": " + String.join(" | ", t));
		}
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		if (toast != null && toast != lastToast)
			System.out.println("-- toast: " + toast);
		lastToast = toast;
		View v = d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		root.draw(c);
		if (v != root)
			v.draw(c);
		try (FileOutputStream o = new FileOutputStream(new File(HOME, "screen.png"))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	/** Prints the views shown, in screen order, with their names. */
	private static void texts(Map<View, String> labels) {
		for (Map.Entry<View, String> e : labels.entrySet()) {
			View v = e.getKey();
			String id = e.getValue();
			if (v instanceof TextView && ((TextView) v).getText().length() > 0)
				System.out.println("  " + (id == null ? "" : "[" + id + "] ") + ((TextView) v).getText());
			else if (v instanceof ImageView && id != null && (v.isClickable() || touchable(v)))
				System.out.println("  [" + id + "] (image)");
			else if (list(v) != null && id != null)
				System.out.println("  [" + id + "] list of " + list(v).getCount());
		}
	}

	private static void collect(View v, List<String> t) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			t.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), t);
	}

	/** Shown on the screen: visible and not laid out beside it (a pager's other pages). */
	private static boolean shown(View v) {
		int[] xy = new int[2];
		v.getLocationInWindow(xy);
		return v.getVisibility() == View.VISIBLE && (v.getWidth() == 0 || xy[0] < v.getRootView().getWidth() && xy[0] + v.getWidth() > 0);
	}

	private static boolean touchable(View v) {
		Object info = ReflectionHelpers.getField(v, "mListenerInfo");
		return info != null && ReflectionHelpers.getField(info, "mOnTouchListener") != null;
	}

	/** The list a view is, or wraps (a pull-to-refresh layout around a list without id). */
	private static AdapterView<?> list(View v) {
		if (v instanceof AdapterView)
			return (AdapterView<?>) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (((ViewGroup) v).getChildAt(i) instanceof AdapterView && ((ViewGroup) v).getChildAt(i).getId() == View.NO_ID)
					return (AdapterView<?>) ((ViewGroup) v).getChildAt(i);
		return null;
	}

	/** Every view shown under root, in screen order, with its name or null: "#n" tells the n-th view of one name. */
	private Map<View, String> labels(View root) {
		Map<View, String> labels = new LinkedHashMap<View, String>();
		label(root, labels, new HashMap<String, Integer>());
		return labels;
	}

	private void label(View v, Map<View, String> labels, Map<String, Integer> seen) {
		if (!shown(v))
			return;
		String name = v.getId() > 0 ? name(v.getId()) : null;
		if (name == null && v.isClickable() && !(v instanceof ViewGroup) && !(v instanceof TextView && ((TextView) v).getText().length() > 0)) {
			Class<?> c = v.getClass().getName().startsWith("android.") && v.getParent() instanceof View
					&& !v.getParent().getClass().getName().startsWith("android.") ? v.getParent().getClass() : v.getClass();
			name = c.getSimpleName();
		}
		if (name != null) {
			int n = seen.merge(name, 1, Integer::sum);
			labels.put(v, n == 1 ? name : name + "#" + n);
		} else
			labels.put(v, null);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				label(((ViewGroup) v).getChildAt(i), labels, seen);
	}

	private String name(int id) {
		try {
			return app.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private void command(String[] c) throws Exception {
		switch (c[0]) {
		case "back":
			Dialog shown = ShadowDialog.getLatestDialog();
			if (shown != null && shown.isShowing())
				shown.onBackPressed();
			else
				top().onBackPressed();
			break;
		case "wait":
			settle(Integer.parseInt(c[1]));
			break;
		case "menu":
			shadowOf(top()).clickMenuItem(app.getResources().getIdentifier(c[1], "id", app.getPackageName()));
			break;
		case "type":
			((TextView) find(c[1])).setText(c.length > 2 ? c[2] : "");
			break;
		case "pull": // a drag down from the view's top, through the window as a finger's
			View p = find(c[1]);
			int[] xy = new int[2];
			p.getLocationInWindow(xy);
			long t = SystemClock.uptimeMillis();
			p.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0] + 10, xy[1] + 10, 0));
			p.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, xy[0] + 10, xy[1] + 400, 0));
			p.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, xy[0] + 10, xy[1] + 400, 0));
			break;
		case "tap":
			View tapped = find(c[1]);
			long down = SystemClock.uptimeMillis();
			tapped.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, tapped.getWidth() / 2f, tapped.getHeight() / 2f, 0));
			tapped.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, tapped.getWidth() / 2f, tapped.getHeight() / 2f, 0));
			break;
		case "notification":
			for (StatusBarNotification s : notifications().getActiveNotifications())
				if (s.getId() == Integer.parseInt(c[1]) && s.getNotification().contentIntent != null) {
					PendingIntent pi = s.getNotification().contentIntent;
					for (Intent i : shadowOf(pi).getSavedIntents())
						start(i, -1);
				}
			break;
		case "network":
			network(c[1], true);
			break;
		case "click":
		case "longclick":
			boolean longClick = c[0].equals("longclick");
			View v = find(c[1]);
			View row = v;
			while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView))
				row = (View) row.getParent();
			if (list(v) != null && c.length > 2)
				clickRow(list(v), Integer.parseInt(c[2]), longClick);
			else if (row.getParent() instanceof AdapterView && !(longClick ? v.isLongClickable() : v.hasOnClickListeners()))
				clickRow((AdapterView<?>) row.getParent(), ((AdapterView<?>) row.getParent()).getPositionForView(row), longClick);
			else if (longClick)
				v.performLongClick();
			else
				v.performClick();
			break;
		default:
			System.out.println("! commands: click|longclick <id or text> [position], tap <id or text>, type <id> <text>, menu <id>, pull <id>,"
					+ " notification <id>, network none|wifi|mobile, back, wait <s>, quit");
		}
	}

	/** A touch on the row at position i of a list: its item listener, or else the row's own clickable view. */
	private static void clickRow(AdapterView<?> l, int i, boolean longClick) {
		if (i < 0 || i >= l.getCount())
			throw new IllegalArgumentException("no row " + i + " in a list of " + l.getCount());
		View item = l.getChildAt(i - l.getFirstVisiblePosition());
		if (item == null) {
			l.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			item = l.getChildAt(i - l.getFirstVisiblePosition());
		}
		View own = clickable(item, longClick);
		if (longClick && l.getOnItemLongClickListener() != null)
			l.getOnItemLongClickListener().onItemLongClick(l, item, i, l.getItemIdAtPosition(i));
		else if (!longClick && l.getOnItemClickListener() != null)
			l.performItemClick(item, i, l.getItemIdAtPosition(i));
		else if (own != null && longClick)
			own.performLongClick();
		else if (own != null)
			own.performClick();
	}

	private static View clickable(View v, boolean longClick) {
		if (v == null || (longClick ? v.isLongClickable() : v.hasOnClickListeners()))
			return v;
		View found = null;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount() && found == null; i++)
				found = clickable(((ViewGroup) v).getChildAt(i), longClick);
		return found;
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The device's network: none, Wi-Fi or mobile; a change is broadcast as a device does. */
	private void network(String kind, boolean broadcast) {
		int type = kind.equals("mobile") ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI;
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(kind.equals("none") ? null
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		if (broadcast)
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, kind.equals("none")));
	}

	/** The view a person means: by its id name or by the text it shows, in the dialog first. */
	private View find(String what) {
		Dialog d = ShadowDialog.getLatestDialog();
		View[] roots = d != null && d.isShowing() ? new View[] { d.getWindow().getDecorView(), top().getWindow().getDecorView() }
				: new View[] { top().getWindow().getDecorView() };
		for (View r : roots)
			for (Map.Entry<View, String> e : labels(r).entrySet())
				if (what.equals(e.getValue()) || e.getKey() instanceof TextView && ((TextView) e.getKey()).getText().toString().equals(what))
					return e.getKey();
		throw new IllegalArgumentException("no view " + what);
	}

	private static void copy(File from, File to) throws IOException {
		if (!from.isDirectory())
			return;
		try (Stream<Path> s = Files.walk(from.toPath())) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path t = to.toPath().resolve(from.toPath().relativize(p));
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
