// Stands in for Google Analytics v3's Tracker (com.google.analytics.tracking.android): sends nothing.
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {

	public void send(Map<String, String> params) {
	}

	public void set(String key, String value) {
	}
}
