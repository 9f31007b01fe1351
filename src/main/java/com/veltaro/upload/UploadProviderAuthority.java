/*
 * Holds the authority constant that initAuthority reads by reflection when the instance lookup
 * returns an empty string.
 */
package com.veltaro.upload;

public class UploadProviderAuthority {
	public static final String CONTENT_AUTHORITY = "com.veltaro.provider.Uploads";
}
