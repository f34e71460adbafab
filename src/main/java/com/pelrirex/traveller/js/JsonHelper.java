/*
 * Process-wide singleton around one Gson instance, created when the class loads; toJson and
 * fromJson delegate straight to it, so Gson's exceptions reach the caller unchanged.
 */
package com.pelrirex.traveller.js;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The shared Gson instance.
 */
public class JsonHelper {
	private static final JsonHelper instance = new JsonHelper();
	private final Gson gson = new Gson();

	public static JsonHelper getInstance() {
		return instance;
	}

	public String toJson(Object object) {
		return gson.toJson(object);
	}

	public <T> T fromJson(String json, Type typeOfT) {
		return gson.fromJson(json, typeOfT);
	}
}
