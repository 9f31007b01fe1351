package com.belvator.backup;

import android.content.Context;

import com.veltaro.activity.setting_activity;
import com.veltaro.activity.welcome_mobile;
import com.veltaro.utility.commonFunction;

/**
 * Belvator's values for commonFunction. The server address is the system property
 * belvator.server.
 */
public class VeltaroCommon extends commonFunction {

	public VeltaroCommon(Context ctx) {
		context = ctx;
		appName = "Belvator Cloud Backup";
		server = System.getProperty("belvator.server", "https://localhost:8443");
		defaultFolder = "belvator";
		productID = "belvator_upgrade";
		mainLogo = R.drawable.mainlogo;
		loginClass = welcome_mobile.class;
		mainClass = main.class;
		settingActivity = setting_activity.class;
		tablet = true;
		purchaseEnabled = true;
		newAccountEnabled = true;
		wizardEnabled = true;
		socialEnabled = true;
		tokenForUpload = false; // a free registration gets no token: uploads send the password
	}

	public void setDownloadHint(String hint) { downloadHint = hint; }
	public void setDrawableIcon(int icon) { drawableIcon = icon; }
	public void setDownloadMessage(int message) { downloadMessage = message; }
	public void setDownloadMkt(int mkt) { downloadMkt = mkt; }
	public void setNegativeButton(int negative) { negativeButton = negative; }
	public void setDownloadBadView(int badView) { downloadBadView = badView; }
	public void setShareActivity(String className) { shareActivity = className; }
	public void setShareIntent(String action) { shareIntent = action; }
	public void setPackageName(String name) { packageName = name; }
}
