package com.qualevik.p2psearcher;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Random;

/**
 * The keyed cipher that the index server speaks (the PHP "authcode" scheme). An encoded text is a
 * 4-character random key prefix followed by unpadded base64 of an RC4-style keystream over a
 * 10-digit expiry stamp (0 = never), a 16-hex md5 check and the UTF-8 text.
 */
public class AuthCode {
	private static final int KEY_PREFIX_LENGTH = 4;
	private static final int HEADER_LENGTH = 26;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	/**
	 * An expiry of 0 never expires; otherwise the text is valid for that many seconds.
	 */
	public static String encode(String text, String key, int expiry) {
		String keyc = md5(System.nanoTime() + ":" + new Random().nextLong())
				.substring(32 - KEY_PREFIX_LENGTH);
		long expiresAt = expiry > 0 ? expiry + now() : 0;
		String header = String.format(Locale.US, "%010d", expiresAt)
				+ md5(text + keyB(key)).substring(0, 16);
		byte[] crypted = rc4((header + text).getBytes(UTF8), cryptKey(key, keyc));
		return keyc + Base64.encodeToString(crypted, Base64.NO_WRAP).replace("=", "");
	}

	/**
	 * Gives "" when the text does not verify with the key or has expired.
	 */
	public static String decode(String text, String key, int expiry) {
		if (text == null || text.length() < KEY_PREFIX_LENGTH) {
			return "";
		}
		String keyc = text.substring(0, KEY_PREFIX_LENGTH);
		byte[] result;
		try {
			result = rc4(Base64.decode(text.substring(KEY_PREFIX_LENGTH), Base64.DEFAULT),
					cryptKey(key, keyc));
		} catch (IllegalArgumentException e) {
			return "";
		}
		if (result.length < HEADER_LENGTH) {
			return "";
		}
		String header = new String(result, 0, HEADER_LENGTH, LATIN1);
		String plain = new String(result, HEADER_LENGTH, result.length - HEADER_LENGTH, UTF8);
		long expiresAt;
		try {
			expiresAt = Long.parseLong(header.substring(0, 10));
		} catch (NumberFormatException e) {
			return "";
		}
		boolean alive = expiresAt == 0 || expiresAt > now();
		if (alive && header.substring(10).equals(md5(plain + keyB(key)).substring(0, 16))) {
			return plain;
		}
		return "";
	}

	private static String keyB(String key) {
		return md5(md5(key).substring(16, 32));
	}

	private static String cryptKey(String key, String keyc) {
		String keya = md5(md5(key).substring(0, 16));
		return keya + md5(keya + keyc);
	}

	private static byte[] rc4(byte[] data, String cryptKey) {
		int[] box = new int[256];
		for (int i = 0; i < 256; i++) {
			box[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + box[i] + cryptKey.charAt(i % cryptKey.length())) % 256;
			int tmp = box[i];
			box[i] = box[j];
			box[j] = tmp;
		}
		byte[] out = new byte[data.length];
		for (int i = 0, a = 0, j = 0; i < data.length; i++) {
			a = (a + 1) % 256;
			j = (j + box[a]) % 256;
			int tmp = box[a];
			box[a] = box[j];
			box[j] = tmp;
			out[i] = (byte) (data[i] ^ box[(box[a] + box[j]) % 256]);
		}
		return out;
	}

	/** Lowercase hex md5 of the text's bytes in the platform charset, UTF-8 on Android. */
	private static String md5(String text) {
		return Utils.encode("MD5", text);
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
