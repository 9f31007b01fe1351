// Stands in for the old Facebook Android SDK's Util (com.facebook.android): parseJson parses a Graph
// API answer and throws FacebookError when it carries an "error".
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	public static JSONObject parseJson(String response) throws JSONException, FacebookError {
		// Unlike the SDK, a bare "true" answer throws JSONException here.
		JSONObject json = new JSONObject(response);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
		}
		return json;
	}
}
