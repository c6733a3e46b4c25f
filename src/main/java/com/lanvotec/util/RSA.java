/*
 * Creates and checks SHA1withRSA signatures over strings, with keys and signatures passed as
 * Base64 text. sign decodes a PKCS#8 private key and passes any failure on unchecked through
 * rethrow, while verifySign decodes an X.509 public key and reports every failure as false. Both
 * encode the content with input_charset, or UTF-8 when that is null or empty.
 */
package com.lanvotec.util;

import android.annotation.TargetApi;
import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

@TargetApi(8)
public class RSA {

	public static String sign(String content, String privateKey, String input_charset) {
		try {
			String charset = "utf-8";
			if (!TextUtils.isEmpty(input_charset)) {
				charset = input_charset;
			}
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(
					Base64.decode(privateKey, Base64.DEFAULT));
			KeyFactory keyf = KeyFactory.getInstance("RSA");
			PrivateKey priKey = keyf.generatePrivate(priPKCS8);
			java.security.Signature signature = java.security.Signature
					.getInstance("SHA1WithRSA");
			signature.initSign(priKey);
			signature.update(content.getBytes(charset));
			byte[] signed = signature.sign();
			return Base64.encodeToString(signed, Base64.DEFAULT);
		} catch (Throwable e) {
			// rethrow never returns; writing throw here lets the compiler see that the method ends
			// without a return value.
			throw rethrow(e);
		}
	}

	public static boolean verifySign(String content, String sign,
									 String publicKey, String input_charset) {
		String charset = "utf-8";
		if (!TextUtils.isEmpty(input_charset)) {
			charset = input_charset;
		}
		try {
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			byte[] encodedKey = Base64.decode(publicKey, Base64.DEFAULT);
			PublicKey pubKey = keyFactory.generatePublic(new X509EncodedKeySpec(
					encodedKey));
			java.security.Signature signature = java.security.Signature
					.getInstance("SHA1WithRSA");
			signature.initVerify(pubKey);
			signature.update(content.getBytes(charset));
			boolean bverify = signature.verify(Base64.decode(sign, Base64.DEFAULT));
			return bverify;
		} catch (Exception e) {
		}
		// A bad key, bad Base64, an unknown charset and a mismatched signature all end here as
		// false.
		return false;
	}

	// Passes a checked exception on to the caller without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call site, so a checked exception leaves
		// unwrapped and needs no throws clause.
		throw (T) thrown;
	}
}
