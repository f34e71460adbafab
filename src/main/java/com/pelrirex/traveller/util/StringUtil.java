/*
 * Turns server HTML into trimmed plain text; for example, "<b>A&amp;B</b> " becomes "A&B".
 */
package com.pelrirex.traveller.util;

import android.text.Html;
import android.text.TextUtils;

public class StringUtil {

	/**
	 * Server text with HTML tags and entities as plain text; "" for null or empty input.
	 */
	public static String decodeText(String text) {
		if (TextUtils.isEmpty(text)) {
			return "";
		}
		return Html.fromHtml(text).toString().trim();
	}
}
