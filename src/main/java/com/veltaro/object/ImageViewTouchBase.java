/*
 * ImageView subclass with only the inflation constructor, plus a Recycler callback that receives a
 * Bitmap to recycle.
 */
package com.veltaro.object;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewTouchBase extends ImageView {

	public interface Recycler {
		void recycle(Bitmap b);
	}

	public ImageViewTouchBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
