// Stands in for the TestFlight SDK (com.testflightapp.lib): takeOff does nothing.
package com.testflightapp.lib;

import android.app.Application;

public final class TestFlight {

	public static void takeOff(Application application, String token) {
	}
}
