/*
 * Editable text field that applies the button font asset from commonFunction.getBaseButtonFont
 * when running outside the layout editor. The first constructor call with a non-empty path creates
 * the typeface and stores it in a static field; later instances only call setTypeface with the
 * cached one.
 */
package com.veltaro.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import com.veltaro.utility.commonFunction;

/**
 * CustomFontEditText overrides Android's default EditText and applies the
 * application's button font.
 * 
 */
public class CustomFontEditText extends EditText {

	/** Typeface shared by all instances, created once on first use. */
	public static Typeface FONT_NAME;

	public CustomFontEditText(final Context context) {
		super(context);
		if (!isInEditMode()) {
			// An empty path skips both loading and setTypeface, leaving the inherited font.
			if (commonFunction.getBaseButtonFont().length() > 0) {
				if (FONT_NAME == null)
					FONT_NAME = Typeface.createFromAsset(context.getAssets(), commonFunction.getBaseButtonFont());
				setTypeface(FONT_NAME);
			}
		}
	}

	public CustomFontEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			if (commonFunction.getBaseButtonFont().length() > 0) {
				if (FONT_NAME == null)
					FONT_NAME = Typeface.createFromAsset(context.getAssets(), commonFunction.getBaseButtonFont());
				setTypeface(FONT_NAME);
			}
		}
	}

	public CustomFontEditText(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			if (commonFunction.getBaseButtonFont().length() > 0) {
				// This is the same check-then-load as in the other constructors; the three differ
				// only in the superclass constructor they call.
				if (FONT_NAME == null)
					FONT_NAME = Typeface.createFromAsset(context.getAssets(), commonFunction.getBaseButtonFont());
				setTypeface(FONT_NAME);
			}
		}
	}
}
