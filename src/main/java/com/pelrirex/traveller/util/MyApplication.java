/*
 * Runs once per process before any activity: it creates the device id, loads page size, update
 * flag and image setting from the "setting" preferences into the static fields, passes them to
 * AppConfig, and restores the saved auto-login cookie. It then opens the databases and keeps them
 * open for the life of the process. TravellerActivity reads softwareUpdate, and StartupLoader
 * fills timeInterval.
 */
package com.pelrirex.traveller.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.pelrirex.traveller.cache.KeySearchDbHelper;
import com.pelrirex.traveller.cache.OfflineDbHelper;
import com.pelrirex.traveller.cache.ProvinceDbHelper;

/**
 * Opens the databases DbControl reads and loads the saved settings and auto-login cookie.
 */
public class MyApplication extends Application {
	public SQLiteDatabase keySearchDatabase, offlineDatabase, provinceDatabase,
			cityDatabase, searchHistoryDatabase;

	public static String perPage = "10";
	/** 0 shows images, 1 hides them. */
	public static int noImg = 0;
	public static boolean softwareUpdate = true;
	/** Local seconds minus server seconds; "-158" until StartupLoader has fetched it. */
	private static String timeInterval = "-158";

	@Override
	public void onCreate() {
		super.onCreate();
		DeviceUtil.init(this);
		SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
		// Each default is the field's current value, so a missing key keeps the built-in setting.
		perPage = setting.getString("per_page", perPage);
		softwareUpdate = setting.getBoolean("software_update", softwareUpdate);
		noImg = setting.getInt("no_img", noImg);
		// Must come after the loads above; otherwise the URL suffixes would keep the page size 10
		// from AppConfig's static block.
		AppConfig.applySettings(perPage, noImg);
		AppConfig.setCookie(getSharedPreferences("cookie", MODE_PRIVATE).getString(
				"cookie_content", ""));

		keySearchDatabase = new KeySearchDbHelper(this).getWritableDatabase();
		offlineDatabase = new OfflineDbHelper(this).getWritableDatabase();
		provinceDatabase = new ProvinceDbHelper(this).getWritableDatabase();
		// cityDatabase and searchHistoryDatabase are aliases of the province and key-search
		// databases, not separate databases.
		cityDatabase = provinceDatabase;
		searchHistoryDatabase = keySearchDatabase;
		// Runs on every start; "if not exists" makes it do nothing once the table is there.
		searchHistoryDatabase
				.execSQL("create table if not exists search_history_table(id integer primary key, CN text, parent integer, rank integer, zone_id integer)");
	}

	public static String getTimeInterval() {
		return timeInterval;
	}

	public static void setTimeInterval(String interval) {
		timeInterval = interval;
	}
}
