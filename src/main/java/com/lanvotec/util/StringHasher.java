/*
 * Hashes a string to lowercase hex MD5, 32 characters for the 16-byte digest.
 */
package com.lanvotec.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringHasher {

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes of input.
	 */
	public static String hash(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// The & 0xff turns the signed byte into 0 to 255, so a byte of -1 prints as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this path is not expected to run.
			throw new RuntimeException(e);
		}
	}
}
