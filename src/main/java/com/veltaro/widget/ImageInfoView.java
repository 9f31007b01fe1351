/*
 * Wraps a single ImageView in a LinearLayout and, when click handling is enabled, shows an info
 * dialog with the app name, current version and main logo on each tap. The constructors read the
 * scale type, drawable and click flag from the ImageInfoView styleable, using icon_go when no
 * drawable is given. initImageView then builds the child view from those fields.
 */
package com.veltaro.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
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
public class ImageInfoView extends LinearLayout {

	private static String TAG = "ImageView";
	private Context context = null;

	private ImageView.ScaleType _scaleImage;
	Drawable sourceImage;
	int ref_sourceImage;
	boolean enableClick;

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
	 * Order matters: the integer scale attribute indexes this array, so 3 gives FIT_CENTER, and
	 * the value must lie between 0 and 7.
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
	 * Construction from code alone gives FIT_XY, no click handling and no drawable, so the child
	 * shows nothing.
	 */
	public ImageInfoView(Context context) {
		super(context);

		this.context = context;
		_scaleImage =ImageView.ScaleType.FIT_XY;
		enableClick=false; 

		initImageView();
	}

	public ImageInfoView(Context c, AttributeSet attrs) {
		super(c, attrs);
		this.context = c;

		
		
		TypedArray a = c.obtainStyledAttributes(attrs,
		        R.styleable.ImageInfoView);
		
		 // Indexes 0, 1 and 3 of the styleable hold the scale type, the drawable and the click
		 // flag. With no scale attribute, _scaleImage stays null and the ImageView keeps its
		 // default.
		 int index = a.getInt(0, -1);
	        if (index >= 0) {
	        	_scaleImage=sScaleTypeArray[index];
	        }

	       
		 enableClick = a.getBoolean(3,false); 
		 sourceImage = a.getDrawable(1);
		 // The TypedArray is recycled once every value is read and must not be used afterwards.
		 a.recycle();
		 
		 if(sourceImage==null)
		 {
		 sourceImage = c.getResources().getDrawable(R.drawable.icon_go);
		 }
		 
		initImageView();

	}

	@SuppressLint("NewApi")
	public ImageInfoView(Context c, AttributeSet attrs, int defstyle) {
		super(c, attrs, defstyle);
		
		TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ImageInfoView, defstyle, 0);
				
		sourceImage= a.getDrawable(1);
		enableClick=a.getBoolean(3,false);
		
		 int index = a.getInt(0, -1);
	        if (index >= 0) {
	        	_scaleImage=sScaleTypeArray[index];
	        }
		
		a.recycle();
		
		 if(sourceImage==null)
		 {
		 sourceImage = getResources().getDrawable(R.drawable.icon_go);
		 }
		// Must be set before initImageView, which creates the child with this context.
		context = c;
		
		
		initImageView();
	}

	private void initImageView() {
		ImageView x = new ImageView(context);
		x.setImageDrawable(sourceImage);

		
		 if (_scaleImage != null) {
			 x.setScaleType(_scaleImage);
        }
		 
		 
		 
		// Only click-enabled views get the listener; otherwise taps do nothing.
		if (enableClick) {
			x.setEnabled(true);
			
			x.setOnClickListener(showDialog);
		}
		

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
