/*
 * Reads and writes the app's SQLite stores through database handles held on the MyApplication
 * object. These cover city and province lookups, a city search history, keyword history grouped by
 * an integer type, offline line details, favorites with per-user state rows, and dated theme
 * images. Model objects and bitmaps are stored as BLOBs, converted by SerializeUtil on the way in
 * and out. Each read opens a cursor, copies columns into new CityInfo or model objects, and closes
 * the cursor before returning. Table and column names match those created by KeySearchDbHelper and
 * OfflineDbHelper, and those read from the province table named by ProvinceDbHelper.
 */
package com.pelrirex.traveller.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.pelrirex.traveller.model.CityInfo;
import com.pelrirex.traveller.model_new.Favorites;
import com.pelrirex.traveller.model_new.MyAccountFav_Local;
import com.pelrirex.traveller.model_new.TravelLineDetial;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.MyApplication;
import com.pelrirex.traveller.util.SerializeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DbControl {
	/**
	 * Created lazily by getInstance; once set, the Context passed on later calls is ignored.
	 */
	private static DbControl instance = null;
	private MyApplication app;
	
	/**
	 * Keeps only the application object, cast to MyApplication, because the database handles are
	 * read from its fields; an application that is not a MyApplication fails here with
	 * ClassCastException.
	 */
	public DbControl(Context context){
		app=(MyApplication) context.getApplicationContext();
	}
	public static DbControl getInstance(Context context) {
		if (instance == null)
			instance = new DbControl(context);
		return instance;
	}

	/**
	 * True when the city table has a rank-1 row with exactly this CN; delegates to findCity with
	 * flag 1.
	 */
	public boolean hasCity(String cityName) {
		return (findCity(cityName, 1) == null) ? false : true;
	}

	/**
	 * Same check as hasCity, but against the search-history table (flag 2), so a city counts only
	 * after insertSearchHistory has saved it with rank 1.
	 */
	public boolean hasSearchHistory(String cityName) {
		return (findCity(cityName, 2) == null) ? false : true;
	}

	/**
	 * An exact match on key, within one key_type.
	 */
	public boolean hasKeyHistory(String key, int key_type) {
		boolean flag = false;
		String[] params = { key, key_type + "" };
		Cursor c = app.keySearchDatabase.query(
				KeySearchDbHelper.TABLE_NAME_KEY_SEARCH_HISTORY, null, "key=? and key_type=?",
				params, null, null, null);
		// moveToFirst is false on an empty result, which leaves flag false; any number of matches,
		// including duplicates from repeated insertKeyHistory calls, yields true.
		if (c.moveToFirst()) {
			flag = c.getCount() > 0 ? true : false;
		}
		c.close();
		return flag;
	}
	
	public int getKeyHistoryCount(int key_type){
		int count=0;
		String id = key_type + "";
		String[] params = { id };
		Cursor c = app.keySearchDatabase.query(
				KeySearchDbHelper.TABLE_NAME_KEY_SEARCH_HISTORY, null, "key_type=?",
				params, null, null, null);
		if (c.moveToFirst()) {
			count = c.getCount();
		}	
		c.close();
		return count;
	}

	/**
	 * Returns the keys of one type, highest id first, so later inserts come first; duplicates stay
	 * as separate entries, and an empty list means no history.
	 */
	public ArrayList<String> getKeyHistory(int key_type) {
		String type = key_type + "";
		String[] params = { type };
		Cursor c = app.keySearchDatabase.query(
				KeySearchDbHelper.TABLE_NAME_KEY_SEARCH_HISTORY, null,
				"key_type=?", params, null, null, KeySearchDbHelper.ID+" desc");
		ArrayList<String> keys = new ArrayList<String>();
		if (c.moveToFirst()) {
			int index = 0;
			do {
				String key = c.getString(c.getColumnIndex(KeySearchDbHelper.KEY));
				keys.add(key);
				index++;
			} while (c.moveToNext());

		}
		c.close();
		return keys;
	}

	/**
	 * 
	 * @param city_name
	 *            城市名称
	 * @param query_flag
	 *            查询标志 1：城市表 2：历史搜索记录表
	 */
	public CityInfo findCity(String city_name, int query_flag) {
		CityInfo city = null;
		// Both tables are filtered to rank 1, so a name stored only with another rank, such as the
		// rank-0 rows read from the province table, is not found.
		String[] params = { city_name, 1 + "" };
		Cursor c = null;

		if (query_flag == 1)
			c = app.cityDatabase.query(
					"city_table", null,
					"CN" + "=?" + "and " + "rank"
							+ "=?", params, null, null, null);
		else if (query_flag == 2) {
			c = app.searchHistoryDatabase
					.query("search_history_table",
							null,
							"CN" + "=?" + "and "
									+ "rank" + "=?",
							params, null, null, null);
		}
		// Only the first matching row is copied, and null is returned when nothing matches.
		if (c.moveToFirst()) {
			if (c.getCount() > 0) {
				city = new CityInfo();
				city.CN = c.getString(c.getColumnIndex("CN"));
				city.parent = c.getInt(c.getColumnIndex("parent"));
				city.rank = c.getInt(c.getColumnIndex("rank"));
				city.zone_id = c
						.getInt(c.getColumnIndex("zone_id"));
			}
		}
		c.close();

		return city;
	}
	
	/**
	 * Returns the zone_id of the rank-0 row with this exact name, or 0 when there is no row, so a
	 * missing name looks the same as a stored zone_id of 0.
	 */
	public int getProvinceZoneId(String province_name){
		int zone_id=0;
		String[] params = { province_name, 0 + "" };
		Cursor c = app.provinceDatabase.query(
				ProvinceDbHelper.TABLE_NAME_PROVINCE_INFO, null,
				ProvinceDbHelper.CN + "=?" + "and " + ProvinceDbHelper.RANK
						+ "=?", params, null, null, null);
		if (c.moveToFirst()) {
			if (c.getCount() > 0) {
				zone_id = c.getInt(c
						.getColumnIndex(ProvinceDbHelper.ZONE_ID));;
			}
		}
		c.close();
		return zone_id;
	}

	public CityInfo getProvince(String province_name) {
		String[] params = { province_name, 0 + "" };
		// Created before the query, so an unmatched name still returns a CityInfo with default
		// fields rather than null; parent is never read here.
		CityInfo city = new CityInfo();
		Cursor c = app.provinceDatabase.query(
				ProvinceDbHelper.TABLE_NAME_PROVINCE_INFO, null,
				ProvinceDbHelper.CN + "=?" + "and " + ProvinceDbHelper.RANK
						+ "=?", params, null, null, null);
		if (c.moveToFirst()) {
			if (c.getCount() > 0) {
				city.zone_id = c.getInt(c
						.getColumnIndex(ProvinceDbHelper.ZONE_ID));
				city.CN = c.getString(c.getColumnIndex(ProvinceDbHelper.CN));
				city.rank = c.getInt(c.getColumnIndex(ProvinceDbHelper.RANK));
			}
		}
		c.close();
		return city;
	}

	public List<CityInfo> getProvinces() {

		List<CityInfo> city_list = new ArrayList<CityInfo>();
		String[] params = { 0 + "" };
		// Every rank-0 row is returned; ordering by rank leaves their relative order to SQLite,
		// because they all share rank 0.
		Cursor c = app.provinceDatabase.query(
				ProvinceDbHelper.TABLE_NAME_PROVINCE_INFO, null,
				ProvinceDbHelper.RANK + "=?", params, null, null, "rank");
		if (c.moveToFirst()) {
			do {
				CityInfo city = new CityInfo();
				city.CN = c.getString(c.getColumnIndex(ProvinceDbHelper.CN));
				city.parent = c.getInt(c
						.getColumnIndex(ProvinceDbHelper.PARENT));
				city.rank = c.getInt(c.getColumnIndex(ProvinceDbHelper.RANK));
				;
				city.zone_id = c.getInt(c
						.getColumnIndex(ProvinceDbHelper.ZONE_ID));
				city_list.add(city);
			} while (c.moveToNext());

		}
		c.close();

		return city_list;
	}

	public List<CityInfo> getCities() {
		List<CityInfo> city_list = new ArrayList<CityInfo>();
		String[] params = { 1 + "" };
		// All rank-1 rows of the city table, in no specified order.
		Cursor c = app.cityDatabase.query(
				"city_table", null, "rank"
						+ "=?", params, null, null, null);
		if (c.moveToFirst()) {
			do {
				CityInfo city = new CityInfo();
				city.CN = c.getString(c.getColumnIndex("CN"));
				city.parent = c.getInt(c.getColumnIndex("parent"));
				city.rank = c.getInt(c.getColumnIndex("rank"));
				;
				city.zone_id = c
						.getInt(c.getColumnIndex("zone_id"));
				city_list.add(city);
			} while (c.moveToNext());
		}
		c.close();
		log("city_size = " + city_list.size());
		return city_list;
	}

	public List<CityInfo> getSearchHistory() {
		List<CityInfo> infos = new ArrayList<CityInfo>();
		// Reads the whole history table by descending id with no rank filter, so repeated inserts
		// of one city appear more than once.
		Cursor c = app.searchHistoryDatabase.query(
				"search_history_table", null, null,
				null, null, null, "id"+" desc");
		if (c.moveToFirst()) {
			do {
				CityInfo info = new CityInfo();
				info.CN = c.getString(c.getColumnIndex("CN"));
				info.parent = c.getInt(c.getColumnIndex("parent"));
				info.rank = c.getInt(c.getColumnIndex("rank"));
				info.zone_id = c.getInt(c.getColumnIndex("zone_id"));
				infos.add(info);
			} while (c.moveToNext());
		}
		c.close();

		log(" infos size = "+infos.size());
		return infos;
	}

	/**
	 * Discards its argument, so every log call in this class has no effect.
	 */
	private void log(String string) {
	}

	public List<CityInfo> getCitiesByParent(int parent) {
		List<CityInfo> city_list = new ArrayList<CityInfo>();
		String[] params = { 1 + "", parent + "" };
		// Only rank-1 cities whose parent column equals the argument; ordering by rank is constant
		// across these rows.
		Cursor c = app.cityDatabase.query(
				"city_table", null, "rank"
						+ "=? and " + "parent" + "=?", 
						params, null, null, "rank");
		if (c.moveToFirst()) {
			do {
				CityInfo city = new CityInfo();
				city.CN = c.getString(c.getColumnIndex("CN"));
				city.parent = c.getInt(c.getColumnIndex("parent"));
				city.rank = c.getInt(c.getColumnIndex("rank"));
				;
				city.zone_id = c
						.getInt(c.getColumnIndex("zone_id"));
				city_list.add(city);
			} while (c.moveToNext());
		}
		c.close();
		return city_list;
	}

	public String getCityName(int zone_id) {
		String city_name = "";
		String[] params = { 1 + "", zone_id + "" };
		Cursor c = app.cityDatabase.query(
				"city_table", null, "rank"
						+ "=? and " + "zone_id" + "=?",
				params, null, null, "CN");
		// Walks every match and keeps the last one, so when several cities share a zone_id, the CN
		// that sorts last wins; an empty string means no match.
		if (c.moveToFirst()) {
			do {
				city_name = c.getString(c.getColumnIndex("CN"));
			} while (c.moveToNext());
		}
		c.close();
		return city_name;
	}

	/**
	 * No duplicate check is made, so the same city can be stored many times; insert returns the
	 * new row id, or -1 if SQLite rejects the row.
	 */
	public long insertSearchHistory(CityInfo cityInfo) {
		ContentValues cv = new ContentValues();
		cv.put("CN", cityInfo.CN);
		cv.put("parent", cityInfo.parent);
		cv.put("rank", cityInfo.rank);
		cv.put("zone_id", cityInfo.zone_id);
		return app.searchHistoryDatabase.insert(
				"search_history_table", null, cv);
	}
	
	/**
	 * Appends without checking hasKeyHistory, so an existing key of the same type gets a second
	 * row.
	 */
	public long insertKeyHistory(String key,int key_type){
		ContentValues cv = new ContentValues();
		cv.put(KeySearchDbHelper.KEY, key);
		cv.put(KeySearchDbHelper.KEY_TYPE, key_type);
		return app.keySearchDatabase.insert(
				KeySearchDbHelper.TABLE_NAME_KEY_SEARCH_HISTORY, null, cv);
	}

	/**
	 * Deletes every history row and returns how many were removed.
	 */
	public int clearSearchHistory() {
		return app.searchHistoryDatabase.delete(
				"search_history_table", null, null);
	}

	/**
	 * 删除最早的一条关键字搜索记录
	 */
	public int deleteFirstKeyHistory(int key_type) {
		String key = "";
		String type=key_type + "";
		String[] params = { type };
		// No ORDER BY is given, so the first row is whichever one SQLite returns first for this
		// type.
		Cursor c = app.keySearchDatabase.query(
				KeySearchDbHelper.TABLE_NAME_KEY_SEARCH_HISTORY, null,
				"key_type=?", params, null, null, null);
		if (c.moveToFirst()) {
			key = c.getString(c.getColumnIndex(KeySearchDbHelper.KEY));
		}
		c.close();
		log("first_key = " + key);
		// Deletion goes by key and type, so every row of this type with the same key is removed,
		// not only the one found.
		return deleteKeyHistory(key, key_type);
	}
	
	/**
	 * 删除指定的关键字记录
	 */
	public int deleteKeyHistory(String key, int key_type){
		log("first_key = " + key);
		String[] params_id = { key, key_type + "" };
		// Removes all rows matching both key and type and returns their count, 0 when none match.
		return app.keySearchDatabase.delete(
				KeySearchDbHelper.TABLE_NAME_KEY_SEARCH_HISTORY,
				"key=? and key_type=?", params_id);
	}

	public long insertLineDetail(TravelLineDetial lineDetial, Bitmap bp)
			throws IOException {
		log(" dbControl inserDetial");
		// Skips the insert and returns 0 when a row already carries this line id; otherwise
		// returns the new row id from insert, or -1 on failure.
		if (!hasLineDetail(lineDetial.xianlu.id)) {
			ContentValues cv_detial = new ContentValues();
			cv_detial.put(OfflineDbHelper.OFFLINE_DATA,
					SerializeUtil.serialize(lineDetial));
			// Without a bitmap, the image column stays NULL.
			if (bp != null) {
				cv_detial.put(OfflineDbHelper.OFFLINE_IMAGE,
						SerializeUtil.bitmapToBytes(bp));
			}
			cv_detial.put(OfflineDbHelper.LINE_ID, lineDetial.xianlu.id);
			return app.offlineDatabase.insert(
					OfflineDbHelper.TABLE_NAME_OFFLINE_LINE_DETIAL, null,
					cv_detial);
		}
		return  0;
	}

	/**
	 * Private and called only by insertLineDetail; hasOfflineLineDetail runs the same query for a
	 * String id.
	 */
	private boolean hasLineDetail(int id) {
		boolean hasLine = false;
		String[] params_id = { id + "" };
		Cursor c_id = app.offlineDatabase.query(
				OfflineDbHelper.TABLE_NAME_OFFLINE_LINE_DETIAL, null,
				OfflineDbHelper.LINE_ID + "=?", params_id, null, null, null);
		if (c_id.moveToFirst()) {
			log("favUploadState size  = " + c_id.getCount());
			hasLine = c_id.getCount() > 0 ? true : false;
		}
		c_id.close();
		return hasLine;
	}

	public TravelLineDetial getLineDetail(int id) throws IOException,
			ClassNotFoundException {
		String[] params_id = { id + "" };
		Cursor c_id = app.offlineDatabase.query(
				OfflineDbHelper.TABLE_NAME_OFFLINE_LINE_DETIAL, null,
				OfflineDbHelper.LINE_ID + "=?", params_id, null, null, null);
		TravelLineDetial lineDetial = null;
		try { // the cursor is closed also when a stored blob fails to deserialize
			if (c_id.moveToFirst()) {
				// If several rows share the line id, the last one read is returned; null is
				// returned when none exist.
				do {
					byte[] data = c_id.getBlob(c_id
							.getColumnIndex(OfflineDbHelper.OFFLINE_DATA));
					lineDetial = (TravelLineDetial) SerializeUtil
							.deserialize(data);
				} while (c_id.moveToNext());
			}
		} finally {
			c_id.close();
		}
		return lineDetial;
	}

	public Bitmap getLineDetailImage(int id) {
		Bitmap bitmap = null;
		String[] params_id = { id + "" };
		Cursor c_id = app.offlineDatabase.query(
				OfflineDbHelper.TABLE_NAME_OFFLINE_LINE_DETIAL, null,
				OfflineDbHelper.LINE_ID + "=?", params_id, null, null, null);
		if (c_id.moveToFirst()) {
			do {
				// Uses the literal column name that OfflineDbHelper.OFFLINE_IMAGE also holds; as
				// in getLineDetail, the last matching row wins.
				byte[] data = c_id.getBlob(c_id.getColumnIndex("image"));
				bitmap = SerializeUtil.bytesToBitmap(data);
			} while (c_id.moveToNext());
		}
		c_id.close();
		return bitmap;
	}

	public long insertFavorite(Favorites fav, Bitmap bp) throws IOException {
		log(" dbControl inserFav");
		ContentValues cv_detial = new ContentValues();
		// The whole Favorites object is serialized into the object column and keyed by its
		// line_id; no duplicate check is made here.
		cv_detial.put("object", SerializeUtil.serialize(fav));
		cv_detial.put("detial_line_id", fav.line_id);
		long add_time = System.currentTimeMillis();
		// Written as the text of the millisecond time; the column's integer affinity makes SQLite
		// store it as an integer, so ordering by add_time in getFavoritePage is numeric.
		cv_detial.put("add_time", add_time + "");
		if (bp != null) {
			cv_detial.put("image",
					SerializeUtil.bitmapToBytes(bp));
		}
		return app.offlineDatabase.insert(
				OfflineDbHelper.TABLE_NAME_OFFLINE_FAV, null, cv_detial);
	}

	public long insertThemeImage(String image_id, Bitmap bitmap)
			throws IOException {
		log(" dbControl inserThemeImageOffline");
		// Each call adds a new row even if image_id is already present; getThemeImage then returns
		// the last match.
		ContentValues cv_detial = new ContentValues();
		cv_detial.put("image_id", image_id);
		cv_detial.put("image",
				SerializeUtil.bitmapToBytes(bitmap));
		long add_time = System.currentTimeMillis();
		// Epoch milliseconds, which deleteExpiredThemeImages compares against the current time.
		cv_detial.put("date", add_time);
		return app.offlineDatabase.insert(
				OfflineDbHelper.TABLE_NAME_THEME_IMAGE, null, cv_detial);
	}

	public int deleteExpiredThemeImages() {
		int num = 0;
		long current_time = System.currentTimeMillis();
		// 按存储时间从旧到新遍历，遇到未过期（7天内）的图片即停止
		Cursor c = app.offlineDatabase.query(
				OfflineDbHelper.TABLE_NAME_THEME_IMAGE, null, null, null, null,
				null, "date" + " asc");
		if (c.moveToFirst()) {
			do {
				long image_store_date = c.getLong(c
						.getColumnIndex("date"));
				int id = c.getInt(c.getColumnIndex("id"));
				log("image_id = " + id + " current_time = " + current_time
						+ " image_store_date = " + image_store_date + " "
						+ (current_time - image_store_date));
				// 604800000 ms is 7 × 24 × 3600 × 1000, seven days. An image stored 8 days ago
				// gives 691200000 and is deleted; the first row younger than seven days ends the
				// loop, which holds because rows are read oldest first.
				if (current_time - image_store_date > 604800000l) {
							num++;
							String[] params_id = { id + ""};
							// Each expired row is deleted by its id while the cursor over the same
							// table is still open.
							app.offlineDatabase.delete(
									OfflineDbHelper.TABLE_NAME_THEME_IMAGE,
									"id" + "=?", params_id);
						}else {
						break;
					}
				} while (c.moveToNext());
		}
		c.close();
		log("delete num = " + num);
		return num;
	}

	/**
	 * True if any row has this exact image_id.
	 */
	public boolean hasThemeImage(String image_id) {
		boolean hasLine = false;
		String[] params_id = { image_id };
		Cursor c_id = app.offlineDatabase.query(
				OfflineDbHelper.TABLE_NAME_THEME_IMAGE, null,
				"image_id" + "=?", params_id, null, null, null);
		if (c_id.moveToFirst()) {
			hasLine = c_id.getCount() > 0 ? true : false;
		}
		c_id.close();
		log("isOfflineImageExits +" + hasLine);
		return hasLine;
	}

	public Bitmap getThemeImage(String image_id) {
		Bitmap bitmap = null;
		String[] params_id = { image_id };
		Cursor c = app.offlineDatabase.query(
				OfflineDbHelper.TABLE_NAME_THEME_IMAGE, null,
				"image_id" + "=?", params_id, null, null, null);
		if (c.moveToFirst()) {
			do {
				byte[] data = c.getBlob(c
						.getColumnIndex("image"));
				bitmap = SerializeUtil.bytesToBitmap(data);
			} while (c.moveToNext());
		}
		c.close();
		log("getOfflineThemeImage  image = " + bitmap);
		return bitmap;
	}

	public long insertFavoriteState(String user_id, int state, String fav_id)
			throws IOException {
		log(" dbControl inserFav");
		// Writes one state row for a favorite: fav_id into line_id, plus the given state and user
		// id. No query in this class reads the state column back.
		ContentValues uploadValues = new ContentValues();
		uploadValues.put("line_id", fav_id);
		uploadValues.put("state", state);
		uploadValues.put("uid", user_id);
		return app.offlineDatabase.insert(
				OfflineDbHelper.TABLE_NAME_OFFLINE_FAV_STATE, null,
				uploadValues);
	}

	public int deleteFavoriteState(String user_id, String fav_id) {
		// Matches on fav_id together with AppConfig.userId, the same pair that hasFavoriteUploaded
		// checks.
		String params_id[] = { fav_id,AppConfig.userId };
		return app.offlineDatabase.delete(
				OfflineDbHelper.TABLE_NAME_OFFLINE_FAV_STATE,
				"line_id" + "=?and " + "uid"
						+ "=?", params_id);
	}

	/**
	 * Returns the number of rows removed for this line id, 0 when none matched.
	 */
	public int deleteLineDetail(String lineDetailId) {
		int result = -1;
		String[] params_id = { lineDetailId };
		result = app.offlineDatabase.delete(
				OfflineDbHelper.TABLE_NAME_OFFLINE_LINE_DETIAL,
				OfflineDbHelper.LINE_ID + "=?", params_id);
		return result;
	}

	public boolean hasOfflineLineDetail(String lineDetailId) {
		boolean hasLine = false;
		String[] params_id = { lineDetailId };
		Cursor c_id = app.offlineDatabase.query(
				OfflineDbHelper.TABLE_NAME_OFFLINE_LINE_DETIAL, null,
				OfflineDbHelper.LINE_ID + "=?", params_id, null, null, null);
		if (c_id.moveToFirst()) {
			hasLine = c_id.getCount() > 0 ? true : false;
		}
		c_id.close();
		return hasLine;
	}

	/**
	 * Removes every favorite row for this line id and returns the count.
	 */
	public int deleteFavorite(String fav_id) {
		int result = -1;
		String[] params_id = { fav_id };
		result = app.offlineDatabase.delete(OfflineDbHelper.TABLE_NAME_OFFLINE_FAV,
				"detial_line_id" + "=?", params_id);
		return result;
	}
	
	public MyAccountFav_Local getFavoritePage(int sub_id) throws IOException, ClassNotFoundException {
		// Pages hold 10 rows, newest first by add_time; sub_id 0 reads rows 0–9, and sub_id 2
		// skips 20 rows and reads rows 20–29.
		int sub_count=10;
		MyAccountFav_Local favories = new MyAccountFav_Local();
		List<Favorites> fav_list = new ArrayList<Favorites>();
		// The numbers are concatenated into the SQL text rather than bound, which is why rawQuery
		// gets null arguments.
		String sql="select * from "+OfflineDbHelper.TABLE_NAME_OFFLINE_FAV+" order by "+"add_time"+" DESC "
				+" Limit "+String.valueOf(sub_count)
				+" Offset "+String.valueOf(sub_count*sub_id);
		
		Cursor c = app.offlineDatabase.rawQuery(sql,
				null);
		try { // the cursor is closed also when a stored blob fails to deserialize
			if (c.moveToFirst()) {
				do {
					byte[] data = c.getBlob(c
							.getColumnIndex("object"));
					Favorites fav;
					fav = (Favorites) SerializeUtil.deserialize(data);
					fav_list.add(fav);
				} while (c.moveToNext());
			}
		} finally {
			c.close();
		}
		favories.list=fav_list;
		if(c.getCount()<sub_count){
			favories.nextpage=0;
		}else {
			favories.nextpage=sub_id+1;
		}
		return favories;
	}
	
	public Bitmap getFavoriteImage(String fav_id) {
		Bitmap bitmap = null;
		String[] params_id = { fav_id };
		Cursor c = app.offlineDatabase.query(
				OfflineDbHelper.TABLE_NAME_OFFLINE_FAV,
				null, "detial_line_id"+"=?",
				params_id, null, null, null);
		if (c.moveToFirst()) {
			do {
				// Returns the last matching favorite's image, or null when no favorite row exists
				// for this id.
				byte[] data = c.getBlob(c.getColumnIndex("image"));
				bitmap = SerializeUtil.bytesToBitmap(data);
			} while (c.moveToNext());
		}
		c.close();
		return bitmap;
	}

	public boolean hasFavoriteUploaded(String fav_id) {
		//这种判断上传状态可行不？
		log("favUploadState fav_id = " + fav_id+" uid= "+AppConfig.userId);
		boolean has_upload = false;
		// Tests only whether a state row exists for this favorite and the current
		// AppConfig.userId; the stored state value is not compared.
		String[] params_id = { fav_id, AppConfig.userId };
		Cursor c = app.offlineDatabase.query(
				OfflineDbHelper.TABLE_NAME_OFFLINE_FAV_STATE, null,
				"line_id" + "=?and " + "uid"
						+ "=?", params_id, null, null, null);
		if (c.moveToFirst()) {
			log("favUploadState size  = " + c.getCount());
			has_upload = c.getCount() > 0 ? true : false;
		}
		c.close();
		log("has_upload = " + has_upload);
		return has_upload;
	}

	public boolean hasFavoriteDownloaded(String fav_id) {
		log("favDownLoadState fav_id = " + fav_id+" uid= "+AppConfig.userId);
		boolean has_downloaded = false;
		// Downloaded here means a favorite row exists locally for this line id, whatever the user.
		String[] params_id = {fav_id };
		Cursor c = app.offlineDatabase.query(
				OfflineDbHelper.TABLE_NAME_OFFLINE_FAV, null,
				"detial_line_id" + "=?", params_id, null, null, null);
		if (c.moveToFirst()) {
			log("favDownLoadState size  = " + c.getCount());
			has_downloaded = c.getCount() > 0 ? true : false;
		}
		c.close();
		return has_downloaded;
	}
}
