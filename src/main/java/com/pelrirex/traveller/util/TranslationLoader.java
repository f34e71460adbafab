/*
 * Translates text through a TranslationDictionary read from a GBK-encoded file; translateText uses
 * zh.txt under AppConfig.baseDir, loaded once and cached.
 */
package com.pelrirex.traveller.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class TranslationLoader {
	private static String zhFilePath = AppConfig.baseDir + "/" + "zh.txt";

	private static TranslationDictionary dictionary = null;

	/**
	 * Keeps the first non-null dictionary for the whole process, so a later call with another path
	 * still gets it; a null result is not kept and loading is retried.
	 */
	public static TranslationDictionary getDictionary(String filePath) {
		if (dictionary == null) {
			dictionary = loadDictionary(filePath);
		}

		return dictionary;
	}

	public static TranslationDictionary loadDictionary(String dictionaryFile) {
		if (TextUtils.isEmpty(dictionaryFile)) {
			return null;
		}

		if (!AppHelper.fileExists(dictionaryFile)) {
			return null;
		}

		BufferedReader reader = null;
		TranslationDictionary dictionary = null;
		InputStreamReader streamReader = null;
		try {
			streamReader = new InputStreamReader(new FileInputStream(
					dictionaryFile), "gbk");
			reader = new BufferedReader(streamReader);
			dictionary = new TranslationDictionary();
			dictionary.load(reader);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Null for an empty path or a missing file; if reading fails after the dictionary is
		// created, the partly loaded dictionary is still returned.
		return dictionary;
	}

	public static String translateText(String zhText) {
		return translateWith(zhText, getDictionary(zhFilePath));
	}

	public static String translateOrDefault(String text,
			TranslationDictionary dict, String defaultText) {
		// Empty text or no dictionary yields defaultText without a lookup; translateWith passes
		// null as that default.
		if (!TextUtils.isEmpty(text) && dict != null) {
			return dict.translate(text, defaultText);
		} else {
			return defaultText;
		}
	}

	public static String translateWith(String text,
			TranslationDictionary dictionary) {
		return translateOrDefault(text, dictionary, null);
	}

}
