package com.veltaro.server;

import com.veltaro.utility.responseData;

/**
 * Single callback that hands a responseData object to the listener.
 */
public interface EndReadingListener { 
	void onEndReading(responseData rd);
}
