/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters, zero-padding each byte (0x0a
 * gives "0a"), or "" when the MD5 algorithm cannot be obtained.
 */
package com.pelrirex.traveller.util;

import java.security.MessageDigest;

public class Md5Hasher {
	public static String md5(String s) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
			return "";
		}
		byte[] barray;
		char[] carray = s.toCharArray();
		barray = new byte[carray.length];
		for (int i = 0; i < carray.length; i++) {
			// Each char is cut to its low 8 bits, so characters above 0xFF lose their high byte.
			barray[i] = (byte) carray[i];
		}
		byte[] resultByte = md.digest(barray);
		StringBuffer sb = new StringBuffer();

		for (int i=0; i < resultByte.length; i++) {
			int tmp = resultByte[i] & 0xFF;
			if (tmp < 16) {
				sb.append("0");
			}
			sb.append(Integer.toHexString(tmp));
		}
		return sb.toString();
	}
}
