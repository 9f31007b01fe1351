/*
 * Contract for an indexed collection of IImage items, giving lookup by position, Uri or item,
 * removal, bucket ids and close.
 */
package com.veltaro.gallery.gallery;

import android.net.Uri;

import java.util.HashMap;

public interface IImageList {
    public int getCount();
    public IImage getImageAt(int i);
    public IImage getImageForUri(Uri uri);
    public int getImageIndex(IImage img);
    public boolean removeImage(IImage image);
    public boolean removeImageAt(int i);
    public HashMap<String, String> getBucketIds();
    public boolean isEmpty();
    public void close();
}
