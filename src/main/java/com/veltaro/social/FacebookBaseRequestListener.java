/*
 * Gives the four failure callbacks of RequestListener one shared body that logs the exception and
 * ignores the state object. onComplete stays unimplemented here.
 */
package com.veltaro.social;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Facebook request listener that logs the failures; subclasses handle onComplete.
 */
public abstract class FacebookBaseRequestListener implements RequestListener {

	/**
	 * Log tag shared by all four failure callbacks.
	 */
	private static final String TAG = "Facebook";

	public void onFacebookError(FacebookError e, Object state) {
		Log.e(TAG, "request failed", e);
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.e(TAG, "request failed", e);
	}

	public void onIOException(IOException e, Object state) {
		Log.e(TAG, "request failed", e);
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.e(TAG, "request failed", e);
	}
}
