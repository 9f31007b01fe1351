/*
 * Shows remote images in ImageViews through one shared instance. download() first decodes the
 * image from a RemoteResourceManager disk cache, keyed by the hash of the prepared URL; if that
 * fails, it asks the manager to fetch the file and also downloads the bitmap itself through
 * downloadBitmap. The Mode last passed to getInstance decides whether that download runs on the
 * calling thread or in a BitmapDownloaderTask. In Mode.CORRECT a transparent DownloadedDrawable
 * ties each ImageView to its pending task, so a newer request cancels an older one and stale
 * results are not shown.
 */
package com.veltaro.server;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.veltaro.net.FlushedInputStream;
import android.support.v4.util.LruCache;
import com.veltaro.utility.utilities;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;

import javax.net.ssl.HostnameVerifier;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ImageDownloader
{

	private static final String TAG = "RemoteResourceManager";
	/**
	 * Each download call restarts this countdown, and clearCache runs only after this many
	 * milliseconds pass with no further download call.
	 */
	private static final int	DELAY_BEFORE_PURGE = 20 * 1000; // in milliseconds
	// Hard cache, with a fixed maximum capacity and a life duration
	private final static int HARD_CACHE_CAPACITY = 10;

	/**
	 * Created by the first getInstance call; later calls reuse it and only replace mode.
	 */
	private static ImageDownloader instance = null;
	private RemoteResourceManager mRRM;
	/**
	 * Budget for mCache in bytes, because sizeOf measures each entry with getByteCount.
	 */
	private final static int maxSizeLRU = 3698688;

	/**
	 * Read by downloadBitmap to choose between AndroidHttpClient and DefaultHttpClient.
	 */
	int currentapiVersion = android.os.Build.VERSION.SDK_INT;
	private  Context contesto;
	/**
	 * Reloaded on every download call and shared by all views, so tasks that finish later animate
	 * with the most recently loaded instance.
	 */
	private Animation fadeIn;
	private boolean DEBUG=false;
	/**
	 * onPostExecute also reads this when a task finishes, so a getInstance call that changes the
	 * mode also affects tasks already running.
	 */
	private Mode mode = Mode.CORRECT;
	private final static String LOG_TAG = "RemoteResourceManager";
	/**
	 * NO_ASYNC_TASK downloads on the calling thread. NO_DOWNLOADED_DRAWABLE starts a task without
	 * a placeholder, so the task is never found for cancelling and always sets its view when done.
	 * CORRECT uses the placeholder for both.
	 */
	public static enum Mode 
	{
		NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT
	}
	/**
	 * Static, and bounded by total bytes rather than by entry count; once maxSizeLRU is exceeded,
	 * the least recently used bitmaps are evicted.
	 */
	private static final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(maxSizeLRU) { protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); } };
	/**
	 * Bound to the looper of the thread that builds the instance, so purger runs on that thread.
	 */
	private final Handler purgeHandler = new Handler();


	BitmapFactory.Options bitmap_options = new BitmapFactory.Options();

	/**
	 * Kept as a single instance so that removeCallbacks in resetPurgeTimer can find and drop an
	 * earlier posting.
	 */
	private final Runnable purger = new Runnable() 
	{
		public void run() { clearCache(); }
	};

	private ImageDownloader(Mode modo,int screendensity) 
	{
		bitmap_options.inJustDecodeBounds = false;
		bitmap_options.inSampleSize=1;
		bitmap_options.inScaled=true;
		bitmap_options.inPreferredConfig=Bitmap.Config.ARGB_8888;
		bitmap_options.inTargetDensity = screendensity;
		bitmap_options.inPurgeable = true;
		bitmap_options.inInputShareable = true;
		mode = modo;
	}   
	/**
	 * Decodes on the calling thread share these options, including the 16 KB inTempStorage
	 * buffer; downloads decode with a copy that has its own buffer. Bitmaps are scaled to the
	 * given density.
	 */
	private ImageDownloader(int screendensity) 
	{
		// getInstance creates the instance through this constructor.
		bitmap_options.inJustDecodeBounds = false;
		bitmap_options.inSampleSize=1;
		bitmap_options.inScaled=true;
		bitmap_options.inPreferredConfig=Bitmap.Config.ARGB_8888;
		bitmap_options.inTargetDensity = screendensity;
		bitmap_options.inPurgeable = true;
		bitmap_options.inInputShareable = true;
		bitmap_options.inTempStorage = new byte[16 * 1024];

		mode = Mode.CORRECT;
	}   
	/**
	 * screendensity takes effect only when the instance is first created; on later calls it is
	 * ignored, while modo always overwrites the current mode.
	 */
	public static ImageDownloader getInstance(Mode modo,int screendensity)
	{
		if(instance == null)  
			instance = new ImageDownloader(screendensity);        

		instance.mode=modo;

		return instance;       
	}
	public void download(Context currentContext ,String url, ImageView imageView,RemoteResourceManager rrm) 
	{
		download(currentContext , url, imageView,rrm,false,-1,-1,false);
	}
	public void download(Context currentContext ,String url, ImageView imageView, RemoteResourceManager rrm, boolean isThumb, int w , int h) 
	{
		download(currentContext , url, imageView,rrm,false,w,h,false);
	}

	/**
	 * When disablehardcache is true, the disk cache is neither read nor asked to fetch, and the
	 * image always goes through forceDownload.
	 */
	public void download(Context currentContext ,String  url, ImageView imageView, RemoteResourceManager rrm, boolean isThumb, int w , int h,boolean disablehardcache) 
	{
		contesto=currentContext;
		resetPurgeTimer();

		Bitmap bitmap = null;

		mRRM= rrm;
		// The trimmed URL is used for the cache key and for the download.
		String s = url.trim();
		
		fadeIn = AnimationUtils.loadAnimation(currentContext,
				android.R.anim.fade_in);
		
		try
		{
			if(DEBUG)
				Log.d(TAG,"Try loading from rrm");


			if(!disablehardcache)
			{
				// The key is the hash of the prepared URL as a string, parsed as a Uri;
				// _getInputStream then applies Uri.encode to it, giving the same key that
				// request() uses when it stores the file. If decodeStream returns null for
				// undecodable data, no fetch is requested, but forceDownload below still runs.
				bitmap  = BitmapFactory.decodeStream(rrm._getInputStream(Uri.parse(String.valueOf(utilities.prepareUrl(s).hashCode()))),null,bitmap_options);
				if(DEBUG)
					Log.d(TAG,"Loaded from cache:"+s);
			}
		}
		catch (Exception e) 
		{
			bitmap = null;

			if(!disablehardcache)
			{
				if(DEBUG)	
					Log.d(TAG, "CACHE NO:"+e.toString());
				try 
				{
					// Any failure, such as a missing cache file, schedules a fetch into the disk
					// cache so that a later call can decode from disk; this call still downloads
					// through forceDownload.
					rrm.request(Uri.parse(s));
				} catch (Exception e1)
				{
					Log.d(TAG, "errore save cahce:"+e1.toString());
				}
			}
		}
		if(bitmap == null)
		{
			if(DEBUG)
				Log.d(TAG,"No image devo caricare FORCE:"+s);
			forceDownload(s, imageView, isThumb, w, h);

		}
		else
		{
			// Cancels a pending task for a different URL on this view, so that it cannot later
			// overwrite the cached image set here.
			cancelPotentialDownload(s, imageView);
			{
				
				if(!isThumb || w<=-1 || h<=-1 || bitmap.getHeight()<=h)
				{
					// no scaling is applied to the cached bitmap
				}

				imageView.setImageBitmap(bitmap);
				if(DEBUG)
					Log.d(TAG, "ELSE LAST(PROBCACHE Image caricata, avvio anim");

				imageView.startAnimation(fadeIn);

			}

		}


	}
	private void forceDownload(String url, ImageView imageView, boolean isThumb, int w , int h) 
	{
		// Clears the view when no URL is given.
		if (url == null) {
			imageView.setImageDrawable(null);
			return;
		}

		// A false result means this view already has a pending task for the same URL, so no second
		// download starts.
		if (cancelPotentialDownload(url, imageView)) 
		{
			switch (mode) 
			{
			case NO_ASYNC_TASK:
				// Blocks the caller for the whole request. A malformed URL makes URI.create in
				// downloadBitmap throw IllegalArgumentException, which reaches the caller.
				Bitmap bitmap = downloadBitmap(url,isThumb ,w,h );
				addBitmapToCache(url, bitmap);
				imageView.setImageBitmap(bitmap);
				if(DEBUG)
					Log.d(TAG,"Image caricata, avvio anim");

				imageView.startAnimation(fadeIn);

				break;

			case NO_DOWNLOADED_DRAWABLE:
				// Without a placeholder, later calls cannot find this task, and onPostExecute sets
				// the view no matter which request came last.
				BitmapDownloaderTask task = new BitmapDownloaderTask(imageView,isThumb,w,h);
				task.execute(url);
				break;

			case CORRECT:
				if(DEBUG)
					Log.d(TAG,"AVVIO THREAD ASYNC"+url);
				task = new BitmapDownloaderTask(imageView,isThumb,w,h);
				DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
				// The placeholder is installed before execute, so any request made while the task
				// runs finds it through getBitmapDownloaderTask.
				imageView.setImageDrawable(downloadedDrawable);
				Log.d(LOG_TAG,"Image caricata, avvio anim");
				task.execute(url);
				break;
			}
		}

	}

	/**
	 * Returns true when a new download should start. The task's url is set only in doInBackground,
	 * so a task that has not started yet has a null url and is cancelled even when it is for the
	 * same URL.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) 
	{
		BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

		if (bitmapDownloaderTask != null) 
		{
			String bitmapUrl = bitmapDownloaderTask.url;
			if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
				bitmapDownloaderTask.cancel(true);
			} else {
				// The same URL is already being downloaded.
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null when the view shows no placeholder or when the placeholder's task has already
	 * been garbage-collected.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) 
	{
		if (imageView != null) 
		{
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) 
			{
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	Bitmap downloadBitmap(String turl,boolean isThumb , int w , int h) 
	{

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(
				new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// https connections get strict hostname verification on port 443.
		HostnameVerifier hostnameVerifier = org.apache.http.conn.ssl.SSLSocketFactory.STRICT_HOSTNAME_VERIFIER;
		SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
		socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
		schemeRegistry.register(new Scheme("https", socketFactory, 443));
		HttpParams params = new BasicHttpParams();
		// These limits and the connection manager are used only by the DefaultHttpClient branch.
		params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 100);
		params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, new ConnPerRouteBean(100));
		params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		ClientConnectionManager cm = new 
		ThreadSafeClientConnManager(params, schemeRegistry);

		Object httpClientO = null;
		HttpClient httpClient = null;
		// From Honeycomb on, an AndroidHttpClient is created here, and it is closed in the finally
		// block below.
		if((currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB))
		{
			httpClientO = AndroidHttpClient.newInstance("FLT");

		}
		else
		{
			httpClient= new DefaultHttpClient(cm,params);
		}

		URI myurlo;

		// This sits outside the try, so a malformed URL throws IllegalArgumentException to the
		// caller; doInBackground catches that.
		myurlo = URI.create(turl.trim());
		HttpGet getRequest = new HttpGet(myurlo);



		Bitmap bm = null;
		if(DEBUG)
			Log.d(TAG,"Pronta connessione http:"+turl);
		try 
		{
			HttpResponse response;
			if((currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB))
			{
				response = ((AndroidHttpClient)httpClientO).execute(getRequest);
			}
			else
			{
				response = httpClient.execute(getRequest);
			}
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode != HttpStatus.SC_OK) 
			{
				if((currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB))
					((AndroidHttpClient)httpClientO).close();

				return null;
			}

			HttpEntity entity = response.getEntity();
			if (entity != null) 
			{
				InputStream inputStream = null;

				try 
				{
					inputStream = entity.getContent(); 
					Log.v("TEST","Entity:"+entity.getContentType().getValue());
					String mimetype = entity.getContentType().getValue();

					if(mimetype==null)
						throw new Exception("Mimetype not valid");
					if(mimetype.length()<5)
						throw new Exception("Non valid mimetype");
					// Compares the first five characters in lower case; for example "image/jpeg"
					// and "IMAGE/PNG" pass, while "text/html" is rejected and ends in a null
					// result.
					if(! mimetype.substring(0,5).toLowerCase().equals("image"))
						throw new Exception("The current mimetype is not for image object");

					BufferedInputStream bis = new BufferedInputStream(new FlushedInputStream(inputStream));

					// Each download gets its own options copy, so decodes in concurrent tasks do
					// not share the 16 KB inTempStorage buffer of bitmap_options.
					bm = BitmapFactory.decodeStream(bis,null,newDecodeOptions());

					bis.close();

					if(!isThumb || w<=-1 || h<=-1 || bm.getHeight()<=h)
					{
						// no scaling is applied to the downloaded bitmap
					}

				}
				catch (Exception ex) 
				{
					Log.w(TAG,"errore in image"+ex);
					bm = null;
				}
				finally 
				{
					if (inputStream != null) {
						inputStream.close();  
					}
					// Consuming the entity lets the connection be released even when the decode
					// failed.
					entity.consumeContent();
				}
			}

		} catch (IOException e) 
		{
			// Aborting frees the connection after a failure partway through.
			getRequest.abort();
			Log.w(TAG, "I/O error while retrieving bitmap from " + turl, e);
		} catch (IllegalStateException e) 
		{
			getRequest.abort();
			Log.w(TAG, "Incorrect URL: " + turl);
		} catch (Exception e) 
		{
			getRequest.abort();
			Log.w(TAG, "Error while retrieving bitmap from " + turl, e);
		} 
		finally 
		{
			if((currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB))
				((AndroidHttpClient)httpClientO).close();
		}
		return bm;

	}

	/**
	 * Copies every decode setting from bitmap_options except inTempStorage, which gets a new 16 KB
	 * buffer on each call.
	 */
	private BitmapFactory.Options newDecodeOptions()
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = bitmap_options.inJustDecodeBounds;
		o.inSampleSize = bitmap_options.inSampleSize;
		o.inScaled = bitmap_options.inScaled;
		o.inPreferredConfig = bitmap_options.inPreferredConfig;
		o.inTargetDensity = bitmap_options.inTargetDensity;
		o.inPurgeable = bitmap_options.inPurgeable;
		o.inInputShareable = bitmap_options.inInputShareable;
		o.inTempStorage = new byte[16 * 1024];
		return o;
	}

	private void addBitmapToCache(String url, Bitmap bitmap) 
	{
		// Null bitmaps are skipped because LruCache rejects null values.
		if (bitmap != null) 
		{
			mCache.put(url, bitmap);

		}
	}

	/**
	 * @param url
	 * @return the cached bitmap, or null if none
	 */
	private Bitmap getBitmapFromCache(String url) 
	{
		if(mCache!=null)
		{
			final Bitmap bitmap =  mCache.get(url);

			if (bitmap != null)
				return bitmap;
		}
		return null;
	}
 
	/**
	 * just handle image clear cache
	 */
	public void clearCache() 
	{
		// purger also calls this, 20 seconds after the most recent download call.
		mCache.evictAll();
	}

	
	/**
	 * Allow a new delay before the automatic cache clear is done.
	 */
	private void resetPurgeTimer() 
	{
		// Removing before posting keeps at most one purge pending. For example, downloads at 0 s
		// and 15 s lead to a single purge at 35 s.
		purgeHandler.removeCallbacks(purger);
		purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
	}

	/**
	 * Downloads one URL off the UI thread and hands the result to its ImageView if the view still
	 * expects it.
	 */
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> 
	{
		private String url;
		/**
		 * A weak reference, so a pending download does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private boolean mThumb = false;
		private int mW,mH;
		public BitmapDownloaderTask(ImageView imageView , boolean isThumb , int w , int h) 
		{
			mThumb=isThumb;
			mW = w;
			mH =h;
			imageViewReference = new WeakReference<ImageView>(imageView);

		}
		/**
		 * Runs on a background thread; a malformed URL gives a null result here instead of an
		 * exception.
		 */
		protected Bitmap doInBackground(String... params) 
		{
			url = params[0];
			try
			{
				return downloadBitmap(url,mThumb ,mW,mH );
			}
			catch (IllegalArgumentException e)
			{
				Log.w(TAG, "Incorrect URL: " + url);
				return null;
			}
		}

		protected void onPostExecute(Bitmap bitmap) 
		{
			Log.d(TAG, "Fine caricamento foto...");
			// A cancelled task's result is dropped, so it is neither cached nor shown.
			if (isCancelled())
				bitmap = null;
			addBitmapToCache(url, bitmap);

			if(DEBUG)
				Log.d(TAG, "Finito di scaricare,");

			if (imageViewReference != null) 
			{
				ImageView imageView = imageViewReference.get();
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
				// Change bitmap only if this process is still associated with it
				// Or if we don't use any bitmap to task association
				if (imageView != null && ((this == bitmapDownloaderTask) || (mode != Mode.CORRECT))) 
				{
					{
						imageView.setImageBitmap(bitmap);
						imageView.startAnimation(fadeIn);
					}
				}
			}
		}
	}

	/**
	 * Transparent placeholder that links an ImageView to its pending task through a weak
	 * reference, so the drawable does not keep the task alive.
	 */
	static class DownloadedDrawable extends ColorDrawable
	{
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) 
		{
			super(Color.TRANSPARENT);
			bitmapDownloaderTaskReference =
					new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}



}
