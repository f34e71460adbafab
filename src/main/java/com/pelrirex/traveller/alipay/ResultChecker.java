/*
 * Pulls the result field out with PayResult.value, splits it into signed content and signature,
 * and checks the signature with SHA1WithRSA against the provider key. The outcome is always one of
 * the two constants, and any failure along the way yields RESULT_CHECK_SIGN_FAILED.
 */
package com.pelrirex.traveller.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies the RSA signature in the result part of a payment result:
 * the text before &sign_type= is signed, and sign="..." holds the signature.
 */
public class ResultChecker {
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	/**
	 * The payment provider's public key (Base64 X.509). The project has none, so no result verifies.
	 */
	private static final String PAY_PUBLIC_KEY = "";

	private String raw;

	public ResultChecker(String raw) {
		this.raw = raw;
	}

	public int checkSign() {
		try {
			String result = PayResult.value(raw, "result");
			int signType = result.indexOf("&sign_type=");
			int sign = result.indexOf("&sign=\"");
			if (signType < 0 || sign < 0)
				return RESULT_CHECK_SIGN_FAILED;
			// For a=1&sign_type="RSA"&sign="XYZ", the content is a=1 and the signature is XYZ.
			String content = result.substring(0, signType);
			// The offset 7 is the length of &sign=" ; a missing closing quote makes substring
			// throw, and the catch turns that into a failure.
			String signature = result.substring(sign + 7, result.indexOf("\"", sign + 7));
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(PAY_PUBLIC_KEY, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1WithRSA");
			verifier.initVerify(key);
			verifier.update(content.getBytes("UTF-8"));
			return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? RESULT_CHECK_SIGN_SUCCEED
					: RESULT_CHECK_SIGN_FAILED;
		} catch (Exception e) {
			// Parse, key and crypto errors all come back as a failed check, never as an exception
			// to the caller.
			return RESULT_CHECK_SIGN_FAILED;
		}
	}
}
