/*
 * Builds a map from "text=translation" lines; load may be called more than once and adds to the
 * same map, a later line for the same text replacing the earlier one. load leaves the reader open,
 * and translate falls back to defaultText for any text not in the map.
 */
package com.pelrirex.traveller.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A text-to-translation table read from lines of the form "text=translation".
 */
public class TranslationDictionary {
	private Map<String, String> entries = new HashMap<String, String>();

	public void load(BufferedReader reader) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			int split = line.indexOf('=');
			// split > 0 skips lines with no '=' or with an empty key; only the first '=' splits,
			// so "a=b=c" maps "a" to "b=c".
			if (split > 0) {
				entries.put(line.substring(0, split), line.substring(split + 1));
			}
		}
	}

	public String translate(String text, String defaultText) {
		String value = entries.get(text);
		return value == null ? defaultText : value;
	}
}
