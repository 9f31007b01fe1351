/*
 * Declares a pluggable URL fetcher that reports whether it accepts a URL and allows caching, and
 * hands back the stream and content type through a callback.
 */
package com.veltaro.imageutility;

import android.content.Context;

import java.io.InputStream;

public interface UrlDownloader {

    public interface UrlDownloaderCallback {
        void onDownloadComplete(UrlDownloader downloader, InputStream in, String contentType);
    }

    boolean allowCache();

    boolean canDownloadUrl(String url);

    void download(Context context, String url, String cookie, UrlDownloaderCallback callback, Runnable noDownloadCallback);
}
