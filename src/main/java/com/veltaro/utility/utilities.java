/*
 * Holds a singleton for the AES text cipher, whose key comes from userserver.cipher through
 * SecurePreferences.chiave; everything else is a static helper. Server replies are turned into a
 * map by valori. decodeUserResult, decodeUserInfoResponse, getFreeInfo and
 * parseDoyouHaveItResponse then read fields from that map, parsing numbers leniently. Other
 * helpers build upload descriptions and find them in lists, hash text and data, classify file
 * names, read device and network state, and show dialogs. Their texts and icons come from
 * commonFunction, which therefore has to be set up before those dialogs run.
 */
package com.veltaro.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.veltaro.R;
import com.veltaro.app.veltaroApp;
import com.veltaro.dati.FileNode;
import com.veltaro.dati.FreeInfo;
import com.veltaro.dati.UserInfo;
import com.veltaro.net.UploadFile;
import com.veltaro.net.uploaditem;
import com.veltaro.object.UploadDataException;
import com.veltaro.object.doyouhaveitresponse;
import com.veltaro.server.userserver;
import com.veltaro.widget.simpleShareDialog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Shared helpers: server reply parsers, hashes, file and network checks, small dialogs. Replies
 * are key=value pairs separated by new lines or ';'.
 */
public class utilities {

	/**
	 * Created lazily by Utilities() and then reused.
	 */
	private static utilities me;
	private SecretKeySpec chiave;

	private utilities() {
		chiave = SecurePreferences.chiave(userserver.cipher);
	}

	/**
	 * Synchronized, so two threads calling at once still share one instance.
	 */
	public static synchronized utilities Utilities() {
		if (me == null)
			me = new utilities();
		return me;
	}

	/** Deterministic: the same text always gives the same result. */
	public String cypher(String testo) {
		// Returns "" for null input and for any failure. Encrypting "" still gives a non-empty
		// result, so "" always means no ciphertext.
		if (testo == null)
			return "";
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, chiave);
			return android.util.Base64.encodeToString(c.doFinal(testo.getBytes("UTF-8")), android.util.Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}

	public String decypher(String testo) {
		if (testo == null)
			return "";
		try {
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, chiave);
			// Expects the Base64 form that cypher produces; bad Base64, a different key or bad
			// padding all give "".
			return new String(c.doFinal(android.util.Base64.decode(testo, android.util.Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	// ---- server replies

	private static HashMap<String, String> valori(String risposta) {
		HashMap<String, String> m = new HashMap<String, String>();
		if (risposta == null)
			return m;
		// Splits on new lines and on ';' alike, so "resp=1;token=ab" gives resp → 1 and token →
		// ab.
		for (String riga : risposta.split("[\\n;]")) {
			int i = riga.indexOf('=');
			// Lines without '=', or starting with it, are skipped. The value keeps any later '='
			// ("k=a=b" gives k → "a=b"), and a repeated key keeps its last value.
			if (i > 0)
				m.put(riga.substring(0, i).trim(), riga.substring(i + 1).trim());
		}
		return m;
	}

	private static float toFloat(String s) {
		try {
			return Float.parseFloat(s);
		} catch (Exception e) {
			// Missing or unparsable numbers, null included, read as 0.
			return 0;
		}
	}

	/**
	 * Long.parseLong(null) also throws NumberFormatException, so a missing key gives the default
	 * too.
	 */
	private static long toLong(String s, long predefinito) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return predefinito;
		}
	}

	/**
	 * Returns the literal "KO" (resp=0), "ACT" (resp=2), "" (no token) or the token, after storing
	 * trial mode, expiry, domain and token in um.
	 */
	public static String decodeUserResult(String response, userserver um, veltaroApp app) {
		HashMap<String, String> v = valori(response);
		String resp = v.get("resp");
		// Order matters: resp 0 or 2 returns before um is touched, and only resp 1 with a
		// non-empty token stores anything.
		if ("0".equals(resp))
			return "KO";
		if ("2".equals(resp))
			return "ACT";
		String token = v.get("token");
		if (!"1".equals(resp) || token == null || token.length() == 0)
			return "";
		// A non-numeric trialmode is stored as -1.
		if (v.containsKey("trialmode"))
			um.setTrialMode((int) toLong(v.get("trialmode"), -1));
		if (v.containsKey("expire"))
			um.setExpirationData(v.get("expire"));
		if (v.containsKey("domain")) {
			um.setDomainSubstring(v.get("domain"));
			// The app gets the domain only when it is non-empty; um receives it even when empty.
			if (app != null && v.get("domain").length() > 0)
				app.setDomainSubstring(v.get("domain"));
		}
		// Stored with a "token=" prefix, so token abc becomes "token=abc"; the bare token is
		// returned.
		um.setUserCode("token=" + token);
		return token;
	}

	public static UserInfo decodeUserInfoResponse(String response) {
		HashMap<String, String> v = valori(response);
		UserInfo info = new UserInfo();
		info.percenutale = toFloat(v.get("percenutale"));
		info.percentualemb = toFloat(v.get("percentualemb"));
		info.spaziototale = toFloat(v.get("spaziototale"));
		info.freeSpace = toFloat(v.get("freeSpace"));
		info.freePercentage = toFloat(v.get("freePercentage"));
		// "1" or "true" in any case means unlimited; anything else, including a missing key, is
		// false.
		info.isUnlimited = "1".equals(v.get("isUnlimited")) || "true".equalsIgnoreCase(v.get("isUnlimited"));
		info.expire = v.containsKey("expire") ? v.get("expire") : "";
		return info;
	}

	/** null when the reply holds no value. */
	public static FreeInfo getFreeInfo(String response) {
		HashMap<String, String> v = valori(response);
		// Any key at all yields a FreeInfo; fields whose key is missing stay null.
		if (v.isEmpty())
			return null;
		FreeInfo info = new FreeInfo();
		info.code = v.get(FreeInfo.freeKey.code.name());
		info.offer_price = v.get(FreeInfo.freeKey.offer_price.name());
		info.offer_space = v.get(FreeInfo.freeKey.offer_space.name());
		info.free_space = v.get(FreeInfo.freeKey.free_space.name());
		info.free_length_days = v.get(FreeInfo.freeKey.free_length_days.name());
		info.account_option_mask = v.get(FreeInfo.freeKey.account_option_mask.name());
		info.invte_amnt = v.get(FreeInfo.freeKey.invte_amnt.name());
		info.trialmode = v.get(FreeInfo.freeKey.trialmode.name());
		return info;
	}

	/** null when the reply has no numeric resp. */
	public static doyouhaveitresponse parseDoyouHaveItResponse(String response) {
		HashMap<String, String> v = valori(response);
		try {
			doyouhaveitresponse r = new doyouhaveitresponse();
			// A missing resp also throws NumberFormatException here, which the catch turns into
			// null; missing delay, segsize or resume_segment fall back to 0, -1 and -1.
			r.resp = Integer.parseInt(v.get("resp"));
			r.delay = toLong(v.get("delay"), 0);
			r.segsize = toLong(v.get("segsize"), -1);
			r.resume_segment = toLong(v.get("resume_segment"), -1);
			return r;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---- quick search

	private static final String[] quickTags = { "audio", "picture", "video", "doc", "ppt", "xls" };

	public static Map<String, String> getQuickSearchMap() {
		// Each tag maps to a search query, for example "doc" → "type:doc".
		HashMap<String, String> m = new HashMap<String, String>();
		for (String tag : quickTags)
			m.put(tag, "type:" + tag);
		return m;
	}

	/** tag -> { icon off, icon on } */
	public static Map<String, int[]> getQuickSearchButton() {
		HashMap<String, int[]> m = new HashMap<String, int[]>();
		m.put("audio", new int[] { R.drawable.bacticomus, R.drawable.onbacticomus });
		m.put("picture", new int[] { R.drawable.bacticopic, R.drawable.onbacticopic });
		m.put("video", new int[] { R.drawable.bacticomov, R.drawable.onbacticomov });
		m.put("doc", new int[] { R.drawable.bacticodoc, R.drawable.onbacticodoc });
		m.put("ppt", new int[] { R.drawable.bacticoppt, R.drawable.onbacticoppt });
		m.put("xls", new int[] { R.drawable.bacticoxls, R.drawable.onbacticoxls });
		return m;
	}

	// ---- text

	public static String Capitalize(String s) {
		if (s == null || s.length() == 0)
			return s;
		// Only the first character is upper-cased and the rest is kept, so "hELLO" gives "HELLO".
		return s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
	}

	public static String trimStringToLength(String s, int max) {
		if (s == null || s.length() <= max)
			return s;
		// The result is max characters long, including the "...": max 10 and "abcdefghijkl" give
		// "abcdefg...". max must be at least 3, or the substring end is negative.
		return s.substring(0, max - 3) + "...";
	}

	/** User name for a new account: an e-mail address, lower case; "" when it is not one. */
	public static String ValidaCredenziali(String username) {
		String u = ValidaCredenzialiLogin(username);
		// Trimmed and lower-cased before the pattern check, so the name is returned in that form.
		return checkEmail(u) ? u : "";
	}

	public static String ValidaCredenzialiLogin(String username) {
		return username == null ? "" : username.trim().toLowerCase(Locale.US);
	}

	public static boolean checkEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static String clearNameforDownload(String name) {
		// Replaces each of \ / : * ? " < > | with '_', so "a/b:c" gives "a_b_c".
		return name == null ? "" : name.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
	}

	/** Drops hidden, system and temporary names; names without extension (folders) pass. */
	public static boolean ValidExt(String fileName) {
		if (fileName == null || fileName.trim().length() == 0)
			return false;
		String n = fileName.trim().toLowerCase(Locale.US);
		// Checked on the trimmed, lower-cased name, so ".hidden", "~lock", "x.TMP" and "Thumbs.db"
		// are all rejected.
		return !(n.startsWith(".") || n.startsWith("~") || n.endsWith(".tmp") || n.equals("thumbs.db") || n.equals("desktop.ini"));
	}

	public static int getIconResource(String fileName) {
		String n = fileName == null ? "" : fileName.toLowerCase(Locale.US);
		// The extension is the text after the last dot, and a name without a dot gets "" and the
		// generic icon. The first matching branch wins.
		String ext = n.lastIndexOf('.') < 0 ? "" : n.substring(n.lastIndexOf('.') + 1);
		if (ext.equals("folder"))
			return R.drawable.folder;
		if (ext.equals("pdf"))
			return R.drawable.pdf;
		// matches needs the whole extension to fit: "docx?" accepts doc and docx but not docm.
		if (ext.matches("docx?|odt|rtf"))
			return R.drawable.doc;
		if (ext.equals("txt"))
			return R.drawable.ic_launcher_text_plain;
		if (ext.matches("pptx?|odp|pps"))
			return R.drawable.ppt;
		if (ext.matches("xlsx?|ods"))
			return R.drawable.xls;
		if (ext.equals("csv"))
			return R.drawable.ic_launcher_text_csv;
		if (ext.matches("mp3|wav|ogg|m4a|aac|flac|wma"))
			return R.drawable.mp3;
		if (ext.matches("jpe?g|png|gif|bmp"))
			return R.drawable.ic_launcher_image;
		if (ext.matches("mp4|avi|mov|mkv|3gp|wmv|mpe?g"))
			return R.drawable.ic_launcher_video;
		if (ext.matches("zip|rar|7z|tar|gz"))
			return R.drawable.zip;
		if (ext.matches("html?"))
			return R.drawable.ic_launcher_text_html;
		if (ext.equals("xml"))
			return R.drawable.ic_launcher_text_xml;
		return R.drawable.generic;
	}

	/** Server path of a WebDAV href: "/dav/pc/dir/name" gives "pc/dir/name". */
	public static String getRealPathFromUrl(String link) {
		String s = link;
		// Strips the browser base and then "/dav/", each only when present, so "/dav/x" on its own
		// still gives "x".
		if (s.startsWith(commonFunction.getBrowserUrl()))
			s = s.substring(commonFunction.getBrowserUrl().length());
		if (s.startsWith(commonFunction.getBrowser_start()))
			s = s.substring(commonFunction.getBrowser_start().length());
		return s;
	}

	/** Cache key of a URL: the same address without its token. */
	public static String prepareUrl(String url) {
		if (url == null)
			return "";
		// Removes each token= or authcode= pair with the '&' after it, then a trailing '?' or '&'.
		// "u?token=t&a=1" gives "u?a=1", and "u?token=t" gives "u".
		return url.replaceAll("(token|authcode)=[^&]*&?", "").replaceAll("[?&]$", "");
	}

	// ---- hashes

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		// ORing with 0x100 forces three hex digits and substring(1) drops the first, so each byte
		// gives exactly two: 0x0a gives "0a".
		for (byte x : b)
			s.append(Integer.toHexString((x & 0xff) | 0x100).substring(1));
		return s.toString();
	}

	public static String SHA1(String text, String charset) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(charset)));
	}

	public static String SHA256(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8")));
	}

	/** MD5 of the bytes followed by the total length. */
	public static String getFileCheckSum(byte[] data, int totalLength, String encoding) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(data);
			// The length is hashed as decimal text in the given encoding, so a total of 1024 adds
			// the characters "1024" after the data.
			md.update(String.valueOf(totalLength).getBytes(encoding));
			return hex(md.digest());
		} catch (Exception e) {
			// Any failure, such as an unknown encoding, gives "".
			return "";
		}
	}

	public static String ScrambleCheckSum(String checksum) {
		// Reverses the characters: "abc" gives "cba".
		return new StringBuilder(checksum).reverse().toString();
	}

	// ---- files and uploads

	public static long getFileSize(String path) {
		// File.length returns 0 for a missing file instead of failing.
		return new File(path).length();
	}

	public static byte[] getFileByte(String path, int start, int count) throws UploadDataException {
		RandomAccessFile f = null;
		try {
			f = new RandomAccessFile(path, "r");
			// Clamped to the bytes left after start: a 100-byte file with start 90 and count 50
			// reads 10, and a start past the end reads none.
			byte[] dati = new byte[(int) Math.max(0, Math.min(count, f.length() - start))];
			f.seek(start);
			f.readFully(dati);
			return dati;
		} catch (IOException e) {
			// Any I/O error becomes an UploadDataException, with suppression off and a writable
			// stack trace.
			throw new UploadDataException("Read error " + path + ": " + e, false, true);
		} finally {
			// Runs in every case; an error on close is ignored so it cannot replace the read
			// result or the UploadDataException.
			try {
				if (f != null)
					f.close();
			} catch (IOException e) {
			}
		}
	}

	public static String getUploadFileName(Uri file, Context ctx) {
		if ("content".equals(file.getScheme())) {
			Cursor c = null;
			try {
				c = ctx.getContentResolver().query(file, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
				// For content Uris the provider's display name is used. A null name, an empty
				// result or a RuntimeException from the query falls back to the last path segment.
				if (c != null && c.moveToFirst() && c.getString(0) != null)
					return c.getString(0);
			} catch (RuntimeException e) {
			} finally {
				if (c != null)
					c.close();
			}
		}
		String n = file.getLastPathSegment();
		return n == null ? "" : n;
	}

	/** Never null: a file that cannot be read gives an UploadFile with isValid false. */
	public static UploadFile getUploadData(Uri file, Context ctx, String remotePath, String[] credentials, String token,
			boolean isShare, boolean isGrouped, String groupName, boolean onlyWifi) {
		UploadFile up = new UploadFile(file, credentials, token, remotePath, isShare, isGrouped, groupName);
		up.onlyWifi = onlyWifi;
		up.filename = getUploadFileName(file, ctx);
		up.filePath = remotePath;
		up.setContext(ctx);
		boolean isContent = "content".equals(file.getScheme());
		// A content Uri is kept whole as a string, while a file Uri is reduced to its path;
		// setContent gets an empty byte array with that path.
		String realPath = isContent ? file.toString() : file.getPath();
		up.isValid = realPath != null && realPath.length() > 0;
		if (up.isValid)
			up.setContent(new byte[0], realPath, isContent);
		return up;
	}

	public static int getIndexFileInArray(ArrayList<UploadFile> list, int arrayID) {
		// Linear search on arrayID; the first match wins, and -1 means none.
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).arrayID == arrayID)
				return i;
		return -1;
	}

	public static int getUploadFileInArrayIndex(ArrayList<UploadFile> list, int arrayID) {
		return getIndexFileInArray(list, arrayID);
	}

	public static UploadFile getUploadFileInArray(ArrayList<UploadFile> list, int arrayID) {
		int i = getIndexFileInArray(list, arrayID);
		return i < 0 ? null : list.get(i);
	}

	public static uploaditem getUploadItemInArray(ArrayList<uploaditem> list, int arrayID, int segment) {
		// Both arrayID and segment must match; null when no item does.
		for (uploaditem item : list)
			if (item.arrayID == arrayID && item.segmento == segment)
				return item;
		return null;
	}

	// ---- device and network

	public static String getDeviceID(TelephonyManager tm) {
		try {
			String id = tm.getDeviceId();
			return id == null ? "" : id;
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getDeviceSerialId() {
		return Build.SERIAL;
	}

	public static String getMACAddress() {
		try {
			// Looks only at the interface named wlan0; when it is missing or has no hardware
			// address, the result is "".
			NetworkInterface ni = NetworkInterface.getByName("wlan0");
			byte[] mac = ni == null ? null : ni.getHardwareAddress();
			StringBuilder s = new StringBuilder();
			// Two upper-case hex digits per byte, joined by ':'.
			for (int i = 0; mac != null && i < mac.length; i++)
				s.append(i > 0 ? ":" : "").append(String.format("%02X", mac[i]));
			return s.toString();
		} catch (IOException e) {
			return "";
		}
	}

	public static String getUserAgentString(Context ctx) {
		try {
			// Package name and versionName, for example "a.b/2.1"; without package info, only the
			// package name.
			return ctx.getPackageName() + "/" + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return ctx.getPackageName();
		}
	}

	/** { online, on Wi-Fi } */
	public static boolean[] getConnectionState(Context ctx) {
		NetworkInfo ni = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		boolean online = ni != null && ni.isConnected();
		// Wi-Fi counts only when connected, so a true second value implies a true first one.
		return new boolean[] { online, online && ni.getType() == ConnectivityManager.TYPE_WIFI };
	}

	public static boolean isOnline(Context ctx) {
		return getConnectionState(ctx)[0];
	}

	public static boolean isIntentAvailable(Context ctx, String action) {
		// True when at least one activity handles the action with the default category.
		return !ctx.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public static void logHeap(Class<?> clazz) {
		// Does nothing unless commonFunction.isDEBUG is set.
		if (!commonFunction.isDEBUG)
			return;
		Runtime r = Runtime.getRuntime();
		// All figures in KB: native allocated over native heap size, then Java used over Java max.
		Log.d("heap", clazz.getSimpleName() + " native " + Debug.getNativeHeapAllocatedSize() / 1024 + "/"
				+ Debug.getNativeHeapSize() / 1024 + " KB, java " + (r.totalMemory() - r.freeMemory()) / 1024 + "/"
				+ r.maxMemory() / 1024 + " KB");
	}

	// ---- screens and dialogs

	public static void setFullscreen(Activity a, boolean fullscreen) {
		if (fullscreen)
			a.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static void showInternetErrorDialog(Activity a) {
		new AlertDialog.Builder(a).setIcon(android.R.drawable.ic_dialog_alert).setTitle(commonFunction.getAppName())
				.setMessage(R.string.error_noconnection).setPositiveButton(android.R.string.ok, null).show();
	}

	/** The share chooser (Facebook, Twitter, e-mail; e-mail only without social), under the tag main_tablet looks for. */
	public static void requestShareByEmail(FileNode node, Activity a, veltaroApp app, boolean mandatory) {
		simpleShareDialog.getSimpleShareDialog(node, app, mandatory).show(a.getFragmentManager(), "dialog_share");
	}

	/** Offers to open the downloaded file; when no app can, offers to look for one in the store. */
	public static void downloadCompleted(final Activity a, String localPath, String fileName) {
		File f = new File(localPath);
		// localPath may be the file or its folder; for a folder, fileName is appended.
		if (f.isDirectory())
			f = new File(f, fileName);
		String nome = f.getName().toLowerCase(Locale.US);
		final String ext = nome.lastIndexOf('.') < 0 ? "" : nome.substring(nome.lastIndexOf('.') + 1);
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		final Intent vedi = new Intent(Intent.ACTION_VIEW);
		vedi.setDataAndType(Uri.fromFile(f), mime == null ? "*/*" : mime);
		new AlertDialog.Builder(a).setIcon(commonFunction.getDrawableIcon()).setTitle(fileName)
				.setPositiveButton(commonFunction.getDownloadHint(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							a.startActivity(vedi);
						} catch (ActivityNotFoundException e) {
							// No app handles the type, so the user is offered a store search for
							// the extension instead.
							offerMarket(a, ext);
						}
					}
				}).setNegativeButton(commonFunction.getNegativeButton(), null).show();
	}

	private static void offerMarket(final Activity a, final String ext) {
		new AlertDialog.Builder(a).setIcon(commonFunction.getDrawableIcon()).setTitle(commonFunction.getDownloadBadView())
				.setMessage(commonFunction.getDownloadMessage())
				.setPositiveButton(commonFunction.getDownloadMkt(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Searches the store for the extension; if no store app is there, a
							// toast shows the bad-view text.
							a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + Uri.encode(ext))));
						} catch (ActivityNotFoundException e) {
							Toast.makeText(a, commonFunction.getDownloadBadView(), Toast.LENGTH_LONG).show();
						}
					}
				}).setNegativeButton(commonFunction.getNegativeButton(), null).show();
	}
}
