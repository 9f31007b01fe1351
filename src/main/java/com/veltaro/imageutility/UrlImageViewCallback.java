package com.veltaro.imageutility;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Interfaccia per la definizione di un callback nel caso in cui un'ImageView
 * viene cambiata internamente alla classe UrlImageViewHelper
 */
public interface UrlImageViewCallback {
    /**
     * loadedFromCache tells the caller whether the bitmap came from the cache rather than a fresh
     * download.
     */
    public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache);
}
