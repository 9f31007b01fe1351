package com.veltaro.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences file whose values (and keys, with encryptKeys) are stored AES encrypted with
 * a key made from secureKey. Keys encrypt the same way every time (zero IV, not stored) so they
 * can be looked up; values get a random IV stored in front of them.
 */
public class SecurePreferences {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final SecureRandom random = new SecureRandom();
	private SharedPreferences preferences;
	private SecretKeySpec chiave;
	private boolean encryptKeys;

	public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
		this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		this.encryptKeys = encryptKeys;
		chiave = chiave(secureKey);
	}

	/** The AES key derived from a secret: the first 16 bytes of its SHA-256. */
	static SecretKeySpec chiave(String secret) {
		try {
			// Any secret gives a 128-bit key: the first 16 of SHA-256's 32 bytes over the UTF-8
			// secret.
			return new SecretKeySpec(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes("UTF-8")), 16), "AES");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void put(String key, String value) {
		// A null value removes the entry, so getString returns null for it again.
		if (value == null)
			preferences.edit().remove(toKey(key)).commit();
		else
			preferences.edit().putString(toKey(key), encrypt(value, false)).commit();
	}

	public boolean containsKey(String key) {
		return preferences.contains(toKey(key));
	}

	public String getString(String key) {
		String stored = preferences.getString(toKey(key), null);
		if (stored == null)
			return null;
		try {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			// Stored layout: 16-byte IV, then the ciphertext, all Base64 without line breaks.
			cipher.init(Cipher.DECRYPT_MODE, chiave, new IvParameterSpec(data, 0, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
		} catch (Exception e) {
			// A different key, damaged data or fewer than 16 bytes all read as missing.
			return null;
		}
	}

	private String toKey(String key) {
		// With the fixed IV the same key always maps to the same stored name, so lookups find it.
		return encryptKeys ? encrypt(key, true) : key;
	}

	private String encrypt(String value, boolean fixedIv) {
		// Left as is for key names; values get random bytes.
		byte[] iv = new byte[16];
		if (!fixedIv)
			random.nextBytes(iv);
		try {
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, chiave, new IvParameterSpec(iv));
			byte[] enc = cipher.doFinal(value.getBytes("UTF-8"));
			if (fixedIv)
				return Base64.encodeToString(enc, Base64.NO_WRAP);
			// Example: a 5-character value encrypts to 16 bytes and is stored as 32 bytes, 44
			// Base64 characters.
			byte[] out = Arrays.copyOf(iv, 16 + enc.length);
			System.arraycopy(enc, 0, out, 16, enc.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
