/*
 * Encrypts and decrypts whole byte arrays in one doFinal call, building a fresh Cipher and key
 * spec for every call, so no state is shared between calls.
 */
package com.elratix.androidchess.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the app's library files: AES/ECB/PKCS5Padding, the key being the UTF-8 bytes of a
 * 16-character string (Global.KEncryptPasswrod). Library files hold Base64 of this output.
 */
public class AESUtilsV2 {

	private static final String KTransformation = "AES/ECB/PKCS5Padding";

	private AESUtilsV2() {
	}

	/** Encrypts data; null for null data. Throws when the key is not a valid AES key. */
	public static byte[] aesEncryptToBytes(byte[] data, String key) throws Exception {
		if (data == null) {
			return null;
		}
		Cipher cipher = Cipher.getInstance(KTransformation);
		cipher.init(Cipher.ENCRYPT_MODE, makeKey(key));
		return cipher.doFinal(data);
	}

	/** Decrypts data; null for null or empty data. Throws on a wrong key or damaged data. */
	public static byte[] aesDecryptByBytes(byte[] data, String key) throws Exception {
		// Empty input gives null: PKCS5 padding makes every encryption at least one 16-byte block,
		// so empty data cannot be a ciphertext from this class.
		if (data == null || data.length == 0) {
			return null;
		}
		Cipher cipher = Cipher.getInstance(KTransformation);
		cipher.init(Cipher.DECRYPT_MODE, makeKey(key));
		return cipher.doFinal(data);
	}

	private static SecretKeySpec makeKey(String key) {
		if (key == null) {
			throw new IllegalArgumentException("no key");
		}
		// AES accepts 16, 24 or 32 key bytes; characters outside ASCII take several UTF-8 bytes,
		// so the string length is not always the key length, and a wrong byte count makes
		// Cipher.init throw.
		return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
	}
}
