/*
 * Holds the content authority string for the Uploads provider.
 */
package com.belvator.backup.upload;

public class UploadProviderAuthority
{
    public static final String CONTENT_AUTHORITY = "com.belvator.backup.provider.Uploads";
}
