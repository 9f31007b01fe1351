/*
 * Keeps one shared record of the signed-in user: login, authorization token, quota figures, upload
 * settings and per-user social-network tokens. The data lives in the default SharedPreferences and
 * in an encrypted SecurePreferences store. The constructor moves plain-text credentials into the
 * encrypted store once, marked by the "stored_cript" flag, and loads the username and password
 * into fields. Most other members read or write one preference key, and many keys get the current
 * username appended so each account keeps its own flags and tokens. setUser,
 * setUserCode/setAuthorization and resetUser update the fields, both stores and commonFunction's
 * shared state together.
 */
package com.veltaro.server;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.android.Facebook;
import com.veltaro.upload.UploadMetaData;
import com.veltaro.utility.SecurePreferences;
import com.veltaro.utility.TipiCampo;
import com.veltaro.utility.commonFunction;
import com.veltaro.utility.utilities;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Instances normally come from UserServer, which caches one in me; every constructor call also
 * rebuilds the static sp.
 */
public class userserver {

	private float percentuale;
	private float percentuale_gb;
	private String expirationDate;
	/**
	 * These four fields are filled once in the constructor, while the matching getters read
	 * preferences each time, so the fields hold only the values seen at startup.
	 */
	private int trialmode = -1;
	/**
	 * Holds the value last passed to setUserCode; empty or "0" makes IsDataValid consider
	 * re-running setUser.
	 */
	private String usercode  = "";
	private String currentUname;
	private String currentPword;
	private String currentEncPword;
	private String TAG  ="veltaroUServer";
	protected Context context;
	public final static String cipher = "CIPHER_KEY_PLACEHOLDER";
	/**
	 * True only when both a username and a password are known.
	 */
	protected boolean userdata = false;
	private String userauth;
	private static userserver me;
	/**
	 * Static, so every instance shares the encrypted store built by the most recent constructor
	 * call.
	 */
	private static SecurePreferences sp;
	protected SharedPreferences app_preferences;
	private static final String FILENAME = "DeviceName";
	public userserver(Context ctx) {
		this.context = ctx;
		app_preferences = PreferenceManager
				.getDefaultSharedPreferences(this.context.getApplicationContext());
		// A stored "li" value wins over the TelephonyManager device id; either one is appended to
		// cipher to form the SecurePreferences key.
		String li = app_preferences.getString("li",utilities
				.getDeviceID(((TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE))));
		sp = new SecurePreferences(ctx, "Usp_Veltaro", "" + cipher + li, true);

		// Plain-text values are read first so they can be copied into sp if the migration has not
		// run yet.
		String uname = app_preferences.getString(
				TipiCampo.NomeUtente.toString(), "");
		String pword = app_preferences.getString(TipiCampo.Password.toString(),
				"");
		String epword = app_preferences.getString(
				TipiCampo.PasswordMD5.toString(), "");
		userauth = app_preferences.getString(
				TipiCampo.Authorization.toString(), "");
		// After migration each value comes from sp only if its key is present; otherwise the plain
		// value read above, normally "" by then, is kept.
		if (app_preferences.getBoolean("stored_cript", false)) {
			if (sp.containsKey(TipiCampo.NomeUtente.toString()))
				uname = sp.getString(TipiCampo.NomeUtente.toString());
			if (sp.containsKey(TipiCampo.Password.toString()))
				pword = sp.getString(TipiCampo.Password.toString());
			if (sp.containsKey(TipiCampo.PasswordMD5.toString()))
				epword = sp.getString(TipiCampo.PasswordMD5.toString());
			if (sp.containsKey(TipiCampo.Authorization.toString()))
				userauth = sp.getString(TipiCampo.Authorization.toString());

		} else {
			// First run: each non-empty plain value is copied into sp, then the flag is set and
			// the plain keys are removed in one commit, so this branch runs once.
			if (uname.length() > 0)
				sp.put(TipiCampo.NomeUtente.toString(), uname);
			if (pword.length() > 0)
				sp.put(TipiCampo.Password.toString(), pword);
			if (epword.length() > 0)
				sp.put(TipiCampo.PasswordMD5.toString(), epword);
			if (userauth.length() > 0)
				sp.put(TipiCampo.Authorization.toString(), userauth);
			
			Editor ed = app_preferences.edit();
			ed.putBoolean("stored_cript", true);
			ed.remove(TipiCampo.NomeUtente.toString());
			ed.remove(TipiCampo.Password.toString());
			ed.remove(TipiCampo.PasswordMD5.toString());
			ed.remove(TipiCampo.Authorization.toString());
			ed.commit();
		}
		
							
		currentUname = "";
		currentPword = "";

		// Writing both values back means later reads find stored values; upload_mode is saved as 0
		// when absent, so getUploadMode's default of 1 no longer applies.
		String deviceName = app_preferences.getString("upload_device", "");
		if(deviceName.length() ==0)
			deviceName = commonFunction.getUpload_Device();
		int uploadMode = app_preferences.getInt("upload_mode", 0);

		Editor ed = app_preferences.edit();
		ed.putString("upload_device", deviceName);
		ed.putInt("upload_mode", uploadMode);
		ed.commit();
		
	
		this.expirationDate = app_preferences.getString(
				TipiCampo.Expire.toString(), "");
		this.trialmode = app_preferences.getInt(TipiCampo.TrialMode.toString(),
				-1);
		this.percentuale = app_preferences.getFloat(
				TipiCampo.Percentuale.toString(), 0);
		this.percentuale_gb = app_preferences.getFloat(
				TipiCampo.PercentualeGB.toString(), 0);

		// A plain Authorization value still in preferences takes priority; otherwise the value
		// loaded above is kept.
		this.userauth = app_preferences.getString(
				TipiCampo.Authorization.toString(), userauth);
		// userdata becomes true only if both the username and the password are non-empty.
		if (uname.length() == 0)
			this.userdata = false;
		else if (pword.length() == 0)
			this.userdata = false;
		else
			this.userdata = true;
		if (epword != "")
			currentEncPword = epword;
		currentUname = uname;
		currentPword = pword;
	}

	/**
	 * The first call creates the instance; later calls ignore ctx and return the cached one.
	 */
	public static userserver UserServer(Context ctx) {
		if (me == null)
			me = new userserver(ctx);
		return me;
	}

	/**
	 * Only the preferences handle is refreshed; fields loaded in the constructor are not reloaded.
	 */
	public void refreshPrefencesContext() {
		app_preferences = PreferenceManager
				.getDefaultSharedPreferences(this.context
						.getApplicationContext());
	}

	public String getExpirationDate() {
		return this.app_preferences.getString(TipiCampo.Expire.toString(), "");
	}

	public float getPercentualeUsed() {
		return this.app_preferences.getFloat(
				TipiCampo.Percentuale.toString(), 0);
	}

	public float getPercentualeUsedMB() {
		return this.app_preferences.getFloat(
				TipiCampo.PercentualeGB.toString(), 0);
	}
		public float getTotalSpace() {
		return this.app_preferences.getFloat(
				TipiCampo.Totalspace.toString(), 0);
	}
	public boolean getTotalSpaceUnlimited()
	{
		return this.app_preferences.getBoolean(
				TipiCampo.TotalspaceUnlimited.toString(), false);
	}

	public int getTrialMode() {
		return this.app_preferences.getInt(TipiCampo.TrialMode.toString(), 0);
	}

	public String getDomainSubstring() {
		return this.app_preferences.getString(
				TipiCampo.DomainSubstring.toString(), "");
	}
	/**
	 * The private DeviceName file takes priority; an empty result, including a missing file, falls
	 * back to upload_device.
	 */
	public String getDeviceName() {
		String devName = readFromFile();
		if(devName.length() == 0)
			devName =  app_preferences.getString("upload_device", "");
		return devName;
	}
	/**
	 * A stored 1 gives false and any other value gives true; for example the 0 written by the
	 * constructor gives true.
	 */
	public boolean getUploadMode() {
		int mode = app_preferences.getInt("upload_mode", 1);
		return mode == 1 ? false : true;
	}
		/**
		 * After committing, the new prefix is also pushed into commonFunction.
		 */
		public void setDomainSubstring(String tmp) {
		SharedPreferences.Editor ed = app_preferences.edit();
		ed.putString(TipiCampo.DomainSubstring.toString(), tmp);
		ed.commit();
		commonFunction.updatePrefix(tmp);
	}

	public void setUploadMode(int indice) {
		SharedPreferences.Editor ed = app_preferences.edit();
		ed.putInt("upload_mode", indice);
		ed.commit();
	}

	public void testUpload()
	{
		Map<String,?> mappa = app_preferences.getAll();
		for(Object x : mappa.keySet().toArray())
		{
			if (x instanceof String)
			{
				
				Object o = mappa.get(x);
			}
		}
	}
	public void setExpirationData(String date) {
		SharedPreferences.Editor edi = this.app_preferences.edit();
		edi.putString(TipiCampo.Expire.toString(), date);
		edi.commit();
	}

	public void setTrialMode(int trial) {
		SharedPreferences.Editor edi = this.app_preferences.edit();
		edi.putInt(TipiCampo.TrialMode.toString(), trial);
		edi.commit();
	}

	/**
	 * NaN is stored as 0, so this key never holds NaN; the other float setters below do the same.
	 */
	public void setPercentualeUser(float perc) {
		perc = Float.isNaN(perc) ? 0 : perc;
		SharedPreferences.Editor edi = this.app_preferences.edit();
		edi.putFloat(TipiCampo.Percentuale.toString(), perc);
		edi.commit();
	}
	
	/**
	 * The name goes to both preferences and the DeviceName file; getDeviceName reads the file
	 * first.
	 */
	public void setDeviceName(String devName) {
		SharedPreferences.Editor edi = this.app_preferences.edit();
		edi.putString("upload_device", devName);
		edi.commit();
		writeToFile(devName);
	}

	public void setPercentualeMBUser(float percmb) {
		percmb = Float.isNaN(percmb) ? 0 : percmb;
		SharedPreferences.Editor edi = this.app_preferences.edit();
		edi.putFloat(TipiCampo.PercentualeGB.toString(), percmb);
		edi.commit();
	}
	public void setTotalSpace(float totalspace) {
		totalspace = Float.isNaN(totalspace) ? 0 : totalspace;
		SharedPreferences.Editor edi = this.app_preferences.edit();
		edi.putFloat(TipiCampo.Totalspace.toString(), totalspace);
		edi.commit();
	}
	public void setTotalSpaceUnlimited(boolean isUnlimited)
	{
		SharedPreferences.Editor edi = this.app_preferences.edit();
		edi.putBoolean(TipiCampo.TotalspaceUnlimited.toString(), isUnlimited);
		edi.commit();
	}
	/**
	 * An empty string for NomeUtente or Password is replaced by commonFunction's resource value;
	 * any other key with no value returns "".
	 */
	public String getPreferenza(TipiCampo quale) {
		String tmp = app_preferences.getString(quale.toString(), "");
		if (tmp.length() == 0) {
			tmp = "";
			switch (quale) {
			case NomeUtente:
				tmp = commonFunction.getResourceUsername();
				break;
			case Password:
				tmp = commonFunction.getResourcePassword();
				
				break;
			}
		}
		return tmp;
	}

	public boolean getPreferenzaBoolean(TipiCampo quale) {
		return this.app_preferences.getBoolean(quale.toString(), false);
	}

	
	
	/**
	 * Without user data the result is false. With a real user code, or with an MD5 hash already
	 * known, it is true. With no code and no hash, setUser re-runs on the stored credentials,
	 * which recomputes the hash and saves again: usercode "", hash null, "a"/"b" gives true.
	 */
	public boolean IsDataValid() {
		boolean toret = false;
		if (this.userdata == false)
			toret = false;
		else if (usercode.length() == 0 || "0".equals(usercode))
			if (currentEncPword == null || currentEncPword.length() == 0)
				toret = this.setUser(currentUname, currentPword);
			else
				toret = userdata;
		else
			toret = userdata;
		return toret;

	}

	// salvo il codice dell'utente
	public void setUserCode(String value) {
		// usercode keeps the raw value while the authorization is stored stripped: "token=abc"
		// keeps "token=abc" here and stores "abc".
		usercode = value;
		this.setAuthorization(value.replace("token%3D", "").replace("token=", ""));
		// The broadcast lets receivers reload user information after the code changes.
		context.sendBroadcast(new Intent(commonFunction.getRetrieveUserInfoIntent()));
	}

	public String[] getLogin() {
		return new String[] { currentUname, currentPword };
	}

	// cancello le prefrence utente
	public void resetUser() {
		// The username is kept, while the password, hash, token, domain, quota and social tokens
		// are cleared; sp entries become null and plain entries become "", -1 or 0, under both the
		// global keys and the keys suffixed with the current username.
		Editor edit = this.app_preferences.edit();
		edit.putString	(TipiCampo.Password.toString(), "");
		edit.putString(TipiCampo.PasswordMD5.toString(), "");
		if(sp!= null)
		{
			sp.put(TipiCampo.Password.toString(),null);
			sp.put(TipiCampo.PasswordMD5.toString(), null);
			sp.put(TipiCampo.Authorization.toString(),null);
			sp.put(TipiCampo.DomainSubstring.toString(),null);
			sp.put(TipiCampo.Facebook_AccessToken.toString(),null);
			sp.put( TipiCampo.Facebook_expires.toString(),null);
			sp.put(TipiCampo.Facebook_Session.toString(),null);
			sp.put(TipiCampo.Twitter_token.toString(),null);
			sp.put(TipiCampo.Twitter_tokenSecret.toString(),null);
			sp.put(TipiCampo.Percentuale.toString(),null);
			sp.put(TipiCampo.PercentualeGB.toString(),null);
			sp.put(TipiCampo.Facebook_AccessToken.toString() + currentUname,null);
			sp.put( TipiCampo.Facebook_expires.toString() + currentUname,null);
			sp.put(TipiCampo.Facebook_Session.toString() + currentUname,null);
			sp.put(TipiCampo.Twitter_token.toString() + currentUname,null);
			sp.put(TipiCampo.Twitter_tokenSecret.toString() + currentUname,null);
			
		}
		edit.putString(TipiCampo.Authorization.toString(), "");
		edit.putString(TipiCampo.DomainSubstring.toString(), "");
		edit.putString(TipiCampo.Facebook_AccessToken.toString(), "");
		edit.putLong( TipiCampo.Facebook_expires.toString(), -1);
		edit.putString(TipiCampo.Facebook_Session.toString(), "");
		
		edit.putString(TipiCampo.Twitter_token.toString(), "");
		edit.putString(TipiCampo.Twitter_tokenSecret.toString(), "");
		
		edit.putFloat(TipiCampo.Percentuale.toString(),0);
		edit.putFloat(TipiCampo.PercentualeGB.toString(),0);
		
		edit.putString(TipiCampo.Facebook_AccessToken.toString() + currentUname, "");
		edit.putLong( TipiCampo.Facebook_expires.toString() + currentUname, -1);
		edit.putString(TipiCampo.Facebook_Session.toString() + currentUname, "");
		
		edit.putString(TipiCampo.Twitter_token.toString() + currentUname, "");
		edit.putString(TipiCampo.Twitter_tokenSecret.toString() + currentUname, "");
		
		
		currentPword = "";
		currentEncPword = "";
		// setUserCode("") clears usercode, commits an empty authorization through its own editor
		// and broadcasts before this editor's changes are committed on the next line.
		this.setUserCode("");
		edit.commit();
		userdata = false;

		// All upload metadata rows are deleted; an IllegalArgumentException from the resolver is
		// swallowed so the reset still finishes.
		if(this.context != null)
			try
			{
				this.context.getContentResolver().delete(
						UploadMetaData.CONTENT_URI_DELETEALL, "", null);
			}
			catch(IllegalArgumentException iae)
			{

			}
	}
	public void setAuthorization(String code)
	{
		// Both forms of the prefix are removed; the value then goes to preferences, the field, sp
		// and commonFunction.
		String s = code.replace("token=", "").replace("token%3D", "");
		Editor edit = this.app_preferences.edit();
		edit.putString	(TipiCampo.Authorization.toString(), s);
		userauth = s;
		if(sp!= null)
			sp.put(TipiCampo.Authorization.toString(), s);
		edit.commit();
		commonFunction.setCurrentAuthcode(s);
		
	}
	public String getAuthorization()
	{
		// Stripped again because the field may have been loaded from storage in the constructor
		// with a prefix.
		userauth = userauth.replace("token=", "").replace("token%3D", "");
		return userauth;
	}
	// setto il nome utente e la password
	public boolean setUser(String Username, String Password) {
		// Null or empty arguments return false and change nothing. Otherwise pending upload
		// metadata at CONTENT_URI is deleted, the fields and commonFunction are updated, and the
		// credentials are stored.
		boolean result = false;
		if (Username != null && Password != null) {
			if (Username.length() != 0 && Password.length() != 0) {
				if(this.context != null)
					try
				{
					context.getContentResolver().delete(
							UploadMetaData.CONTENT_URI, "", null);
				}
				catch(IllegalArgumentException iae)
				{

				}
				Editor edit = app_preferences.edit();
				currentUname = Username;
				currentPword = Password;
				currentEncPword = md5(Password);
				commonFunction.setCurrentUserName(Username);
				commonFunction.setCurrentPassword(Password);
				
				// With no sp the credentials are stored as plain text and the flag is cleared, so
				// the next constructor run migrates them.
				if (sp == null) {
					edit.putString(TipiCampo.NomeUtente.toString(), Username);
					edit.putString(TipiCampo.Password.toString(), Password);
					edit.putString(TipiCampo.PasswordMD5.toString(),
							currentEncPword);
					edit.putBoolean("stored_cript", false);
					edit.commit();
				} else {
					
					sp.put(TipiCampo.NomeUtente.toString(), Username);
					sp.put(TipiCampo.Password.toString(), Password);
					sp.put(TipiCampo.PasswordMD5.toString(), currentEncPword);
					edit.putBoolean("stored_cript", true);
					edit.commit();
				}
				userdata = true;
				result = true;
			}
		}

		return result;
	}

	/**
	 * Lower-case hex digest built from the platform default encoding of s, 32 characters long; ""
	 * if MD5 is unavailable.
	 */
	public String md5(final String s) {
		final String MD5 = "MD5";
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF makes negative bytes positive and padding keeps two digits per
				// byte: -1 gives "ff", 10 gives "a", which is padded to "0a".
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String currentUser() {
		return usercode;
	}

	public String getUserName() {
		return currentUname;
	}

	/**
	 * setUpgrade stores the flag as the string "true" or "false" under Acquisto plus the username;
	 * an absent key gives false.
	 */
	public boolean hasUpgrade() {
		return (Boolean.parseBoolean(this.app_preferences.getString(
				TipiCampo.Acquisto.toString() + currentUname, "false")));
	}

	/**
	 * Stays true for this username until setNotFirstMostRecent runs.
	 */
	public boolean isFirstMostRecent() {
		return this.app_preferences.getBoolean(
				TipiCampo.FirstMostRecent.toString() + currentUname, true);
	}
	public void setNotFirstMostRecent()
	{
		SharedPreferences.Editor edit = app_preferences.edit();
		edit.putBoolean(TipiCampo.FirstMostRecent.toString() + currentUname, false);
		edit.commit();
	}

	/**
	 * Returns true while the stored flag is false. For example, a new user reads false from plain
	 * preferences, that value is copied into sp, and the call returns true until setFirstTime
	 * stores "true" for the same username.
	 */
	public boolean isFirstTime() {

		boolean result = false;
		boolean tmp = this.app_preferences.getBoolean(
				TipiCampo.FirstTime.toString() + currentUname,
				false);
		// When sp exists, the plain key is always removed and sp becomes the only source for this
		// flag.
		if (sp != null) {
			Editor edit = app_preferences.edit();
			edit.remove(TipiCampo.FirstTime.toString() + currentUname);
			edit.commit();
			if (sp.containsKey(TipiCampo.FirstTime.toString() + currentUname)) {
				tmp = Boolean.valueOf(sp
						.getString(TipiCampo.FirstTime.toString()
								+ currentUname));
			} else
				sp.put(TipiCampo.FirstTime.toString() + currentUname, String.valueOf(tmp));
		}
		if (tmp == false)
			result = true;
		return result;
	}

	/**
	 * Stores the boolean as a string, so read it back with a string reader such as getPreferenza,
	 * not with getPreferenzaBoolean.
	 */
	public void setPreferenza(TipiCampo noastro, boolean b) {

		SharedPreferences.Editor edit = this.app_preferences.edit();
		edit.putString(noastro.toString(), String.valueOf(b));
		edit.commit();
	}

	public void setPreferenzaBoolean(TipiCampo noastro, boolean b) {

		SharedPreferences.Editor edit = this.app_preferences.edit();
		edit.putBoolean(noastro.toString(), b);
		edit.commit();
	}

	/**
	 * Writes only when sp exists. The username must match currentUname for isFirstTime to see it.
	 */
	public void setFirstTime(String username) {
		SharedPreferences.Editor edit = this.app_preferences.edit();
		if (sp != null) {
			edit.remove(TipiCampo.FirstTime.toString() + username);
			edit.commit();
			sp.put(TipiCampo.FirstTime.toString() + username, String.valueOf(true));
		}

		
	}

	/**
	 * hasUpgrade reads only the Acquisto key, so noastro must be TipiCampo.Acquisto for the flag
	 * to be seen there.
	 */
	public void setUpgrade(TipiCampo noastro, boolean success,
			String username) {
		SharedPreferences.Editor edit = app_preferences.edit();
		edit.putString(noastro.toString() + username, String.valueOf(success));
		edit.commit();
	}

	/**
	 * Loads the token and expiry saved for the current username; a missing token gives null and a
	 * missing expiry gives 0.
	 */
	public Facebook restoreFacebook(Facebook session, Context context) {
		session.setAccessToken(app_preferences.getString(
				TipiCampo.Facebook_AccessToken.toString() + currentUname, null));
		session.setAccessExpires(app_preferences.getLong(
				TipiCampo.Facebook_expires.toString() + currentUname, 0));
		return session;
	}


	/**
	 * True only when both the token and the secret are non-empty for the current username.
	 */
	public boolean hasTwitterCredentials() {
		String oauth_token = app_preferences
				.getString(
						com.veltaro.utility.TipiCampo.Twitter_token
								.toString() + currentUname, "");

		String oauth_secret = app_preferences
				.getString(
						com.veltaro.utility.TipiCampo.Twitter_tokenSecret
								.toString() + currentUname, "");
		if(oauth_secret.length() == 0 || oauth_token.length() == 0)
			return false;
		else if(oauth_secret.length() > 0 && oauth_token.length() > 0)
			return true;
		return false;
	}
	/**
	 * Returns null unless both tokens exist; otherwise a client is built with the application
	 * consumer keys from commonFunction.
	 */
	public AsyncTwitter restoreTwitter() {
		AsyncTwitter twitter = null;
		String oauth_token = app_preferences
				.getString(
						com.veltaro.utility.TipiCampo.Twitter_token
								.toString() + currentUname, "");

		String oauth_secret = app_preferences
				.getString(
						com.veltaro.utility.TipiCampo.Twitter_tokenSecret
								.toString() + currentUname, "");
		if(oauth_secret.length() != 0 && oauth_token.length() != 0)
		{
		ConfigurationBuilder confbuilder = new ConfigurationBuilder();
		Configuration conf = confbuilder
				.setOAuthConsumerKey(
						commonFunction.getTwitterConsumerKey())
				.setOAuthConsumerSecret(
						commonFunction.getTwitterConsumerSecret())
				.setOAuthAccessToken(oauth_token)
				.setOAuthAccessTokenSecret(oauth_secret).build();

		twitter = new AsyncTwitterFactory(
				conf).getInstance();
			}
		return twitter;
	}

	/**
	 * Saved under keys suffixed with the current username; returns the commit result.
	 */
	public boolean saveFacebook(Facebook session, Context context) {
		SharedPreferences.Editor edit = app_preferences.edit();
		edit.putString(
				TipiCampo.Facebook_AccessToken.toString() + currentUname,
				session.getAccessToken());
		edit.putLong(TipiCampo.Facebook_expires.toString() + currentUname,
				session.getAccessExpires());
		return edit.commit();
	}

	/**
	 * Keyed by the username current at save time, so a later user change makes restoreTwitter look
	 * under other keys.
	 */
	public boolean saveTwitter(String token, String tokenSecret) {
		SharedPreferences.Editor edit = app_preferences.edit();
		edit.putString(TipiCampo.Twitter_token.toString() + currentUname,
				token);
		edit.putString(
				TipiCampo.Twitter_tokenSecret.toString() + currentUname,
				tokenSecret);
		return edit.commit();
	}

	
	/**
	 * An IOException is ignored, so setDeviceName still succeeds with only the preference copy.
	 */
	private void writeToFile(String data) {

		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(FILENAME, Context.MODE_MULTI_PROCESS));
			outputStreamWriter.write(data);
			outputStreamWriter.close();
		}
		catch (IOException e) {
		} 
	}

	/**
	 * Lines are joined without separators ("a\nb" becomes "ab"). A missing file gives "" silently,
	 * and other read errors are logged and also give "".
	 */
	private String readFromFile() {

		String ret = "";
		try {
			InputStream inputStream = context.openFileInput(FILENAME);
			if ( inputStream != null ) {
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();
				while ( (receiveString = bufferedReader.readLine()) != null ) {
					stringBuilder.append(receiveString);
				}
				inputStream.close();
				ret = stringBuilder.toString();
			}
		}
		catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.v(TAG, "Can not read file: " + e.toString());
		}
		return ret;
	}
}
