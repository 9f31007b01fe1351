/*
 * Text view that applies the text font asset from commonFunction.getBaseTextFont, not the button
 * font, outside the layout editor preview. The typeface is created from assets the first time a
 * constructor sees a non-empty path and is cached in a static field shared by every instance of
 * this class.
 */
package com.veltaro.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.veltaro.utility.commonFunction;

/**
 * CustomFontTextView overrides Android's default TextView and applies the
 * application's text font.
 * 
 */
public class CustomFontTextView extends TextView {

	/** Typeface shared by all instances, created once on first use. */
	public static Typeface FONT_NAME;

	public CustomFontTextView(final Context context) {
		super(context);
		if (!isInEditMode()) {
			if (commonFunction.getBaseTextFont().length() > 0) {
				if (FONT_NAME == null)
					FONT_NAME = Typeface.createFromAsset(context.getAssets(), commonFunction.getBaseTextFont());
				// The font is applied on every construction, while the asset is read only once.
				setTypeface(FONT_NAME);
			}
		}
	}

	public CustomFontTextView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			if (commonFunction.getBaseTextFont().length() > 0) {
				if (FONT_NAME == null)
					FONT_NAME = Typeface.createFromAsset(context.getAssets(), commonFunction.getBaseTextFont());
				setTypeface(FONT_NAME);
			}
		}
	}

	public CustomFontTextView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			if (commonFunction.getBaseTextFont().length() > 0) {
				if (FONT_NAME == null)
					FONT_NAME = Typeface.createFromAsset(context.getAssets(), commonFunction.getBaseTextFont());
				setTypeface(FONT_NAME);
			}
		}
	}
}
