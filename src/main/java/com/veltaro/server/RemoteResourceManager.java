/*
 * Wraps one DiskCache and a RemoteResourceFetcher that share it, so files the fetcher stores are
 * what the read methods find. Entries are addressed by one of four key forms depending on the
 * method: the raw string, String.valueOf of its hashCode, Uri.encode of a Uri's string, or the
 * prepareUrl form. The write and read methods must use the same form for an entry to be found.
 * request() hands a fetch to the fetcher, and the fetcher's notifications are forwarded to this
 * object's own observers, where ResourceRequestObserver filters them by request.
 */
package com.veltaro.server;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.veltaro.utility.commonFunction;
import com.veltaro.utility.utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Observable;
import java.util.Observer;

/**
 * Manages caching of remote resources, given a DiskCache implementation
 */
public class RemoteResourceManager extends Observable
{
	private static final String			TAG		= "RemoteResourceManager";
	private static final boolean		DEBUG	= commonFunction.isDEBUG;

	private RemoteResourceFetcher		mRemoteResourceFetcher;
	private DiskCache					mDiskCache;
	private FetcherObserver				mFetcherObserver	= new FetcherObserver();

	public String getCurrentSaveFolder()
	{
		// Returns an empty string when there is no disk cache.
		return mDiskCache == null ? "" : (mDiskCache != null ? mDiskCache.getCurrentSavePath() : "");
	}

	public RemoteResourceManager(DiskCache cache)
	{
		// Registering the observer here is what lets fetch notifications reach observers of this
		// manager.
		mDiskCache = cache;if(DEBUG) Log.d(TAG, "AVVIO CON OSSERVATORI:"+mDiskCache.getClass());
		mRemoteResourceFetcher = new RemoteResourceFetcher(mDiskCache);
		mRemoteResourceFetcher.addObserver(mFetcherObserver);

	}
	
	public RemoteResourceManager(String resource_namespace, Context context)
	{
		// The disk cache is built from the default folder, the namespace and the app's cache
		// directory path.
		this(new BaseDiskCache(commonFunction.getDefaultFolder(), resource_namespace, context.getCacheDir().getAbsolutePath()));
	}
	public RemoteResourceManager(String resource_namespace, Context context,boolean useabsolute)
	{
		this(new BaseDiskCache(commonFunction.getDefaultFolder(), resource_namespace, context.getCacheDir().getAbsolutePath(),useabsolute));
	}
	
	/**
	 * Stores under the raw url as the key; does nothing when there is no disk cache.
	 */
	public void _StoreString(String url,String input) 
	{
		if(mDiskCache !=null)
		{
			if(DEBUG)
				Log.d(TAG, "Sto per inserire in cache[byString]"+mDiskCache.getClass());
			mDiskCache.store(url, input);
		}
	}

	public void StoreHashCode(String url,String input) 
	{
		if(mDiskCache==null)
		{
			if(DEBUG)
				Log.d(TAG, "Null disk cache esco da storage");
			return ;
		}
		else
		{
			if(DEBUG)
				Log.d(TAG, "Sto per inserire in cache[byHash]: "+mDiskCache.getClass());
		}
		if(DEBUG)
			Log.d(TAG, "Sto per inserire in cache Key:"+url);

		if(DEBUG)
			Log.d(TAG, "Sto per inserire in cache Hash:"+url.hashCode());

		// The key is the decimal hash, for example "abc" gives 96354; existsByHashCode and
		// getInputStreambyHashCode look up the same key.
		mDiskCache.store(String.valueOf(url.hashCode()), input);
	}

	public void StoreInputStream(String urlS,InputStream input) 
	{
		Log.d(TAG, "Sto per inserire in cache+"+mDiskCache.getClass());

		// Unlike the other store methods, the key here is the prepareUrl form itself, not hashed.
		mDiskCache.store(utilities.prepareUrl(urlS), input);
	}

	public boolean _exists(Uri requestUri) 
	{
		// _exists, _getFile, _getInputStream and invalidate all key by Uri.encode of the Uri
		// string, so callers must pass the same Uri form that was used when storing.
		return mDiskCache.exists(Uri.encode(requestUri.toString()));
	}

	public boolean _existsByString(String urlC) 
	{
		if(mDiskCache !=null)
			return mDiskCache.exists(urlC);
		else
			return false;
	}

	public boolean existsByHashCode(String urlC) 
	{
		if(mDiskCache !=null)
			return mDiskCache.exists(String.valueOf(urlC.hashCode()));
		else return false;
	}

	public File _getFile(Uri requestUri) 
	{
		if(DEBUG)
			Log.d(TAG, "getInputStream(): " + requestUri);
		return mDiskCache.getFile(Uri.encode(requestUri.toString()));
	}

	public InputStream _getInputStream(Uri requestUri) throws IOException 
	{
		if(DEBUG)
			Log.d(TAG, "getInputStream(): " + requestUri);
		return mDiskCache.getInputStream(Uri.encode(requestUri.toString()));
	}


	public InputStream _getInputStreambyString(String requestUri) throws IOException 
	{
		if(DEBUG)
			Log.d(TAG, "getInputStream(): " + requestUri);
		return mDiskCache.getInputStream(requestUri);
	}
	public InputStream getInputStreambyHashCode(String requestUri) throws IOException 
	{
		if(DEBUG)
			Log.d(TAG, "getInputStream(): " + requestUri);
		return mDiskCache.getInputStream(String.valueOf(requestUri.hashCode()));
	}
	public void request(Uri requestUri) 
	{
		if(DEBUG)
			Log.d(TAG, "request(): " + requestUri);
		// The key is the encoded hash of the prepared URL. It matches what ImageDownloader reads
		// by passing that hash, parsed as a Uri, to _getInputStream.
		mRemoteResourceFetcher.fetch(requestUri,Uri.encode(String.valueOf(utilities.prepareUrl(requestUri.toString()).hashCode())));
	}
	
	public void invalidate(Uri requestUri) 
	{
		mDiskCache.invalidate(Uri.encode(requestUri.toString()));
	}
	
	public void shutdown() 
	{
		// Both shutdown and clear stop the fetcher; shutdown then calls cleanup on the disk cache,
		// while clear calls clear.
		mRemoteResourceFetcher.shutdown();
		mDiskCache.cleanup();
	}

	public void clear() 
	{
		mRemoteResourceFetcher.shutdown();
		mDiskCache.clear();
	}

	private class FetcherObserver implements Observer 
	{
		@Override
		public void update(Observable observable, Object data) 
		{
			if(DEBUG)
			{
				Log.d(TAG, "notifica ricevuta: " + data);
			}
			// setChanged is needed because Observable.notifyObservers does nothing unless the
			// changed flag is set.
			setChanged();
			notifyObservers(data);
		}
	}

	public abstract static class ResourceRequestObserver implements Observer 
	{
		private Uri	mRequestUri;

		public ResourceRequestObserver(Uri requestUri) 
		{
			mRequestUri = requestUri;
		}

		@Override
		public void update(Observable observable, Object data) 
		{
			if(DEBUG)
				Log.d(TAG, "oss1 notifica ricevuta: " + data);
			if(DEBUG)
				Log.d(TAG, "Recieved update: " +  data);
			Uri dataUri = (Uri) data;
			// Compares by reference, so it fires only when the fetcher notifies with this very Uri
			// instance; an equal but distinct Uri is ignored, and non-Uri data makes the cast
			// throw.
			if (dataUri == mRequestUri) 
			{
				if(DEBUG)
					Log.d(TAG, "requestReceived: " + dataUri );
				requestReceived(observable, dataUri);
			}
		}

		public abstract void requestReceived(Observable observable, Uri requestUri);
	}

}
