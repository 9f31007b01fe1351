package com.veltaro.gallery.gallery;

/**
 * One picture or video of the device's gallery.
 */
public interface IImage {
    public String getDataPath();
    public String getTitle();
}
