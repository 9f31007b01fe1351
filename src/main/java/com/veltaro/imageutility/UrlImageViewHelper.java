/*
 * Shows a cached bitmap at once when it is younger than the caller's cache duration; otherwise
 * shows the default drawable while an AsyncTask downloads and decodes the url. Three static maps
 * hold shared state for all views: the bitmaps, when each was loaded, and the url each view last
 * asked for. That last url decides whether a finished download is still shown.
 */
package com.veltaro.imageutility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.WeakHashMap;

/**
 * Loads an image url into an ImageView in the background, keeping the bitmaps in a memory cache
 * for cacheDurationMs.
 */
public class UrlImageViewHelper {

	private static final SoftReferenceHashTable<String, Bitmap> mCache = new SoftReferenceHashTable<String, Bitmap>();
	private static final Hashtable<String, Long> mLoadTime = new Hashtable<String, Long>();
	/**
	 * Weak keys let a discarded ImageView drop out of the map by itself.
	 */
	private static final WeakHashMap<ImageView, String> mPending = new WeakHashMap<ImageView, String>();

	public static void setUrlDrawable(final ImageView imageView, final String url, Drawable defaultDrawable, long cacheDurationMs) {
		// Recorded before anything else, so an older download for this same view is not shown when
		// it finishes.
		mPending.put(imageView, url);
		Bitmap cached = mCache.get(url);
		Long loaded = mLoadTime.get(url);
		if (cached != null && loaded != null && System.currentTimeMillis() - loaded < cacheDurationMs) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageDrawable(defaultDrawable);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					InputStream is = new URL(url).openStream();
					try {
						return BitmapFactory.decodeStream(is);
					} finally {
						is.close();
					}
				} catch (Exception e) {
					if (Constants.LOG_ENABLED) Log.w(Constants.LOGTAG, "download failed: " + url, e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A failed download leaves the default drawable in place and caches nothing.
				if (bitmap == null) return;
				mCache.put(url, bitmap);
				mLoadTime.put(url, System.currentTimeMillis());
				if (url.equals(mPending.get(imageView))) imageView.setImageBitmap(bitmap);
			}
		}.execute();
	}
}
