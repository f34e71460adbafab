/*
 * Opens key_search_history.db and defines its single table of search keys, each with an integer
 * type and an integer primary key id that DbControl sorts on for newest-first lists. Raising
 * VERSION runs onUpgrade, which drops and recreates the table, discarding all stored history.
 */
package com.pelrirex.traveller.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class KeySearchDbHelper extends SQLiteOpenHelper{
	public static final String TABLE_NAME_KEY_SEARCH_HISTORY="key_search_history_table";
	public static final String ID = "id";
	public static final String KEY = "key";
	public static final String KEY_TYPE="key_type";

	private static KeySearchDbHelper instance = null;
	private static final int VERSION = 3;

	public KeySearchDbHelper(Context context) {
		super(context, "key_search_history.db", null, VERSION);
	}

	/**
	 * Lazily creates one shared helper; once it exists, the context passed on later calls is
	 * ignored.
	 */
	public static KeySearchDbHelper getInstance(Context context) {
		if (instance == null)
			instance = new KeySearchDbHelper(context);
		return instance;
	}

	private void log(String string) {
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer sb = new StringBuffer();
		sb.append("create table IF NOT EXISTS ").append(TABLE_NAME_KEY_SEARCH_HISTORY)
				.append("(")
				.append(ID+" integer primary key,")
				.append(KEY+" TEXT,")
				.append(KEY_TYPE+" integer")
				.append(")");
		db.execSQL(sb.toString());
		log("Create db success");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_KEY_SEARCH_HISTORY);
		onCreate(db);
	}

}
