/*
 * Wraps a raw payment result string and pulls out named key={...} fields; ResultChecker reuses
 * value for the result field.
 */
package com.pelrirex.traveller.alipay;

/**
 * A payment result string: resultStatus={9000};memo={...};result={...}.
 */
public class PayResult {
	private String raw;

	public PayResult(String raw) {
		this.raw = raw;
	}

	public String getResultStatus() {
		return value(raw, "resultStatus");
	}

	/**
	 * The text between the braces of key={...}, or "" when the key is absent.
	 */
	static String value(String raw, String key) {
		int start = raw.indexOf(key + "={");
		if (start < 0)
			return "";
		// Moves past the key and "={", e.g. for "resultStatus={9000}" start goes to 12 + 2 = 14,
		// the first 9, and the value ends at the next '}'.
		start += key.length() + 2;
		int end = raw.indexOf("}", start);
		return raw.substring(start, end < 0 ? raw.length() : end);
	}
}
