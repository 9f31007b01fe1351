/*
 * Application class that fills the shared VeltaroCommon settings with this app's package name,
 * strings, icon and share target. It registers them with commonFunction and only then runs the
 * base onCreate. It also supplies this package's email provider and its list adapter to the base
 * class.
 */
package com.belvator.backup;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belvator.backup.provider.EmailProvider;
import com.belvator.backup.provider.EmailProviderAdapter;
import com.veltaro.provider.EmailProviderAbstract;
import com.veltaro.provider.EmailProviderAdapterAbstract;
import com.veltaro.utility.commonFunction;

public class veltaroApp extends com.veltaro.app.veltaroApp {

    private VeltaroCommon myfunction;
    private String appDirectory;
    
    int screenDensity = 0;
    
	@Override
    public void onCreate() {   
		PACKAGE_NAME = "com.belvator.backup";

		_APP_NAME = "Belvator Cloud Backup";
		if (VeltaroCommon.isDEBUG) Log.e(_APP_NAME, "Avvio Applicazione:"+_APP_NAME);
		
		myfunction = new VeltaroCommon(this);
		
		myfunction.setDownloadHint(getString(R.string.download_hint));
		
		myfunction.setDrawableIcon(R.drawable.icon);
		myfunction.setDownloadMessage(R.string.download_msg);
		myfunction.setDownloadMkt(R.string.download_mkt);
		myfunction.setNegativeButton(R.string.upload_ignore);
		myfunction.setDownloadBadView(R.string.download_bad_view);
		myfunction.setShareActivity(main.class.getName()); // classe di condivisione (!)
		myfunction.setShareIntent("com.belvator.backup.uploadupdateshare");
		myfunction.setPackageName(PACKAGE_NAME);
		
		commonFunction.setMe(myfunction);
		
        DEBUG = commonFunction.isDEBUG;
    	
         
       	// The base onCreate runs last, so it sees the package name, the registered settings and
       	// the DEBUG flag set above.
       	super.onCreate();
    }
	
	@Override
    public EmailProviderAbstract getEmailProvider() {
		if (isDebug()) {
	    	Log.e(getAPPNAME(), "No Email Provider - Tablet App");
    	}	
		// Returns the EmailProvider singleton; the log line is written only in debug mode.
		return EmailProvider.getMe();
	}

	@Override
	public EmailProviderAdapterAbstract getEmailProviderAdapter(Context context,
			Cursor c) {
		if (isDebug()) {
	    	Log.e(getAPPNAME(), "No Email EmailProviderAdapter");
    	}
		// A new adapter is built over the given cursor on each call.
		return new EmailProviderAdapter(context, c);
	}
}
