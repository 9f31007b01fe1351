// Stands in for Google Analytics v3's MapBuilder (com.google.analytics.tracking.android): builds the
// map of a hit, which the stand-in Tracker does not send.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> mMap = new HashMap<String, String>();

	private MapBuilder(String hitType) {
		// The library keys hits by parameters such as "&t", not these names.
		mMap.put("hitType", hitType);
	}

	private MapBuilder put(String key, Object value) {
		if (value != null)
			mMap.put(key, value.toString());
		return this;
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder("event").put("eventCategory", category).put("eventAction", action)
				.put("eventLabel", label).put("eventValue", value);
	}

	public static MapBuilder createAppView() {
		return new MapBuilder("appview");
	}

	public static MapBuilder createException(String description, Boolean fatal) {
		return new MapBuilder("exception").put("exDescription", description).put("exFatal", fatal);
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
