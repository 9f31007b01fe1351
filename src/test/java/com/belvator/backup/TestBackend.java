package com.belvator.backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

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
			throw new IllegalStateException(e);
		}
	}

	public TestBackend(int segmentSize) throws IOException {
		data = Files.createTempDirectory(new File("target").toPath(), "backend").toFile();
		server = new BackendServer(0, data, new File("target/test-tls"), segmentSize);
		server.start();
		System.setProperty("belvator.server", "https://localhost:" + server.getPort());
	}

	public TestBackend() throws IOException {
		this(1048576);
	}

	/** Registers an account the way the app's registration does (E2). */
	public void register(String user, String password) throws IOException {
		post("/api/create", "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&lang=en");
	}

	/** A file as an upload leaves it on the server: users/<user>/files/<computer>/<path>. */
	public File put(String user, String path, byte[] content, long time) throws IOException {
		File f = new File(data, "users/" + user + "/files/" + path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		f.setLastModified(time);
		return f;
	}

	public String post(String path, String body) throws IOException {
		HttpsURLConnection c = (HttpsURLConnection) new URL(System.getProperty("belvator.server") + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) {
			o.write(body.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	public void stop() {
		server.stop();
	}
}
