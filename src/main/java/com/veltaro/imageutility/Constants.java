/*
 * Holds shared logging settings and an Android API level constant.
 */
package com.veltaro.imageutility;

public interface Constants {
    final static boolean LOG_ENABLED = false;
    final static String LOGTAG = "UrlImageViewHelper";
    final static int HONEYCOMB = 11;
}
