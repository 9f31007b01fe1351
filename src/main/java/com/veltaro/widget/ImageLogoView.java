/*
 * Wraps a single ImageView in a LinearLayout that always shows an info dialog with the app name,
 * current version and main logo when tapped. The constructors read the scale type and drawable
 * from the ImageInfoView styleable, using the icon drawable when none is given, and initImageView
 * builds the child from those fields.
 */
package com.veltaro.widget;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltaro.R;
import com.veltaro.utility.commonFunction;

/**
 * This class wraps a standard Android ImageView allowing to trigger and popup
 * the info dialog.
 */
public class ImageLogoView extends LinearLayout {

	private static String TAG = "ImageView";
	private Context context = null;

	private ImageView.ScaleType _scaleImage;
	Drawable sourceImage;
	
	/**
	 * Builds a fresh dialog on every click.
	 */
	private OnClickListener showDialog = new OnClickListener() {
		@Override
		public void onClick(View v) {

			getInfoDialog().show();
			
		}
	};

	
	/**
	 * The integer scale attribute indexes this array, so 6 gives CENTER_CROP; the value must lie
	 * between 0 and 7.
	 */
	private static final ImageView.ScaleType[] sScaleTypeArray = {
		android.widget.ImageView.ScaleType.MATRIX,
		android.widget.ImageView.ScaleType.FIT_XY,
		android.widget.ImageView.ScaleType.FIT_START,
		android.widget.ImageView.ScaleType.FIT_CENTER,
		android.widget.ImageView.ScaleType.FIT_END,
		android.widget.ImageView.ScaleType.CENTER,
		android.widget.ImageView.ScaleType.CENTER_CROP,
		android.widget.ImageView.ScaleType.CENTER_INSIDE
		};
	
		
	
	/**
	 * Construction from code alone gives FIT_XY and no drawable.
	 */
	public ImageLogoView(Context context) {
		super(context);

		this.context = context;
		_scaleImage =ImageView.ScaleType.FIT_XY;
		

		initImageView();
	}

	public ImageLogoView(Context c, AttributeSet attrs) {
		super(c, attrs);
		this.context = c;

		
		
		TypedArray a = c.obtainStyledAttributes(attrs,
		        R.styleable.ImageInfoView);
		
		 // Index 0 is the scale type and index 1 the drawable. The click flag that ImageInfoView
		 // reads at index 3 is ignored here, because this view is always clickable.
		 int index = a.getInt(0, -1);
	        if (index >= 0) {
	        	_scaleImage=sScaleTypeArray[index];
	        }

	       

		 sourceImage = a.getDrawable(1);
		 // The TypedArray is recycled once both values are read.
		 a.recycle();
		 
		 if(sourceImage==null)
		 {
		 sourceImage = c.getResources().getDrawable(R.drawable.icon);
		 }
		 
		initImageView();

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ImageLogoView(Context c, AttributeSet attrs, int defstyle) {
		super(c, attrs, defstyle);
		
		TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ImageInfoView, defstyle, 0);
				
		sourceImage= a.getDrawable(1);
		
		 int index = a.getInt(0, -1);
	        if (index >= 0) {
	        	_scaleImage=sScaleTypeArray[index];
	        }
		
		a.recycle();
		
		 if(sourceImage==null)
		 {
		 sourceImage = getResources().getDrawable(R.drawable.icon);
		 }
		// Must be set before initImageView, which creates the child with this context.
		context = c;
		
		
		initImageView();
	}

	private void initImageView() {
		ImageView x = new ImageView(context);
		x.setImageDrawable(sourceImage);
        x.setEnabled(true);
		
		 if (_scaleImage != null) {
			 x.setScaleType(_scaleImage);
        }
		 
		 
		 
		// Attached unconditionally, unlike ImageInfoView, which requires its click flag.
		x.setOnClickListener(showDialog);
		 

		LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		addView(x, params);
	}

	
	
	
	private Dialog getInfoDialog() {

		



		Dialog dialog = new Dialog(context);

		dialog.setContentView(R.layout.info_dialog);
		dialog.setTitle(commonFunction.getAppName());

		// The lookups search the info_dialog layout, so setContentView has to come before them.
		TextView code = (TextView) dialog.findViewById(R.id.textView1);
		code.setText(commonFunction.getCurrentVersion());

		ImageView image = (ImageView) dialog.findViewById(R.id.imageView1);
		image.setImageResource(commonFunction.getMainLogo());

		// Both back and a touch outside close the dialog.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

}
