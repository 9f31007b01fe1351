/*
 * Holds the authority constant that getInstanceAuthority reads by reflection first; when
 * non-empty, it becomes AUTHORITY.
 */
package com.veltaro.upload;

public class UploadProviderAuthorityInstance {
	public static final String CONTENT_AUTHORITY = "com.belvator.backup.provider.Uploads";
}
