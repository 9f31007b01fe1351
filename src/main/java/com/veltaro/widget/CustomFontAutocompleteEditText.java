/*
 * Autocomplete text field that applies the font asset whose path commonFunction.getBaseButtonFont
 * returns, except in the layout editor preview. The typeface is loaded on the first construction
 * that sees a non-empty path and is cached in a static field, so every later instance of this
 * class reuses it. An empty path leaves the default font.
 */
package com.veltaro.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.veltaro.utility.commonFunction;

/**
 * CustomFontAutocompleteEditText overrides Android's default AutoCompleteTextView
 * and applies the application's button font.
 * 
 */
public class CustomFontAutocompleteEditText extends AutoCompleteTextView {

	/** Typeface shared by all instances, created once on first use. */
	public static Typeface FONT_NAME;

	public CustomFontAutocompleteEditText(final Context context) {
		super(context);
		if (!isInEditMode()) {
			if (commonFunction.getBaseButtonFont().length() > 0) {
				// The font is loaded only while the field is null, so the path read at first load
				// stays in use for this class even if the returned path later changes.
				if (FONT_NAME == null)
					FONT_NAME = Typeface.createFromAsset(context.getAssets(), commonFunction.getBaseButtonFont());
				setTypeface(FONT_NAME);
			}
		}
	}

	public CustomFontAutocompleteEditText(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			if (commonFunction.getBaseButtonFont().length() > 0) {
				if (FONT_NAME == null)
					FONT_NAME = Typeface.createFromAsset(context.getAssets(), commonFunction.getBaseButtonFont());
				setTypeface(FONT_NAME);
			}
		}
	}

	public CustomFontAutocompleteEditText(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			if (commonFunction.getBaseButtonFont().length() > 0) {
				if (FONT_NAME == null)
					FONT_NAME = Typeface.createFromAsset(context.getAssets(), commonFunction.getBaseButtonFont());
				setTypeface(FONT_NAME);
			}
		}
	}
}
