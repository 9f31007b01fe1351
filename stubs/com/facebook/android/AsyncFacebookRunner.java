// Stands in for the old Facebook Android SDK's AsyncFacebookRunner (com.facebook.android): every
// request reports to its listener that Facebook is not available.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook facebook) {
	}

	public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener, Object state) {
		// Fails at once on the caller's thread, unlike the SDK's background request.
		listener.onFacebookError(new FacebookError("Facebook is not available"), state);
	}
}
