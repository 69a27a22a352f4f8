/*
 * Encrypts text to a Base64 string and decrypts it back with AES. Both directions turn the key
 * string's UTF-8 bytes into the AES key through MD5, so they need the same key string. Both return
 * null on any failure instead of throwing.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对称加解密：AES，密钥由任意长度的密钥串经MD5得到，密文以Base64文本表示
 */
public class CryptTool {
	private static final String CODE = "UTF-8";

	public static String encrypt(String data, String key) {
		try {
			// A null data or key throws inside the try, so it also ends in the catch and yields
			// null.
			byte[] out = cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes(CODE));
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * @return 明文，无法解密时返回null
	 */
	public static String decrypt(String data, String key) {
		try {
			// trim drops whitespace around the text before decoding. Bad Base64, wrong padding or
			// a different key all land in the catch and return null without logging.
			byte[] in = Base64.decode(data.trim(), Base64.DEFAULT);
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(in), CODE);
		} catch (Exception e) {
			return null;
		}
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		// MD5 always yields 16 bytes, so any key string, whatever its length, becomes a 128-bit
		// AES key.
		byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(CODE));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(raw, "AES"));
		return cipher;
	}
}
