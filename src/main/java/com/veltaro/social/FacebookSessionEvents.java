package com.veltaro.social;

import java.util.LinkedList;

/**
 * Registry of the Facebook log-in listeners; the log-in result goes to every one of them.
 */
public class FacebookSessionEvents {

	/**
	 * Static: listeners stay registered for the life of the process, nothing removes them, and one
	 * added twice is called twice.
	 */
	private static final LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthFail(error);
		}
	}
}
