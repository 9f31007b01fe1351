/*
 * A transparent, centered container holding one image whose background is the loading animation.
 * Callers run and halt that animation through StartAnimation and StopAnimation.
 */
package com.belvator.backup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

// Classe per la gestione di caricamento, da associare ad uno sfondo 
public class loadingView extends LinearLayout {

	AnimationDrawable loadingAnimation;
	public loadingView(Context context) {
		super(context);
		android.widget.LinearLayout.LayoutParams myParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		this.setGravity(Gravity.CENTER);
		this.setBackgroundColor(Color.parseColor("#00FFFFFF"));
		myParam.gravity = Gravity.CENTER;
		ImageView image = new ImageView(context);
		image.setBackgroundResource(R.drawable.loading);
		// The cast requires R.drawable.loading to be an animation drawable; any other kind makes
		// the constructor throw ClassCastException.
		loadingAnimation = (AnimationDrawable) image.getBackground();
		addView(image, myParam);
	}
	
	public void StartAnimation() {
		loadingAnimation.start();
	}
	
	public void StopAnimation() {
		loadingAnimation.stop();
	}

}
