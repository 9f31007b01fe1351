package com.veltaro.server;

import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.veltaro.utility.responseData;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Two-level cache of responseData keyed by URL: a small LruCache holds strong references, a static
 * map of SoftReference entries can be reclaimed by the garbage collector. Nothing in the shown
 * code ever fills the soft map, so lookups there only hit if other code adds to it.
 */
public class RssCache {
			private static final int DELAY_BEFORE_PURGE = 20 * 1000; // tempo di delay in millisecondi prima di svuotare la cache

			private static final int HARD_CACHE_CAPACITY = 6;

			/**
			 * Static, so the soft map is shared by every RssCache instance, while the hard cache
			 * belongs to each instance.
			 */
			private static final ConcurrentHashMap<String, SoftReference<responseData>> sSoftRDCache =
				new ConcurrentHashMap<String, SoftReference<responseData>>(HARD_CACHE_CAPACITY / 2);

			/**
			 * Handler() binds to the looper of the constructing thread, so RssCache must be
			 * created on a thread that has a Looper.
			 */
			private final Handler purgeHandler = new Handler();

			/** LruCache: Cache degli ultimi elementi più richiesti
			 *  Cache veloce ma non vengono distrutti dal garbage collector */
			private final LruCache<String, responseData> sHardresponseCache = new LruCache<String, responseData>(HARD_CACHE_CAPACITY ){
				// Each entry counts as 6 against a capacity of 6, so the hard cache keeps exactly
				// one response and the next put evicts it.
				@Override protected int sizeOf(String key, responseData value) {
					return 6;
				}
			};

			/**
			 * Codice di pulizia della cache di risposte
			 */
			private final Runnable purger = new Runnable() {
				public void run() {
					Log.d("CACHE","Avvio pulizia");
					clearCache();
				}
			};

			/**
			 * Inserisce un responseData nella cache
			 * @param data responseData che viene Messo in cache
			 */
			public void addresponseDataToCache(String url,responseData data) {
				// A null data is ignored silently; LruCache itself refuses null values.
				if (data != null) {
					// Inserisce il responseData nella lista più utilizzate
					synchronized (sHardresponseCache) {
						sHardresponseCache.put(url, data);
					}
				}
			}

			/**
			 * Recupera una responseData dalla cache
			 * 
			 * @param url Url della responseData
			 * @return Nel caso la responseData sia nella cache allora viene restituita
			 */
			public responseData getresponseDataFromCache(String url) {
				// prima prendiamo l'elemento dalla cache hard
				responseData _data;
				// Remove and re-put run under the same lock so no other caller sees the entry
				// missing in between.
				synchronized (sHardresponseCache) {
					_data = sHardresponseCache.get(url);
					if (_data != null) {
						// Lo spostiamo in alto nella lista
						sHardresponseCache.remove(url);
						sHardresponseCache.put(url, _data);
						return _data;
					}
				}
				// Non lo trovo nella cache hard, guardo in quella soft
				SoftReference<responseData> _dataR = sSoftRDCache.get(url);
				if (_dataR != null) {
					_data = _dataR.get();
					if (_data != null) {
						return _data;
					} else {
						// Ad un certo punto il garbage collector dei soft reference, lo fa sparire. Elemino il riferimento
						sSoftRDCache.remove(url);
					}
				}
				// Null means a miss in both levels, including a soft entry the collector has
				// already cleared.
				return null;
			}

			/**
			 * Svuota la cache
			 */
			public void clearCache() {
				Log.d("CACHE","clearCache totale");
				// Clears both levels; since the soft map is static, this empties it for every
				// instance.
				sHardresponseCache.evictAll();
				sSoftRDCache.clear();
			}

			/**
			 * Resetta il timer di pulizia automatica della cache
			 */
			private void resetPurgeTimer() {
				// Removing before posting keeps at most one pending purge, so each call pushes the
				// clear 20 seconds past the latest reset.
				purgeHandler.removeCallbacks(purger);
				purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
			}
}
