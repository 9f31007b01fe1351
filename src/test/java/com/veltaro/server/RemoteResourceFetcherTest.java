/*
 * Checks that RemoteResourceFetcher downloads a URL, passes the body to its disk cache under the
 * caller's key and then notifies its observers with the same Uri object. A local JDK HTTP server
 * serves fixed bytes. A NullDiskCache subclass captures the key and the stream's bytes, and an
 * Observer records the notification and releases a latch, because the fetch finishes on another
 * thread.
 */
package com.veltaro.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Thumbnail caching rests on it: stored under the key, observers get the very Uri asked for. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RemoteResourceFetcherTest {

	@Test
	public void storesTheDownloadUnderTheKeyAndNotifiesWithTheSameUri() throws Exception {
		final byte[] body = "thumbnail bytes".getBytes("UTF-8");
		// Port 0 lets the system choose a free port, which is read back when the Uri is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/thumb", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(200, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		final String[] storedKey = new String[1];
		final ByteArrayOutputStream stored = new ByteArrayOutputStream();
		DiskCache cache = new NullDiskCache() {
			@Override
			public void store(String key, InputStream is) {
				storedKey[0] = key;
				try {
					// The stream is copied byte by byte until read returns -1, so the whole body
					// is captured before store returns.
					for (int b; (b = is.read()) >= 0;) stored.write(b);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		};
		final Object[] notified = new Object[1];
		// The latch makes the test thread wait until the observer has run, for at most ten
		// seconds.
		final CountDownLatch done = new CountDownLatch(1);
		RemoteResourceFetcher fetcher = new RemoteResourceFetcher(cache);
		fetcher.addObserver(new Observer() {
			public void update(Observable o, Object data) {
				notified[0] = data;
				done.countDown();
			}
		});
		try {
			Uri uri = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/thumb?code=a1");
			// The key is separate from the Uri, so the cache entry is named by the caller and not
			// by the URL or its query.
			fetcher.fetch(uri, "12345");
			assertTrue(done.await(10, TimeUnit.SECONDS));
			assertEquals("12345", storedKey[0]);
			assertArrayEquals(body, stored.toByteArray());
			// assertSame requires the very Uri instance passed to fetch, so observers can match
			// notifications by identity.
			assertSame(uri, notified[0]);
		} finally {
			// Shutting down in finally stops the fetcher's worker and the server even when an
			// assertion fails.
			fetcher.shutdown();
			server.stop(0);
		}
	}
}
