/*
 * Builds a centered, 80% opaque balloon that shows one fixed message from the string resources in
 * large text.
 */
package com.belvator.backup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TooltipView extends LinearLayout {

	AnimationDrawable loadingAnimation;
	public TooltipView(Context context) {
		super(context);
		android.widget.LinearLayout.LayoutParams myParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.setGravity(Gravity.CENTER);
		this.setBackgroundResource(R.drawable.ballon);
		myParam.gravity = Gravity.CENTER;
		
		TextView mytext = new TextView(context);
		// The padding is in raw pixels, not dp.
		mytext.setPadding(10, 10, 10, 10);
		mytext.setTextColor(Color.BLACK);
		// The text appearance is applied after the color, so a color defined in that style
		// replaces the black set above.
		mytext.setTextAppearance(context, R.style.StileTestoGrande);
		this.setAlpha(0.8f);
		mytext.setText(context.getString(R.string.hithere_toreturn));
		
		addView(mytext, myParam);
	}
}
