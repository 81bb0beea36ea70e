/*
 * Encrypts text as UTF-8 bytes with AES and a key fixed in the class, returning Base64; decrypt
 * reverses both steps.
 */
package com.fenverio.robotface.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher of the settings values, as Base64 text.
 */
public class AESUtil {

	private static final byte[] KEY = "er.dbtool.aes.16".getBytes(StandardCharsets.UTF_8);

	public static String encrypt(String text) {
		return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String cipherText) {
		// Text that is not valid Base64 fails in the decoder with IllegalArgumentException before
		// any decryption.
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
	}

	/**
	 * Any cipher failure, such as an unusable key size or bad padding on decrypt, is rethrown as
	 * IllegalArgumentException.
	 */
	private static byte[] crypt(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "AES"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
