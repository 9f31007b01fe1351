package com.belvator.backup;

import com.veltaro.activity.ViewImage2;

/**
 * The app's full-screen photo viewer is the library's ViewImage2.
 */
public class ViewImage extends ViewImage2 {
}
