/*
 * Encrypts and decrypts strings with AES, using the seed's bytes directly as the key and Base64
 * text as the ciphertext form; decrypt reverses encrypt given the same seed. Both print the stack
 * trace and return null on any failure.
 */
package com.lanvotec.util;

import android.annotation.TargetApi;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@TargetApi(8)
public class AesCipher {
	public static String encrypt(String cleartext, String seed) {
		byte[] rawKey;
		byte[] result;
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			rawKey = seed.getBytes();
			// The seed's byte length must be a valid AES key size of 16, 24 or 32, otherwise init
			// throws and null is returned.
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(rawKey, "AES"));
			result = cipher.doFinal(cleartext.getBytes());
			return Base64.encodeToString(result, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String decrypt(String encrypted,String seed) {
		try {
			byte[] enc = Base64.decode(encrypted.getBytes(),Base64.DEFAULT);
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			byte[] rawKey = seed.getBytes();
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rawKey, "AES"));
			byte[] result = cipher.doFinal(enc);
			return new String(result, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
