// Stands in for Google Analytics v3's StandardExceptionParser (com.google.analytics.tracking.android):
// describes an exception for an exception hit.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

	public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
	}

	public String getDescription(String threadName, Throwable t) {
		StackTraceElement[] trace = t.getStackTrace();
		return t.getClass().getSimpleName() + (trace.length > 0 ? " (@" + trace[0] + ")" : "") + " {" + threadName + "}";
	}
}
