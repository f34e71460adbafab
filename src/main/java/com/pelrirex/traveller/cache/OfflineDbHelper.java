/*
 * Opens offline.db and creates its four tables: serialized line details, serialized favorites with
 * an add time, per-user favorite state rows, and dated theme images. Every create statement uses
 * IF NOT EXISTS, so onCreate can run again and builds only the tables that are missing. Changing
 * version triggers onUpgrade, which drops and rebuilds each table, so all offline data is lost on
 * an upgrade.
 */
package com.pelrirex.traveller.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OfflineDbHelper extends SQLiteOpenHelper {
	public static final String TABLE_NAME_OFFLINE_LINE_DETIAL="line_detial_offline_table";
	public static final String TABLE_NAME_OFFLINE_FAV="fav_offline_table";
	public static final String TABLE_NAME_OFFLINE_FAV_STATE="fav_offline_state_table";
	public static final String TABLE_NAME_THEME_IMAGE="theme_offline_table";
	
	/**
	 * The favorite table declares a column with the same literal name, so both the line-detail and
	 * favorite tables key rows on it.
	 */
	public static final String LINE_ID = "detial_line_id";

	public static final String	OFFLINE_DATA = "object";
	public static final String	OFFLINE_IMAGE = "image";
	
	private static OfflineDbHelper instance = null;
	/**
	 * Passed to SQLiteOpenHelper; an install holding a database with a lower version runs
	 * onUpgrade when it opens.
	 */
	private static int version = 8;

	public OfflineDbHelper(Context context) {
		super(context, "offline.db", null, version);
		log("init");
	}

	public static OfflineDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new OfflineDbHelper(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createFavoriteTable(db);
		createFavoriteStateTable(db);
		createLineDetailTable(db);
		createThemeTable(db);
		}

	private void log(String str) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		log("onUpgrade");
		// Each drop is followed by onCreate, which recreates only the dropped table because the
		// others still exist; the result is four empty tables.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_OFFLINE_LINE_DETIAL);
		onCreate(db);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_OFFLINE_FAV);
		onCreate(db);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_OFFLINE_FAV_STATE);
		onCreate(db);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_THEME_IMAGE);
		onCreate(db);
	}

	private void createFavoriteStateTable(SQLiteDatabase db) {
		StringBuffer stateTableSb = new StringBuffer();
		stateTableSb.append("create table IF NOT EXISTS ")
		.append(TABLE_NAME_OFFLINE_FAV_STATE)
		.append("(")
		.append("id integer primary key,")
		.append("line_id"+" integer,")
		.append("state"+" integer,")
		.append("uid"+" string")
		.append(")");
	db.execSQL(stateTableSb.toString());
	}
	private void createThemeTable(SQLiteDatabase db) {
		StringBuffer themeTableSb = new StringBuffer();
		themeTableSb.append("create table IF NOT EXISTS ")
				.append(TABLE_NAME_THEME_IMAGE)
				.append("(")
				.append("id integer primary key,")
				.append("image_id"+" string,")
				.append("date"+" integer,")
				.append("image"+" BLOB")
				.append(")");
		db.execSQL(themeTableSb.toString());	
	}

	private void createLineDetailTable(SQLiteDatabase db) {
		StringBuffer detialTableSb = new StringBuffer();
		detialTableSb.append("create table IF NOT EXISTS ")
				.append(TABLE_NAME_OFFLINE_LINE_DETIAL)
				.append("(")
				.append("id integer primary key,")
				.append(OFFLINE_DATA+" BLOB,")
				.append(OFFLINE_IMAGE+" BLOB,")
				.append(LINE_ID+" integer")
				.append(")");
		db.execSQL(detialTableSb.toString());	
	}
	private void createFavoriteTable(SQLiteDatabase db) {
		StringBuffer detialTableSb = new StringBuffer();
		detialTableSb.append("create table IF NOT EXISTS ")
				.append(TABLE_NAME_OFFLINE_FAV)
				.append("(")
				.append("id integer primary key,")
				.append("object"+" BLOB,")
				.append("image"+" BLOB,")
				.append("add_time"+" integer,")
				.append("detial_line_id"+" integer")
				.append(")");
		db.execSQL(detialTableSb.toString());	
	}
}
