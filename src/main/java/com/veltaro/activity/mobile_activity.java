/*
 * Base activity that switches to fullscreen in onCreate and again on every resume when
 * commonFunction.getHideStatusBar() is set. It also offers a yes/no exit dialog that finishes the
 * activity on yes.
 */
package com.veltaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import com.veltaro.R;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.utilities;

public class mobile_activity extends Activity
{
	/**
	 * Set true only by the dialog's yes button, just before finish; the no button sets it back to
	 * false.
	 */
	protected boolean confirmExit = false;
	LinearLayout _menuContainer;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(commonFunction.getHideStatusBar()) utilities.setFullscreen(this,true);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		// Fullscreen is reapplied on every resume, not only when the activity is created.
		if(commonFunction.getHideStatusBar()) utilities.setFullscreen(this,true);
	}


	protected void check_confirmExit(){ 
		Log.d("main","Back pressed...nulla da mostrare");
    	AlertDialog.Builder build = new AlertDialog.Builder(this);
    	build.setTitle(R.string.app_name);
    	build.setIcon(R.drawable.icon);
    	// confirm_exit is a format pattern whose placeholder receives the application name.
    	build.setMessage (String.format( getString(R.string.confirm_exit), commonFunction.getAppName() ) );
    	build.setPositiveButton( (getString(android.R.string.yes)), new DialogInterface.OnClickListener()
    	{
    		    @Override
				public void onClick(DialogInterface dialog, int which) 
    		    {
    		    	confirmExit=true;
    		    	finish(); 
    			}
    	    }
    	);
    	build.setNegativeButton( (getString(android.R.string.no)), new DialogInterface.OnClickListener()
    	{
    		    @Override
				public void onClick(DialogInterface dialog, int which){
    		         confirmExit=false;
    		         dialog.dismiss();
    		    }
    		});
    	build.create().show();
    
    }
}
