package com.veltaro.utility;

/**
 * Standard Base64 (RFC 2045 alphabet) without line breaks.
 */
public class Base64 {

	public static String encodeBytes(byte[] source) {
		// NO_WRAP: the whole result is one line.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
