/*
 * Displays one wizard page. getWizardStep packs an image resource ID and a caption into the
 * fragment's arguments, and onCreateView reads them back into the layout's text and image views.
 */
package com.veltaro.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltaro.R;

public class WizardStep extends Fragment{
	
	/**
	 * Values passed as arguments rather than fields let the platform recreate the fragment with
	 * the same image and caption.
	 */
	public static WizardStep getWizardStep(int immagine,String testo)
	{
		WizardStep wpf= new WizardStep();
		Bundle args = new Bundle();
		args.putInt("immagine", immagine);
		args.putString("testo", testo);
		wpf.setArguments(args);
		return wpf;
	}
	
	@Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
   		Bundle savedInstanceState) {
	 View contenitore = inflater.inflate(R.layout.wizard_step, container, false);
	 TextView tv=(TextView)contenitore.findViewById(R.id.step_text);
	 ImageView iv=(ImageView)contenitore.findViewById(R.id.step_img);
	// If there are no arguments or the keys are missing, the caption is empty and the image ID
	// stays 0.
	int immagine = 0; String testo = "";
	if (getArguments() != null) {
		if(getArguments().containsKey("immagine"))
			immagine = getArguments().getInt("immagine",R.drawable.wizard_step_1);
		if(getArguments().containsKey("testo"))
			testo = getArguments().getString("testo");
	}
	tv.setText(testo);
	Log.e("TEST","Image:"+immagine);
	iv.setImageResource(immagine);
	return contenitore;
	}
}
