/*
 * upload and decrypt are inverses: upload("ab") takes the bytes 0x61 0x62 and gives "YWI" (no
 * padding, no line breaks, URL-safe alphabet), and decrypt("YWI") gives "ab" back.
 */
package com.pelrirex.traveller.util;

import android.util.Base64;

/**
 * Encodes the "sign" parameter and decodes "encrypted" data: URL-safe Base64 of UTF-8 text,
 * without padding (the decoder takes padding or none).
 */
public class HttpUploader {
	private static final int FLAGS = Base64.URL_SAFE | Base64.NO_PADDING
			| Base64.NO_WRAP;

	public static String upload(String json) throws Exception {
		return Base64.encodeToString(json.getBytes("UTF-8"), FLAGS);
	}

	public static String decrypt(String data) throws Exception {
		return new String(Base64.decode(data, FLAGS), "UTF-8");
	}
}
