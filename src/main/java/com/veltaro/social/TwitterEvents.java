package com.veltaro.social;

import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;

/**
 * Twitter listener (every callback empty, from TwitterAdapter) whose status update and error
 * reach the TwitterUpdateStatus and TwitterError hooks.
 */
public abstract class TwitterEvents extends TwitterAdapter {

	@Override
	public void updatedStatus(Status status) {
		TwitterUpdateStatus(status);
	}

	@Override
	public void onException(TwitterException e, TwitterMethod method) {
		TwitterError(e, method);
	}

	/**
	 * Empty by default, so a subclass overrides only the hooks it needs.
	 */
	public void TwitterUpdateStatus(Status status) {
	}

	public void TwitterError(TwitterException e, TwitterMethod method) {
	}
}
