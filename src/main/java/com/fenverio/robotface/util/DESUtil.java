/*
 * Encrypts text as UTF-8 bytes with DES and a key fixed in the class, returning lowercase hex;
 * decode reverses both steps, so only strings produced by encode decode cleanly.
 */
package com.fenverio.robotface.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * DES cipher of the settings values, as hex text.
 */
public class DESUtil {

	private static final byte[] KEY = "erdbtool".getBytes(StandardCharsets.UTF_8);

	public static String encode(String text) {
		return Hex.encodeHexString(crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decode(String cipherText) {
		try {
			// An odd-length or non-hex string fails in Hex.decodeHex and surfaces as
			// IllegalArgumentException.
			return new String(crypt(Cipher.DECRYPT_MODE, Hex.decodeHex(cipherText.toCharArray())), StandardCharsets.UTF_8);
		} catch (DecoderException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static byte[] crypt(int mode, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			// DESKeySpec uses only the first eight key bytes and fails when fewer are given; that
			// failure is also rethrown as IllegalArgumentException.
			cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
