/*
 * init must run before getDeviceId, which returns the initial value until then, and MyApplication
 * calls it first in onCreate. The id is a random UUID committed under "uuid" in the "device"
 * preferences, so it lasts until the app's data is cleared.
 */
package com.pelrirex.traveller.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The installation id sent as "uuid": generated once and kept in preferences.
 */
public class DeviceUtil {
	private static String deviceId = "";

	public static void init(Context context) {
		SharedPreferences sp = context.getSharedPreferences("device", Context.MODE_PRIVATE);
		deviceId = sp.getString("uuid", "");
		if (deviceId.equals("")) {
			deviceId = UUID.randomUUID().toString();
			sp.edit().putString("uuid", deviceId).commit();
		}
	}

	public static String getDeviceId() {
		return deviceId;
	}
}
