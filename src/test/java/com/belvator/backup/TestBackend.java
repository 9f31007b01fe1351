package com.belvator.backup;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.veltaro.activity.welcome_mobile;
import com.veltaro.server.UploadService;
import com.veltaro.server.userserver;
import com.veltaro.upload.UploadsManager;

import backend.BackendServer;

/**
 * The replacement server for the job tests: one per test, on a free port, in a fresh data folder;
 * the TLS folder is shared because the JVM reads its trust store once.
 */
public final class TestBackend {
	public final File data;
	public final BackendServer server;

	static {
		// Android's runtime sets the agent the app extends; the JVM doesn't.
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
		try {
			System.setProperty("javax.net.ssl.trustStore", BackendServer.ensureTls(new File("target/test-tls")));
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		} catch (IOException e) {
			// A failure here fails every test that uses TestBackend, because the class cannot be
			// initialized.
			throw new IllegalStateException(e);
		}
	}

	public TestBackend(int segmentSize) throws IOException {
		// Each backend gets its own folder under target; nothing here deletes it.
		data = Files.createTempDirectory(new File("target").toPath(), "backend").toFile();
		// Port 0 lets the system pick a free port; getPort gives the one chosen.
		server = new BackendServer(0, data, new File("target/test-tls"), segmentSize);
		server.start();
		// post, and anything else reading belvator.server, reaches only the newest TestBackend.
		System.setProperty("belvator.server", "https://localhost:" + server.getPort());
	}

	public TestBackend() throws IOException {
		// 1048576 bytes: a 1 MiB segment.
		this(1048576);
	}

	/** Registers an account the way the app's registration does (E2). */
	public void register(String user, String password) throws IOException {
		post("/api/create", "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&lang=en");
	}

	/** A file as an upload leaves it on the server: users/<user>/files/<computer>/<path>. */
	public void put(String user, String path, byte[] content, long time) throws IOException {
		File f = new File(data, "users/" + user + "/files/" + path);
		// Creates the computer and path folders; put never checks the result.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		// time is in milliseconds since the epoch; 1400000000000L falls in May 2014.
		f.setLastModified(time);
	}

	public String post(String path, String body) throws IOException {
		HttpsURLConnection c = (HttpsURLConnection) new URL(System.getProperty("belvator.server") + path).openConnection();
		// Writing a body makes HttpURLConnection send a POST.
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.getBytes("UTF-8"));
		}
		// getInputStream throws on an HTTP error status, so a refused request fails the caller
		// instead of returning text.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/**
	 * A new start of the app's process, as Android starts it: the singletons an earlier test left are
	 * dropped, the device binds the upload service, and the Application starts, with the user stored
	 * (password "secret01") or none.
	 */
	public veltaroApp startApp(String storedUser) throws Exception {
		veltaroApp app = (veltaroApp) RuntimeEnvironment.getApplication();
		// The static fields are found by name; a renamed field makes startApp throw
		// NoSuchFieldException.
		for (Object[] f : new Object[][] { { UploadsManager.class, "istanza" }, { UploadService.class, "manager" }, { userserver.class, "me" } }) {
			Field s = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
			s.setAccessible(true);
			s.set(null, null);
		}
		// Robolectric does not run services on bindService; any bind to UploadService gets this
		// new instance's binder.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class),
				Robolectric.buildService(UploadService.class).create().get().onBind(null));
		if (storedUser != null)
			userserver.UserServer(app).setUser(storedUser, "secret01");
		app.onCreate();
		return app;
	}

	/** A start with the user stored, once its silent login has the token. */
	public veltaroApp logIn(String storedUser) throws Exception {
		veltaroApp app = startApp(storedUser);
		if (!waitFor(() -> !app.isLoginRunning() && app.getUserServer().getAuthorization().length() >= 10))
			throw new AssertionError("no login");
		return app;
	}

	/** The main screen, as the welcome screen opens it after the silent login of the stored user. */
	public main openMain(String storedUser) throws Exception {
		startApp(storedUser);
		Intent next = nextStarted(Robolectric.buildActivity(welcome_mobile.class).setup().get());
		return Robolectric.buildActivity(main.class, next).setup().get();
	}

	/** Runs the main looper, its clock going on, until done holds or about ten seconds pass; tells whether it holds. */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms: about ten seconds. The real sleep lets background threads run, and
		// the looper clock moves on by the same amount.
		for (int i = 0; i < 200; i++) {
			if (done.getAsBoolean())
				return true;
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		return false;
	}

	/** The activity a started, once it starts one (null after about ten seconds). */
	public static Intent nextStarted(Activity a) throws InterruptedException {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so it is kept in the array; a
		// lambda cannot assign a local.
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	public void stop() {
		server.stop();
	}
}
