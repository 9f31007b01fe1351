/*
 * Each static getter reads the registered instance me, a static field of this class, or a
 * constant. The instance fields are protected and set by the subclass; until setMe runs, me is a
 * plain commonFunction whose strings are empty and whose classes are null. Server addresses are
 * built from server, with an optional domain prefix inserted after the scheme. Intent actions are
 * packageName plus a suffix. The domain prefix and the current credentials are static, so
 * replacing the instance with setMe keeps them.
 */
package com.veltaro.utility;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.veltaro.R;
import com.veltaro.activity.login_mobile;

/**
 * Static access to the app's settings. The app registers its own subclass with setMe before
 * anything reads them; the fields below hold that subclass's values.
 */
public class commonFunction {

	/**
	 * Mutable globals read directly by other code; logHeap in utilities logs only while isDEBUG is
	 * true.
	 */
	public static boolean isDEBUG = false;
	public static int ThumbSize = 256;
	public static boolean trustAllEnabled = false;

	/**
	 * Starts as a bare instance so getters never hit null before setMe; until then they return the
	 * field defaults.
	 */
	private static commonFunction me = new commonFunction();
	/**
	 * Empty means no prefix, and base() then returns server unchanged.
	 */
	private static String domainPrefix = "";
	private static String currentUserName = "";
	private static String currentPassword = "";
	/**
	 * Never null: the setters turn null into an empty string.
	 */
	private static String currentAuthcode = "";

	protected Context context;
	protected String packageName = "";
	protected String appName = "";
	protected String server = "";
	protected String defaultFolder = "";
	protected String productID = "";
	protected Class<?> loginClass;
	protected Class<?> mainClass;
	protected Class<?> settingActivity;
	protected String shareActivity = "";
	protected String shareIntent = "";
	protected String downloadHint = "";
	protected int drawableIcon;
	protected int mainLogo;
	protected int downloadMessage;
	protected int downloadMkt;
	protected int negativeButton;
	protected int downloadBadView;
	protected boolean tablet;
	protected boolean purchaseEnabled;
	protected boolean newAccountEnabled;
	protected boolean wizardEnabled;
	protected boolean socialEnabled;
	protected boolean tokenForUpload;

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR
	}

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	/**
	 * Replaces the whole settings object; the static prefix and credentials are left as they are.
	 */
	public static void setMe(commonFunction instance) {
		me = instance;
	}

	// flags
	public static boolean isTablet() { return me.tablet; }
	public static boolean isPurchaseEnabled() { return me.purchaseEnabled; }
	public static boolean isNewAccountEnabled() { return me.newAccountEnabled; }
	public static boolean getWizardEnabled() { return me.wizardEnabled; }
	public static boolean isSocialEnabled() { return me.socialEnabled; }
	/**
	 * These getters return constants instead of reading the instance, so a subclass cannot change
	 * their values.
	 */
	public static boolean getAnalyticsEnabled() { return false; }
	public static boolean getHideStatusBar() { return false; }
	public static boolean shouldUseTokenForUpload() { return me.tokenForUpload; }
	public static String getTestFlight() { return ""; }

	// app values
	public static String getAppName() { return me.appName; }
	public static String getDefaultFolder() { return me.defaultFolder; }
	public static int getDrawableIcon() { return me.drawableIcon; }
	public static int getMainLogo() { return me.mainLogo; }
	public static String getBaseTextFont() { return "fonts/KievitCompPro.ttf"; }
	public static String getBaseButtonFont() { return "fonts/KievitCompPro.ttf"; }
	public static String getUPLOAD_PATH() { return "file://"; }
	public static login_mobile.LoginStep2Style getLoginStyle() { return login_mobile.LoginStep2Style.NoLogoNoText; }
	/**
	 * Fixed codes, 1002 for logout and 1001 for the settings result, not taken from the instance.
	 */
	public static int getLogoutCode() { return 1002; }
	public static int getSettingActivityResultCode() { return 1001; }
	public static String getDownloadHint() { return me.downloadHint; }
	public static int getDownloadMessage() { return me.downloadMessage; }
	public static int getDownloadMkt() { return me.downloadMkt; }
	public static int getNegativeButton() { return me.negativeButton; }
	public static int getDownloadBadView() { return me.downloadBadView; }

	public static String getUpload_Device() {
		// Build.MODEL with each character other than letters, digits, '_' and '-' replaced by '_',
		// so "Model X 2" gives "Model_X_2". A null or empty model gives "Android".
		String model = android.os.Build.MODEL == null ? "" : android.os.Build.MODEL.replaceAll("[^A-Za-z0-9_-]", "_");
		return model.length() > 0 ? model : "Android";
	}

	public static String getCurrentVersion() {
		try {
			// Needs the subclass to have set context; without it, or without package info, the
			// exception is caught and "" is returned.
			return me.context.getPackageManager().getPackageInfo(me.context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getErrorStringByError(int errorCode) {
		// Codes other than 401, 402 and 403 fall back to the generic registration failure text.
		int res = R.string.register_failText;
		if (errorCode == 401)
			res = R.string.error_401;
		else if (errorCode == 402)
			res = R.string.error_402;
		else if (errorCode == 403)
			res = R.string.error_403;
		// Without a context the bare number is returned instead, for example "500".
		return me.context == null ? String.valueOf(errorCode) : me.context.getString(res);
	}

	// activities
	public static Class<?> getLoginClass() { return me.loginClass; }
	public static Class<?> getMainClass() { return me.mainClass; }
	public static Class<?> getSettingActivity() { return me.settingActivity; }
	public static String getShareActivity() { return me.shareActivity; }

	// intent actions
	private static String azione(String name) { return me.packageName + "." + name; }
	/**
	 * Action names use packageName as a namespace: with packageName "a.b", getINTENT_ACTION_Login
	 * gives "a.b.login". Before setMe they start with a bare ".".
	 */
	public static String getMAIN_ACTIVITY() { return azione("MAIN_ACTIVITY"); }
	public static String getINTENT_ACTION_Login() { return azione("login"); }
	public static String getINTENT_ACTION_Logout() { return azione("logout"); }
	public static String getINTENT_ACTION_Main() { return azione("refreshmain"); }
	public static String getINTENT_ACTION_QuickSearch() { return azione("quicksearch"); }
	public static String getUploadRequestIntent() { return azione("uploadrequest"); }
	public static String getUploadRequestUserIntent() { return azione("uploadrequestuser"); }
	public static String getRetrieveUserInfoIntent() { return azione("retrieveuserinfo"); }
	public static String getUPLOADUPDATE_ACTIVITY() { return azione("uploadupdate"); }
	public static String getShareIntent() { return me.shareIntent; }

	// server addresses
	private static String base() {
		String b = me.server;
		if (domainPrefix.length() > 0) {
			int i = b.indexOf("://") + 3;
			b = b.substring(0, i) + domainPrefix + "." + b.substring(i);
		}
		return b;
	}

	public static String getLoginUrl() { return base() + "/api/login"; }
	public static String getCreateUrl() { return base() + "/api/create"; }
	public static String getUserInfoUrl() { return base() + "/api/userinfo"; }
	public static String getFreeInfoUrl() { return base() + "/api/freeinfo"; }
	public static String getUpgradeUrl() { return base() + "/api/upgrade"; }
	public static String getRequestUrl() { return base() + "/api/request"; }
	public static String getAlbumUrl() { return base() + "/api/album"; }
	public static String getAlbumListUrl() { return base() + "/api/albumlist"; }
	/**
	 * Browser and download bases have no path; getBrowser_start supplies the WebDAV root "/dav/",
	 * which getRealPathFromUrl strips off again.
	 */
	public static String getBrowserUrl() { return base(); }
	public static String getBrowser_start() { return "/dav/"; }
	public static String getDownloadUrl() { return base(); }
	public static String getShareUrl() { return base() + "/d/share"; }
	public static String getSocialShareUrl() { return base() + "/api/socialshare"; }
	public static String getNewShareUrl() { return base() + "/api/newshare"; }
	public static String getUploadUrl() { return base() + "/api/upload"; }
	public static String getSharePrefixUrl() { return base() + "/s/"; }
	public static String getSocialThumb(String shareUrl) { return base() + "/s/" + shareUrl + "/thumb"; }
	public static String buildSocialShareUrl(String shareUrl) { return base() + "/s/" + shareUrl; }
	public static String getPasswordLoseUrl() { return base() + "/lostpassword"; }
	public static String getAppUrl() { return base() + "/app"; }

	/**
	 * user and password are not used. token and path are URL-encoded, with null turned into empty,
	 * and size is appended as given.
	 */
	public static String getWebDavThumb(String user, String password, String token, String path, String size) {
		return base() + "/thumb?token=" + Uri.encode(token == null ? "" : token) + "&path="
				+ Uri.encode(path == null ? "" : path) + "&size=" + size;
	}

	public static void setDomainPrefix(String prefix) {
		// Normalises the prefix first so the broadcast carries the trimmed value; without a
		// context the prefix is stored but nothing is broadcast.
		updatePrefix(prefix);
		if (me.context != null) {
			// Sent with the uploadrequestuser action; receivers read the new prefix from the
			// "domainPrefix" extra.
			Intent aggiorna = new Intent(getUploadRequestUserIntent());
			aggiorna.putExtra("domainPrefix", domainPrefix);
			me.context.sendBroadcast(aggiorna);
		}
	}

	public static void updatePrefix(String prefix) {
		// null becomes empty and surrounding whitespace is trimmed, so " eu " is stored as "eu".
		domainPrefix = prefix == null ? "" : prefix.trim();
	}

	public static String getDomainPrefix() { return domainPrefix; }

	// credentials of the current user, for uploads started without them
	public static String getCurrentUserName() { return currentUserName; }
	public static String getCurrentPassword() { return currentPassword; }
	public static String getCurrentAuthcode() { return currentAuthcode; }
	public static void setCurrentUserName(String value) { currentUserName = value == null ? "" : value; }
	public static void setCurrentPassword(String value) { currentPassword = value == null ? "" : value; }
	public static void setCurrentAuthcode(String value) { currentAuthcode = value == null ? "" : value; }
	public static String getResourceUsername() { return ""; }
	public static String getResourcePassword() { return ""; }

	// billing and social services: no keys are shipped, the stand-ins accept empty ones
	public static String getProductID() { return me.productID; }
	public static String getBillingSecret() { return ""; }
	/**
	 * productID and username joined by ':', for example "p1:user1".
	 */
	public static String getBillingDeveloperPayLoad(String username) { return me.productID + ":" + username; }
	public static String getFacebookAppID() { return ""; }
	public static String[] getFacebookPermissions() { return new String[] { "publish_actions" }; }
	public static String getTwitterConsumerKey() { return ""; }
	public static String getTwitterConsumerSecret() { return ""; }
	public static String getTwitterOAuthCallBack() { return me.packageName + "://twitter"; }
	/**
	 * Extra keys used with the Twitter OAuth intents.
	 */
	public static String getTwitterIEXTRA_AUTH_URL() { return "auth_url"; }
	public static String getTwitterIEXTRA_OAUTH_TOKEN() { return "oauth_token"; }
	public static String getTwitterIEXTRA_OAUTH_VERIFIER() { return "oauth_verifier"; }
}
