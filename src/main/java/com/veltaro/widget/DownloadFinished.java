/*
 * Callback the download dialog invokes at the end with the file path, or with an empty path and
 * downloaderror true.
 */
package com.veltaro.widget;

public interface DownloadFinished {
	public void OnDownloadCompleted(String file, boolean downloaderror);
}
