package com.veltaro.server;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a Uri in the background into the DiskCache under the given key, then notifies the
 * observers with that same Uri instance.
 */
class RemoteResourceFetcher extends Observable {

	private static final String TAG = "RemoteResourceFetcher";

	private final DiskCache mResourceCache;
	/**
	 * At most two downloads at a time; observers are notified on these pool threads.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(2);

	public RemoteResourceFetcher(DiskCache cache) {
		mResourceCache = cache;
	}

	public void fetch(final Uri uri, final String key) {
		mExecutor.execute(new Runnable() {
			public void run() {
				try {
					InputStream is = new URL(uri.toString()).openStream();
					try {
						mResourceCache.store(key, is);
					} finally {
						is.close();
					}
					setChanged();
					// Observers get the same Uri passed to fetch; a failed download notifies
					// nobody.
					notifyObservers(uri);
				} catch (IOException e) {
					Log.w(TAG, "fetch failed: " + uri, e);
				}
			}
		});
	}

	public void shutdown() {
		// Interrupts running downloads and drops queued ones; fetch after this is rejected by the
		// executor.
		mExecutor.shutdownNow();
	}
}
