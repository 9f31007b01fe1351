/*
 * Empty subclass; all upload provider behavior is inherited.
 */
package com.belvator.backup.upload;

public class UploadProvider extends com.veltaro.upload.UploadProvider {
}
