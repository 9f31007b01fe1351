/*
 * Builds a file-browser row entirely in code: an icon on the left, the item name in bold beside
 * it, and the size below the name. Which parts are added depends on the item: system entries get
 * neither icon nor size, and directories get no size line.
 */
package com.veltaro.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veltaro.dati.FileBrowserItem;

class FilesBrowserAdapterView extends RelativeLayout 
{
	 final float densita;
	 /**
	  * Public, and the constructor sets only its scale type, padding and id, never an image.
	  */
	 public ImageView imageControl;
	 public FilesBrowserAdapterView(Context context,FileBrowserItem nodo ) 
	 {
		 super(context);
		 Resources res = context.getResources();
		 // Screen density scales the icon. 48 * density * 0.5 rounds to 48 px at density 2.0 and
		 // to 36 px at 1.5.
		 densita=res.getDisplayMetrics().density;
		 RelativeLayout.LayoutParams paramsTitle = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		  RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		  RelativeLayout.LayoutParams paramsSize = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		  paramsSize.addRule(RelativeLayout.ALIGN_LEFT,-1);
		  //set the layout parameters for the image
	      paramsImage.width = Math.round(48*densita*0.5f);
	      paramsImage.height = Math.round(48*densita*0.5f);
          paramsImage.addRule(RelativeLayout.ALIGN_PARENT_TOP,-1);
          paramsImage.addRule(RelativeLayout.ALIGN_TOP,-1);
          TextView titolo =new TextView(context);
          TextView size =new TextView(context);
          imageControl=new ImageView(context);
          // Fixed ids let the title and size rules point at their sibling views through RIGHT_OF
          // and BELOW. They must differ from one another within this layout.
          imageControl.setId(250);
          titolo.setId(100);
          size.setId(300);
          paramsTitle.addRule(RelativeLayout.RIGHT_OF,imageControl.getId());
          paramsSize.addRule(RelativeLayout.RIGHT_OF,imageControl.getId());
          paramsSize.addRule(RelativeLayout.BELOW,titolo.getId());
	      titolo.setText(nodo.getName());
	      titolo.setTextSize(14);
	      titolo.setTypeface(Typeface.DEFAULT_BOLD);
	      titolo.setPadding(5, 0, 0, 0);
	      titolo.setTextColor(Color.BLACK);
	      size.setText(nodo.getSize());
	      size.setTextSize(12);
	      size.setPadding(5, 5, 5, 0);
	      size.setTextColor(Color.DKGRAY);
	      imageControl.setScaleType(ImageView.ScaleType.FIT_CENTER);
	      imageControl.setPadding(5,5, 0, 0);
	      if(!nodo.IsSystem())
	    	  addView(imageControl,paramsImage);
		   addView(titolo,paramsTitle);
		 if(!nodo.IsDirectory() && !nodo.IsSystem())
	      addView(size,paramsSize);
	  
	  }
}
