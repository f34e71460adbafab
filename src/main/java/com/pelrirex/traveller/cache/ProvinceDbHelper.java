/*
 * Provides the province database, which ships prebuilt as an asset instead of being built by SQL.
 * The first getWritableDatabase call on each helper instance opens the database, closes it,
 * overwrites its file with the asset's bytes and opens it again. Later calls return the open
 * database directly. onCreate therefore builds nothing, and the constants name the table and
 * columns that DbControl reads.
 */
package com.pelrirex.traveller.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProvinceDbHelper extends SQLiteOpenHelper {
	public static final String TABLE_NAME_PROVINCE_INFO="province_table";
	public static final String CN = "CN";
	public static final String PARENT = "parent";
	public static final String RANK = "rank";
	public static final String ZONE_ID = "zone_id";

	private static ProvinceDbHelper instance = null;
	/**
	 * Stays true until a copy succeeds; it belongs to the instance, so a new helper copies the
	 * asset again.
	 */
	private boolean copyPending = true;
	private final File databaseFile;
	private Context context;
	private static final String asset_db_name = "provices.db";

	public ProvinceDbHelper(Context context) {
		super(context, asset_db_name, null, 1);
		this.context = context;
		databaseFile = context.getDatabasePath("provices.db");
	}

	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		final SQLiteDatabase db = super.getWritableDatabase();
		if (!copyPending) {
			return db;
		}
		try {
			// If the copy throws, the error is swallowed and null is returned, leaving copyPending
			// true so the next call tries again.
			return reopenFromAssets(db);
		} catch (Exception e) {
			log("error :" + e);
		}
		return null;
	}

	/**
	 * 第一次打开数据库时，从assets复制数据库文件到手机上，然后以可读写的方式重新打开数据库。
	 */
	private SQLiteDatabase reopenFromAssets(SQLiteDatabase database)
			throws IOException {

		// Closed first so the open database does not hold the file while its contents are
		// replaced.
		database.close();
		InputStream fs = this.context.getAssets().open(asset_db_name);
		FileOutputStream fos = new FileOutputStream(databaseFile);
		// 复制到数据库文件
		copyStream(fs, fos);

		copyPending = false;

		// Reopens through the superclass rather than this override, so the copy is not repeated.
		return super.getWritableDatabase();
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1, and returns the total number of bytes
	 * written.
	 */
	private static int copyStream(InputStream input, OutputStream output)
			throws IOException {
		final byte[] buffer = new byte[4096];
		int total = 0;
		int count;
		while (-1 != (count = input.read(buffer))) {
			output.write(buffer, 0, count);
			total += count;
		}
		return total;
	}

	public static ProvinceDbHelper getInstance(Context context) {
		if (instance == null)
			instance = new ProvinceDbHelper(context);
		return instance;
	}

	private void log(String string) {
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		log("Create db success");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PROVINCE_INFO);
		onCreate(db);
	}
}
