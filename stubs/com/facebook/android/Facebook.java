// Stands in for the old Facebook Android SDK's Facebook class (com.facebook.android): no session is
// ever valid and sign-in reports through the listener that it is not available.
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Facebook {

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private String mAccessToken;
	private long mAccessExpires;

	public Facebook(String appId) {
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onError(new DialogError("Facebook sign-in is not available"));
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Always false, even after setAccessToken; the SDK checks token and expiry.
	 */
	public boolean isSessionValid() {
		return false;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
