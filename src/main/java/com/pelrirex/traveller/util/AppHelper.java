/*
 * Collects static helpers that the app's screens call for networking, JSON parsing, input checks,
 * pinyin conversion, error toasts and small view setup. The HTTP helpers all block, return the
 * reply body as a string and give "" on failure. The ones that send a PHPSESSID cookie read the
 * shared session id in AppConfig, and httpPostWithSession first obtains that id when it is empty.
 * Replies are checked for an "error" field, parsed by parseErrorState and routed through
 * handleErrorCode, which picks a toast by numeric code on the UI thread. Login flag, uid and token
 * also live in AppConfig and are written together by saveLoginState. log has an empty body, so its
 * calls produce nothing.
 */
package com.pelrirex.traveller.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.pelrirex.traveller.R;
import com.pelrirex.traveller.alipay.BaseHelper;
import com.pelrirex.traveller.js.JsonHelper;
import com.pelrirex.traveller.model.CityInfo;
import com.pelrirex.traveller.model.LocationInfo;
import com.pelrirex.traveller.model.Recomment;
import com.pelrirex.traveller.model_new.ErrorState;
import com.pelrirex.traveller.model_new.MyAccountLoginSuccessed;
import com.pelrirex.traveller.model_new.Price;
import com.pelrirex.traveller.model_new.TravelLineTop;
import com.pelrirex.traveller.model_new.TravelLinelist;
import com.pelrirex.traveller.util.dialog.LoadingDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

public class AppHelper {

	/**
	 * Callable from any thread: the toast is shown on the UI thread.
	 */
	public static void showNetworkError(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(
						context,
						context.getResources()
								.getString(R.string.network_error), Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	/**
	 * Trims the text and parses it as a JSON array of Price with Gson. A null argument throws
	 * NullPointerException, and an empty or blank string yields null rather than an empty list.
	 */
	public static List<Price> parsePriceList(String priceJson) {
		log("price_list_json = " + priceJson);
		return new Gson().fromJson(priceJson.trim(),
				new TypeToken<List<Price>>() {
				}.getType());
	}

	/**
	 * Requires the whole string to match: eleven characters, a leading 1, a second character from
	 * the class, then nine digits. For example "13812345678" passes and the ten-digit "1381234567"
	 * fails.
	 */
	public static boolean isValidMobile(String mobiles) {
		Pattern p = Pattern.compile("^1[3|4|5|8][0-9]\\d{8}$"); // 验证手机号
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * Collects every run of 6 to 14 digits or hyphens, scanning left to right. For example "Tel:
	 * 0592-1234567, 13800000000" gives ["0592-1234567", "13800000000"]. Shorter runs such as "123"
	 * are skipped, and a longer run is split into greedy pieces of at most 14.
	 */
	public static List<String> extractPhoneNumbers(String tels) {
		log("tels = " + tels);
		Pattern pattern = Pattern.compile("([0-9-]{6,14})");
		Matcher matcher = pattern.matcher(tels);
		List<String> filterTelList = new ArrayList<String>();
		while (matcher.find()) {
			log("find");
			String filterTel = matcher.group();
			filterTelList.add(filterTel);
			log("filter = " + filterTel);
		}
		return filterTelList;
	}

	public static boolean isValidEmail(String emails) {
		Pattern p = Pattern.compile("[a-zA-Z0-9_]+@[a-zA-Z0-9]+(\\.[a-zA-Z]+)+"); // 验证邮箱
		Matcher m = p.matcher(emails);
		return m.matches();
	}

	/**
	 * Blocks on fetchHtml, so call it off the main thread. An empty reply, which is how fetchHtml
	 * reports failure, returns the xiamen string resource. A parsed reply with status "OK" returns
	 * its city after trimCitySuffix. A null parse or any other status leaves the result as "".
	 */
	public static String getCityFromLocation(final Activity activity,
			Location location) {
		String url = "http://api.map.baidu.com/geocoder?output=json&location="
				+ location.getLatitude() + "," + location.getLongitude()
				+ "&key=YOUR_BAIDU_MAP_KEY";
		String contentString = fetchHtml(url, activity);
		String city = "";
		if (!TextUtils.isEmpty(contentString)) {
			LocationInfo item = new Gson().fromJson(contentString.trim(),
					new TypeToken<LocationInfo>() {
					}.getType());
			if (item != null) {
				if (item.status.equals("OK")) {
					city = trimCitySuffix(activity,item.result.addressComponent.city);
				}
			}
		} else {
			city = activity.getResources().getString(R.string.xiamen);
		}
		return city;

	}

	/**
	 * If the city contains the filter_char resource anywhere, the last character is removed,
	 * whichever character that is. A city without it is returned unchanged.
	 */
	private static String trimCitySuffix(Context context, String city) {
		if (city.contains(context.getResources().getString(R.string.filter_char))) {
			city = city.substring(0, city.length() - 1);
		}
		return city;
	}

	/**
	 * The current time is appended as a query value, so no two checks request the same URL. The
	 * version URL, package name and download path are handed to a fresh UpdateManager, which does
	 * the rest.
	 */
	public static void checkAppUpdate(Context context, boolean submitPoint) {
		String version_url = "http://app.tourapp.example/data/version.txt?t="
				+ System.currentTimeMillis();
		UpdateManager updateManager = new UpdateManager();
		updateManager.setupAndCheck(context, submitPoint, version_url,
				"com.pelrirex.traveller",
				"/Traveller/app/download/App_update.apk");
	}

	/**
	 * Blocking GET with an 8 s connect and a 10 s read timeout; the whole body is buffered and
	 * then decoded as UTF-8. On any IOException, including an error status that makes
	 * getInputStream throw, it posts a time_out toast to the activity's UI thread and returns "".
	 * Callers treat "" as failure.
	 */
	public static String fetchHtml(String url_path,final Activity activity) {
		String html = "";
		log("url_path = " + url_path);
		try {
			URL url = new URL(url_path);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(10 * 1000);
			conn.setRequestProperty("User-agent", "tourapp");
			log("responseCode = " + conn.getResponseCode());
			InputStream inStream = conn.getInputStream();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			html = new String(outStream.toByteArray(), "UTF-8");
			log("getHtml string = " + html);
		} catch (IOException e) {
			e.printStackTrace();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							activity,
							R.string.time_out,
							Toast.LENGTH_SHORT).show();
				}
			});
		}
		return html;
	}

	/**
	 * Blocking POST with no body, made through Apache HttpClient. It sends only the PHPSESSID
	 * cookie from AppConfig.sessionId, uses 20 s connect and socket timeouts and follows
	 * redirects. Returns the UTF-8 body, or "" on IOException. The finally block shuts down this
	 * call's own connection manager.
	 */
	public static String postWithSession(String url_path) {
		String html = "";
		log("url_path = " + url_path);
		android.util.Log.d("url_path =", "url_path = " + url_path);
		DefaultHttpClient httpClient = null;
		try {
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
			HttpConnectionParams.setSoTimeout(httpParams, 20000);
			HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
			HttpClientParams.setRedirecting(httpParams, true);
			HttpProtocolParams.setUserAgent(httpParams, "tourapp");
			httpClient = new DefaultHttpClient(httpParams);
			HttpPost request = new HttpPost(url_path);
			request.setHeader("Cookie", "PHPSESSID=" + AppConfig.sessionId);
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() != 200) {
				request.abort();
			}
			InputStream inStream = response.getEntity().getContent();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			html = new String(outStream.toByteArray(), "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return html;
	}

	/**
	 * 自动登录
	 */
	public static void autoLogin() {
		// Runs synchronously, so call it off the main thread, and set AppConfig.uchAuth
		// beforehand. The reply is classified only by whether the text contains "error" anywhere.
		Map<String, String> params = new HashMap<String, String>();
		params.put("uch_auth", AppConfig.uchAuth);
		log("Custom.COOKIE = " + AppConfig.uchAuth);

		String url = "http://app.tourapp.example/app.php?ver="
				+ "1.0" + "&c=ios_account&m=auto_login"
				+ AppConfig.commonParams;

		// httpPostWithSession first fetches a session id if AppConfig.sessionId is empty, so later
		// session calls reuse the id obtained here.
		String login_result = AppHelper.httpPostWithSession(url, params,
				"UTF-8");
		if (!TextUtils.isEmpty(login_result)) {
			if (login_result.contains("error")) {
				ErrorState errorState = AppHelper.parseErrorState(login_result);
				String error = errorState.error;
				// Code 406 sets the logged-in flag and returns early, leaving uid and token as
				// they were and skipping the final log. Any other code clears the login flag and
				// uid but keeps the current user token.
				if (error.equals("406")) {
					AppConfig.setLoggedIn(true);
					return;
				} else {
					AppHelper.saveLoginState(false, "", AppConfig.userToken);
				}
			} else {
				// A reply without "error" is taken as success and parsed for uid and user_token.
				// An empty reply changes no state at all.
				Gson gson = new Gson();
				MyAccountLoginSuccessed login_status = gson.fromJson(
						login_result.trim(),
						new TypeToken<MyAccountLoginSuccessed>() {
						}.getType());
				AppHelper.saveLoginState(true,
						login_status.uid, login_status.user_token);
			}
		}
		log("login finish...........................login = " + AppConfig.isLoggedIn
				+ " uid = " + AppConfig.userId);
	}

	/**
	 * With save true, the cookie and the current time in milliseconds are stored in the "cookie"
	 * preferences file, which hasSavedAccount later reads; commit() writes synchronously.
	 * AppConfig receives the cookie either way, so save false updates only AppConfig.
	 */
	public static void saveCookie(Context context, String cookie, boolean save) {
		if (save) {
			SharedPreferences mSharedPreferences = context
					.getSharedPreferences("cookie",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString("cookie_content", cookie);
			editor.putLong("cookie_delay_time", new Date().getTime());
			editor.commit();
		}
		AppConfig.setCookie(cookie);
	}

	/**
	 * True when an auto-login cookie was saved (prefs "cookie", cookie_content).
	 */
	public static boolean hasSavedAccount(Context context) {
		return !TextUtils.isEmpty(context.getSharedPreferences("cookie",
				Context.MODE_PRIVATE).getString("cookie_content", ""));
	}

	/**
	 * GET with the PHPSESSID cookie, read as UTF-8. Returns "" on failure.
	 */
	public static String httpGet(String url_path) {
		String html = "";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url_path)
					.openConnection();
			conn.setConnectTimeout(8000);
			conn.setReadTimeout(10 * 1000);
			conn.setRequestProperty("User-agent", "tourapp");
			conn.setRequestProperty("Cookie", "PHPSESSID=" + AppConfig.sessionId);
			// Unlike fetchHtml, a failure here shows nothing to the user. An HTTP error status
			// makes getInputStream throw and so also yields "".
			InputStream inStream = conn.getInputStream();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = inStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);
			}
			html = new String(outStream.toByteArray(), "UTF-8");
		} catch (IOException e) {
			log("network error:" + e);
		}
		return html;
	}

	/**
	 * Returns null, not an empty list, when the reply is empty or carries an error. In the error
	 * case handleErrorCode dismisses loadingDialog and shows the matching toast. Blocks on
	 * postWithSession, so run it off the main thread.
	 */
	public static List<Recomment> getRecommendList(String url_path,
			final Activity activity, AlertDialog loadingDialog) {
		final String gson_string = postWithSession(url_path);
		log("gson_string = " + gson_string);
		Gson gson = new Gson();
		List<Recomment> recommends = null;
		if (!TextUtils.isEmpty(gson_string)) {
			if (gson_string.contains("error")) {
				ErrorState state = AppHelper.parseErrorState(gson_string);
				handleErrorCode(state.error, activity, loadingDialog);
			} else {
				recommends = gson.fromJson(gson_string.trim(),
						new TypeToken<List<Recomment>>() {
						}.getType());
			}
		}
		return recommends;
	}

	/**
	 * Moves hot cities to the front, each group keeping its input order; for example [北京, 苏州, 广州]
	 * becomes [苏州, 广州, 北京]. Membership is a substring test of CN against the comma-joined names.
	 * The input list is not modified, because removals go to the copy.
	 */
	public static List<CityInfo> sortCitiesByHotness(List<CityInfo> cityInfos) {
		List<CityInfo> others = new ArrayList<CityInfo>();
		others.addAll(cityInfos);
		List<CityInfo> sorted = new ArrayList<CityInfo>();
		// 热门城市排在前面
		String hotCities = "石家庄,秦皇岛,苏州,南京,无锡,合肥,黄山,长沙,张家界,广州,深圳,南宁,桂林,昆明,丽江";
		int size = others.size();
		for (int i = 0; i < size; i++) {
			// Reads the original list by index, so removing items from the copy cannot shift the
			// positions being read.
			if(hotCities.contains(cityInfos.get(i).CN)){
				sorted.add(cityInfos.get(i));
				others.remove(cityInfos.get(i));
			}
		}
		sorted.addAll(others);
		
		return sorted;
	}

	/**
	 * getNetworkInfo can return null for a network type the device lacks, hence the null checks.
	 * Returns true when Wi-Fi or mobile reports connected and its state is CONNECTED. Other
	 * network types are not considered.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobileInfo = cm
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		log("wifi state = " + (wifiInfo == null ? null : wifiInfo.getState()));
		if ((wifiInfo != null && wifiInfo.isConnected())
				|| (mobileInfo != null && mobileInfo.isConnected())) {
			if (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED
					|| mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	 /**
	  * Opens a GET with a 5 s connect timeout and no read timeout set. The caller owns the
	  * returned stream.
	  */
	 private static InputStream openImageStream(String path)
	 throws Exception {
	 log("getImageStreamByUrl = " + path);
	 URL url = new URL(path);
	 HttpURLConnection conn = (HttpURLConnection)
	 url.openConnection();
	 conn.setRequestMethod("GET");
	 conn.setConnectTimeout( 5 * 1000 );
	 InputStream inputStream = conn.getInputStream();
	 return inputStream;
	 }
	
	 /**
	  * Decodes straight from the network stream. BitmapFactory returns null when the data is not a
	  * decodable image, and connection errors propagate as exceptions. fetchBitmapFromUrl below
	  * does the same.
	  */
	 public static Bitmap fetchBitmap(String path) throws Exception {
	 InputStream inputStream = openImageStream(path);
	 Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
	 return bitmap;
	 }
	
	 public static Bitmap fetchBitmapFromUrl(String bitmapUrl) throws Exception {
	 InputStream inputStream = openImageStream(bitmapUrl);
	 Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
	 return bitmap;
	 }
	 
	/**
	 * Formats milliseconds since the epoch in the device's default time zone with a 24-hour clock.
	 * A new SimpleDateFormat per call means no formatter instance is shared between threads.
	 */
	public static String formatDateTime(long time) {
		log("current = " + new Date().getTime());
		log("time = " + time);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(time);
		return format.format(date);
	}

	/**
	 * Sends paramsMap as a form body: keys are raw, values are URL-encoded as UTF-8, pairs are
	 * joined by "&" and the trailing "&" is removed. For example {city: "x y"} becomes "city=x+y".
	 * The reply is decoded with the decode charset and read line by line, each line followed by
	 * the line separator, so a non-empty result always ends with one. Returns "" on IOException.
	 */
	public static String httpPost(String path, Map<String, String> paramsMap,
			String decode) {
		String strReturn = "";
		HttpURLConnection httpConn = null;
		try {
			StringBuffer params = new StringBuffer();
			for (Map.Entry<String, String> element : paramsMap.entrySet()) {
				params.append(element.getKey());
				params.append("=");
				params.append(URLEncoder.encode(element.getValue(),
						"UTF-8"));
				params.append("&");
			}
			if (params.length() > 0) {
				params = params.deleteCharAt(params.length() - 1);
			}
			URL url = new URL(path);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestProperty("User-agent", "tourapp");
			httpConn.setRequestMethod("POST");
			// These are JVM-wide system properties, set again on every call; no timeout is set on
			// this connection itself.
			System.setProperty("sun.net.client.defaultConnectTimeout", String
					.valueOf(5000));
			System.setProperty("sun.net.client.defaultReadTimeout", String
					.valueOf(10000));
			httpConn.setDoOutput(true);
			byte[] bytes = params.toString().getBytes();
			httpConn.getOutputStream().write(bytes, 0, bytes.length);
			httpConn.getOutputStream().flush();
			httpConn.getOutputStream().close();
			InputStream in = httpConn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in, decode));
			String temp = reader.readLine();
			StringBuffer strBuffer = new StringBuffer();
			String newLine = System.getProperty("line.separator");
			while (temp != null) {
				strBuffer.append(temp).append(newLine);
				temp = reader.readLine();
			}
			strReturn = strBuffer.toString();
			reader.close();
			in.close();
		} catch (IOException e) {
			log("network error:" + e);
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return strReturn;
	}

	/**
	 * Sends the same request as httpPost plus the PHPSESSID cookie. When AppConfig.sessionId is
	 * empty, it first makes a bare POST to the same path with Apache HttpClient and stores the
	 * first returned cookie's value as the session id. If that request sets no cookie, the id
	 * stays empty and the cookie header goes out with an empty value.
	 */
	public static String httpPostWithSession(String path,
			Map<String, String> paramsMap, String decode) {
		String strReturn = "";
		HttpURLConnection httpConn = null;
		try {
			if (AppConfig.sessionId.equals("")) {
				DefaultHttpClient httpClients = new DefaultHttpClient();
				HttpPost httpPost = new HttpPost(path);
				httpClients.execute(httpPost);
				CookieStore cookieStore = httpClients.getCookieStore();
				if (cookieStore.getCookies().size() > 0) {
					AppConfig.setSessionId(cookieStore.getCookies().get(0)
							.getValue());
				}
			}

			StringBuffer params = new StringBuffer();
			for (Map.Entry<String, String> element : paramsMap.entrySet()) {
				params.append(element.getKey());
				params.append("=");
				params.append(URLEncoder.encode(element.getValue(),
						"UTF-8"));
				params.append("&");
			}
			if (params.length() > 0) {
				params = params.deleteCharAt(params.length() - 1);
			}

			URL url = new URL(path);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestProperty("User-agent", "tourapp");
			Log.d("Login_URL1--->", "reqUrl1 = " + httpConn);

			log("reqUrl = " + path);
			android.util.Log.d("Login_URL--->", "reqUrl = " + path);
			log("SESSION_ID = " + AppConfig.sessionId);
			httpConn.setRequestProperty("Cookie", "PHPSESSID="
					+ AppConfig.sessionId);

			httpConn.setRequestMethod("POST");
			System.setProperty("sun.net.client.defaultConnectTimeout", String
					.valueOf(5000));
			System.setProperty("sun.net.client.defaultReadTimeout", String
					.valueOf(10000));

			httpConn.setDoOutput(true);
			byte[] bytes = params.toString().getBytes();
			httpConn.getOutputStream().write(bytes, 0, bytes.length);
			httpConn.getOutputStream().flush();
			httpConn.getOutputStream().close();
			InputStream in = httpConn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					in, decode));
			String temp = reader.readLine();
			StringBuffer strBuffer = new StringBuffer();
			String newLine = System.getProperty("line.separator");
			while (temp != null) {
				strBuffer.append(temp).append(newLine);
				temp = reader.readLine();
			}
			strReturn = strBuffer.toString();
			reader.close();
			in.close();
		} catch (IOException e) {
			log("network error:" + e);
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return strReturn;
	}
	

	/**
	 * Replaces each character in U+4E00..U+9FA5 with its first pinyin reading, in lowercase,
	 * without tone and with v for ü; every other character is kept. For example "北京A" gives
	 * "beijingA" and "绿" gives "lv". If the format combination is rejected, the text built so far
	 * is returned.
	 */
	public static String toPinyin(String str) {
		char[] chars = str.toCharArray();
		String[] pingyin = new String[chars.length];
		String result = "";
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		// UPPERCASE：大写  (ZHONG)
		// LOWERCASE：小写  (zhong)
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		// WITHOUT_TONE：无音标  (zhong)
		// WITH_TONE_NUMBER：1-4数字表示英标  (zhong4)
		// WITH_TONE_MARK：直接用音标符（必须WITH_U_UNICODE或WITH_V）
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V：用v表示ü
		// WITH_U_AND_COLON：用"u:"表示ü
		// WITH_U_UNICODE：直接用ü
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		try {
			for (int i = 0; i < chars.length; i++) {
				if (Character.toString(chars[i]).matches("[\\u4E00-\\u9FA5]+")) {
					pingyin = PinyinHelper.toHanyuPinyinStringArray(chars[i], format);
					result += pingyin[0];
				} else
					result += Character.toString(chars[i]);
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 根据中文名字获取拼音首字母，如"北京"返回"bj"
	 * @param pName 中文名字
	 * @return 拼音首字母
	 */
	public static String toPinyinInitials(String pName){
		// Uses pinyin4j's default format and takes the first character of the first reading.
		// Characters with no reading, such as "A" or "2", are copied as they are, so "北京2" gives
		// "bj2".
		String pinyin = "";
		for (int j = 0; j < pName.length(); j++) {
			char word = pName.charAt(j);
			String[] temp = PinyinHelper.toHanyuPinyinStringArray(word);
			if (temp != null) {
				pinyin += temp[0].charAt(0);
			} else {
				pinyin += word;
			}
		}
		return pinyin;
	}

	/**
	 * Empty body: every log(...) call in this class discards its text, and only the direct Log.d
	 * calls reach logcat.
	 */
	public static void log(String str) {
	}

	/**
	 *
	 * @param s
	 *            String 需要转换成16进制的字符串
	 * @return String 已转成16进制的字符串
	 */
	public static String toHex(String s) {
		// Takes the string's bytes in the platform default charset and appends each byte in hex,
		// so "AB" gives "4142".
		StringBuffer str = new StringBuffer();
		byte[] bytes = s.getBytes();
		for (int i = 0; i < bytes.length; i++)
			str.append(Integer.toHexString(0xFF & bytes[i]));
		return str.toString();
	}

	/**
	 * Returns false for directories as well as for missing paths.
	 */
	public static boolean fileExists(String fileName) {
		File file = new File(fileName);
		return file.exists() && file.isFile();
	}

	public static TravelLinelist parseTravelLineList(
			String travelLineListJson) {
		Gson gson = new Gson();
		// Trims the text and parses one TravelLinelist object with Gson. A null argument throws,
		// and Gson reports malformed JSON by throwing.
		TravelLinelist travelLineList = gson.fromJson(
				travelLineListJson.trim(),
				new TypeToken<TravelLinelist>() {
				}.getType());
		log("getIndexList travelLineList = " + travelLineList);
		return travelLineList;
	}

	public static ErrorState parseErrorState(String gson_string) {
		Gson gson = new Gson();
		// Parses the reply as an object with an error field. The log line dereferences the result,
		// so an empty or blank string, for which Gson gives null, throws NullPointerException.
		ErrorState errorState = gson.fromJson(gson_string.trim(),
				new TypeToken<ErrorState>() {
				}.getType());
		log("ErrorState =  " + errorState.error);
		return errorState;
	}

	/**
	 * True when the reply holds an error code. A list reply may carry an empty "error" field, and
	 * that is no error.
	 */
	public static boolean hasErrorCode(String json) {
		return json.contains("error") && !TextUtils.isEmpty(parseErrorState(json).error);
	}

	/**
	 * Dismisses the dialog on the calling thread, then parses error_code as an integer; a
	 * non-numeric code throws NumberFormatException before anything is shown. All four lookups
	 * then run on the UI thread. They cover separate ranges (300s, 400s, 500s, 200s), so a code
	 * shows at most one toast: 404 shows pwd_error, and 600 shows nothing.
	 */
	public static void handleErrorCode(final String error_code,
			final Activity activity, AlertDialog loadingDialog) {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		final int code = Integer.parseInt(error_code.trim());
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppHelper.showOrderError(code, activity);
				AppHelper.showLoginError(code, activity);

				AppHelper.showOrderFavError(code, activity);
				AppHelper.showLineError(code, activity);
			}
		});

	}

	/**
	 * Handles codes 202 to 209, where 202, 206 and 208 share unknown_error. Any other value is
	 * ignored.
	 */
	private static void showLineError(final int code, final Context activity) {
		switch (code) {
		case 202:
			Toast.makeText(
					activity,
					R.string.unknown_error,
					Toast.LENGTH_SHORT).show();
			break;
		case 203:
			Toast.makeText(activity, R.string.time_out,
					Toast.LENGTH_SHORT).show();
			break;
		case 204:
			Toast.makeText(
					activity,
					R.string.line_no_exits,
					Toast.LENGTH_SHORT).show();
			break;
		case 205:
			Toast.makeText(
					activity,
					R.string.service_no_exits,
					Toast.LENGTH_SHORT).show();
			break;
		case 206:
			Toast.makeText(
					activity,
					R.string.unknown_error,
					Toast.LENGTH_SHORT).show();
			break;
		case 207:
			Toast.makeText(
					activity,
					R.string.line_time_out,
					Toast.LENGTH_SHORT).show();
			break;
		case 208:
			Toast.makeText(
					activity,
					R.string.unknown_error,
					Toast.LENGTH_SHORT).show();
			break;
		case 209:
			Toast.makeText(activity, R.string.all_line_no,
					Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}

	/**
	 * Handles codes 501 to 504, where 502 and 504 share unknown_error.
	 */
	private static void showOrderFavError(final int code, final Context activity) {
		switch (code) {
		case 501:
			Toast.makeText(
					activity,
					R.string.order_fav_no_exits,
					Toast.LENGTH_SHORT).show();
			break;
		case 502:
			Toast.makeText(
					activity,
					R.string.unknown_error,
					Toast.LENGTH_SHORT).show();
			break;
		case 503:
			Toast.makeText(
					activity,
					R.string.order_fav_get_error,
					Toast.LENGTH_SHORT).show();
			break;
		case 504:
			Toast.makeText(
					activity,
					R.string.unknown_error,
					Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}

	/**
	 * Handles codes 401 to 405. Any other value, 406 included, shows nothing.
	 */
	private static void showLoginError(final int code, final Context activity) {
		switch (code) {
		case 401:
			Toast.makeText(
					activity,
					R.string.auto_login_faild,
					Toast.LENGTH_SHORT).show();
			break;
		case 402:
			Toast.makeText(
					activity,
					R.string.name_or_pwd_empty,
					Toast.LENGTH_SHORT).show();
			break;
		case 403:
			Toast.makeText(
					activity,
					R.string.name_no_exits,
					Toast.LENGTH_SHORT).show();
			break;
		case 404:
			Toast.makeText(activity, R.string.pwd_error, Toast.LENGTH_SHORT).show();
			break;
		case 405:
			Toast.makeText(
					activity,
					R.string.login_faild_unkwon_error,
					Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Handles codes 301 to 306, with 306 mapped to unknown_error.
	 */
	private static void showOrderError(final int code, final Context activity) {
		switch (code) {
		case 301:
			Toast.makeText(
					activity,
					R.string.order_no_full,
					Toast.LENGTH_SHORT).show();
			break;
		case 302:
			Toast.makeText(
					activity,
					R.string.phone_error,
					Toast.LENGTH_SHORT).show();
			break;
		case 303:
			Toast.makeText(
					activity,
					R.string.email_error,
					Toast.LENGTH_SHORT).show();
			break;
		case 304:
			Toast.makeText(
					activity,
					R.string.commit_repeat,
					Toast.LENGTH_SHORT).show();
			break;
		case 305:
			Toast.makeText(
					activity,
					R.string.date_error,
					Toast.LENGTH_SHORT).show();
			break;
		case 306:
			Toast.makeText(
					activity,
					R.string.unknown_error,
					Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}

	/**
	 * Types 1 to 5 choose the icon. Any other type leaves the image view's current drawable
	 * untouched.
	 */
	public static void setFavIcon(ImageView favIcon, int type) {
		switch (type) {
		case 1:
			favIcon.setImageResource(R.drawable.fav_icon_gentuan);
			break;
		case 2:
			favIcon.setImageResource(R.drawable.fav_icon_chunwan);
			break;
		case 3:
			favIcon.setImageResource(R.drawable.fav_icon_duli);
			break;
		case 4:
			favIcon.setImageResource(R.drawable.fav_icon_ziyou);
			break;
		case 5:
			favIcon.setImageResource(R.drawable.fav_icon_zijia);
			break;
		}
	}

	/**
	 * Uses the same type numbering as setFavIcon, with label drawables. Unknown types change
	 * nothing.
	 */
	public static void setLabelIcon(ImageView label, int type) {
		switch (type) {
		case 1:
			label.setImageResource(R.drawable.label_gentuan);
			break;
		case 2:
			label.setImageResource(R.drawable.label_chunwan);
			break;
		case 3:
			label.setImageResource(R.drawable.label_duli);
			break;
		case 4:
			label.setImageResource(R.drawable.label_ziyou);
			break;
		case 5:
			label.setImageResource(R.drawable.label_zijia);
			break;
		}
	}

	public static TravelLineTop parseTravelLineTop(String string) {
		Gson gson = new Gson();
		// Trims the text and parses one TravelLineTop object with Gson.
		return gson.fromJson(string.trim(),
				new TypeToken<TravelLineTop>() {
				}.getType());
	}

	/**
	 * Decodes the resource and returns a rotated, filtered copy. For 90 or 270 degrees, width and
	 * height swap, so a 40x20 image becomes 20x40. If the resource does not decode, getWidth
	 * throws on the null bitmap.
	 */
	public static Bitmap rotateBitmap(Context context, int resId, int degree) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, w,
				h, matrix, true);
		return resizeBitmap;
	}

	/**
	 * Returns "" when MD5 is unavailable. Each char is narrowed to its low byte before hashing, so
	 * 'a' (0x61) becomes byte 0x61. Each digest byte is written as two lowercase hex digits, with
	 * a zero before values below 16 (0x0a gives "0a"), so the result is always 32 characters.
	 */
	public static String md5(String str) {
		MessageDigest algorithm = null;
		try {
			algorithm = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		char[] charArray = str.toCharArray();
		byte[] byteArray = new byte[charArray.length];
		for (int j = 0; j < charArray.length; j++) {
			byteArray[j] = (byte) charArray[j];
		}
		byte[] md5Bytes = algorithm.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();
		for (int k = 0; k < md5Bytes.length; k++) {
			int val = md5Bytes[k] & 0xff;
			if (val < 16) {
				hexValue.append("0");
			}
			hexValue.append(Integer.toHexString(val));
		}
		return hexValue.toString();
	}

	/**
	 * The caller owns the returned dialog and must dismiss it, for example by passing it to
	 * handleErrorCode or getRecommendList. The content view is set after show(), so it replaces
	 * what the dialog put in its window while showing. Touching outside the dialog does not cancel
	 * it.
	 */
	public static AlertDialog showLoadingDialog(Context context) {
		AlertDialog loadingDialog = new LoadingDialog(context, R.style.dialog);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
		loadingDialog.getWindow().setContentView(R.layout.loading_dialog);
		return loadingDialog;
	}

	 /**
     * 查询数据库判断快捷方式是否存在
     */
	public static boolean isShortcutExists(Context context) {
		// Looks in the launcher's favorites provider for a row whose title equals the trimmed app
		// name. Returns false when the provider is absent (null cursor) or has no matching row.
		final String AUTHORITY = "com.android.launcher.settings";

		final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
				+ "/favorites?notify=true");
		Cursor cursor = context
				.getContentResolver()
				.query(CONTENT_URI,
						new String[] { "title", "iconResource" }, "title=?",
						new String[] { context.getResources()
								.getString(R.string.app_name).trim()}, null);

		if (cursor != null && cursor.getCount() > 0) {
			return true;
		}
		return false;
	}

	public static void createShortcut(Activity activity) {
		// Returns early when isShortcutExists finds a shortcut. Otherwise it broadcasts an install
		// request named after the app, pointing at the package's MainActivity with the icon_logo
		// icon. The "duplicate" extra set to false asks the launcher not to add a second copy.
		if (isShortcutExists(activity)) {
			return;
		}
		Intent shortcut = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		log("shortcut = " + shortcut);
		// 快捷方式的名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, activity.getResources().getString(R.string.app_name));
		shortcut.putExtra("duplicate", false); // 不允许重复创建
		ComponentName comp = new ComponentName(activity.getPackageName(),
				activity.getPackageName() + "." + "MainActivity");
		shortcut.putExtra(
				Intent.EXTRA_SHORTCUT_INTENT,
				new Intent(Intent.ACTION_MAIN).setComponent(comp));
		// 快捷方式的图标
		Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(
				activity, R.drawable.icon_logo);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
		activity.sendBroadcast(shortcut);
	}

	public static void showTimeOutToast(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, R.string.time_out, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void saveLoginState(boolean loggedIn, String uid, String userToken) {
		// Writes all three AppConfig values together; autoLogin calls it on both success and
		// failure.
		AppConfig.setLoggedIn(loggedIn);
		AppConfig.setUid(uid);
		AppConfig.setUserToken(userToken);
	}

	public static void showErrorState(RelativeLayout layout, ImageView image,
			TextView hintText, int resId) {
		// Shows hintText with resId and hides the image. Unlike showContentState, it does not
		// change the layout's visibility; it only makes the layout non-clickable.
		layout.setClickable(false);
		hintText.setVisibility(View.VISIBLE);
		hintText.setText(resId);
		image.setVisibility(View.GONE);
		
	}

	public static void showContentState(RelativeLayout layout,
			ImageView image, TextView hintText) {
		layout.setVisibility(View.VISIBLE);
		layout.setClickable(true);
		hintText.setVisibility(View.GONE);
		image.setVisibility(View.VISIBLE);
	}
	
	public static void loadRowImage(AQuery imageLoader,
			View row, ViewGroup parent, String url, int position, int imageViewId, int targetWidth) {
		// recycle rebinds the passed AQuery to this row's views. When shouldDelay defers the load
		// for this position, the image view gets a transparent placeholder. Otherwise the url
		// loads with memory and file caching, downsampled to targetWidth, and fades in when
		// fetched from the network.
		imageLoader = imageLoader.recycle(row);
		if (!imageLoader.shouldDelay(position, row, parent,
				url)) {
			imageLoader
					.id(imageViewId).image(url, true, true, targetWidth, 0, null,
							AQuery.FADE_IN_NETWORK);
		} else {
			imageLoader
					.id(imageViewId)
					.image(R.color.transparent);
		}
	}
	

	public static void loadImage(Activity activity, String url, int imageViewId, int targetWidth) {
		// Uses the same load settings as loadRowImage, for a view in the activity, without the
		// deferral check.
		AQuery imageLoader = new AQuery(activity);
		imageLoader = imageLoader.id(imageViewId);
		imageLoader.image(url, true, true, targetWidth, 0, null,
				AQuery.FADE_IN_NETWORK);
	}


	public static void setTitleWithPayIcon(Context context, TextView title, String string, int payment) {
		// For payment 1 or 2, the digit and a space are put before the text, and the digit's
		// single character is covered by the online-pay icon. So "Tour" with payment 2 shows as
		// icon, space, "Tour". Other payment values show the text unchanged. Bounds come from the
		// drawable's intrinsic size, because ImageSpan draws the drawable at its bounds.
		log("title = " + string + " payment = " +  payment);
		SpannableString spannableString = new SpannableString(string);
		if (payment == 1 || payment == 2) {
			string = payment + " " + string;
			spannableString = new SpannableString(string);
			Drawable drawable = context.getResources().getDrawable(R.drawable.icon_title_pay_online);
			if (drawable != null) {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
				spannableString.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		title.setText(spannableString);
	}

	public static void showCertIcons(Context context,
			LinearLayout travelLineCerts, int cert) {
		// cert is a bit set: 1, 2, 4, 8 and 0x200 each add one icon, in that order. So 0x209 (1 +
		// 8 + 0x200) adds the busilisence, wangpu and shandong icons. Views are appended to
		// whatever the layout already holds, and all share one LayoutParams with a 10 px left
		// margin.
		int width = LinearLayout.LayoutParams.WRAP_CONTENT;
		
		int height = LinearLayout.LayoutParams.WRAP_CONTENT;
		log("cert = " + cert);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				width, height);
		layoutParams.leftMargin = 10;
		if (((cert & 1) > 0)) {
			ImageView busiLience = new ImageView(context);
			busiLience.setImageResource(R.drawable.cert_busilisence);
			travelLineCerts.addView(busiLience, layoutParams);
		}
		if (((cert & 2) > 0)) {
			ImageView lisence = new ImageView(context);
			lisence.setImageResource(R.drawable.cert_lisence);
			travelLineCerts.addView(lisence, layoutParams);
		}
		if (((cert & 4) > 0)) {
			ImageView cncn = new ImageView(context);
			cncn.setImageResource(R.drawable.cert_cncn);
			travelLineCerts.addView(cncn, layoutParams);
		}
		if (((cert & 8) > 0)) {
			ImageView wangpu = new ImageView(context);
			wangpu.setImageResource(R.drawable.cert_wangpu);
			travelLineCerts.addView(wangpu, layoutParams);
		}
		if (((cert & 0x200) > 0)) {
			ImageView shangdong = new ImageView(context);
			shangdong.setImageResource(R.drawable.cert_shandong);
			travelLineCerts.addView(shangdong, layoutParams);
		}
	}

	/**
	 * 根据错误码显示相应的错误信息
	 * 
	 * @param activity
	 * @param result
	 */
	public static void showPayError(Activity activity, String result) {
		// Known codes are swapped for their message strings, with pairs such as 4000/4006 and
		// 4004/4005 sharing one. Any other code is shown as the raw string. The dialog is shown
		// through BaseHelper.showDialog.
		if (result.equals("4000") || result.equals("4006")) {
			result = activity.getResources().getString(R.string.pay_error_unkonw);
		} else if (result.equals("4001")) {
			result = activity.getResources().getString(R.string.pay_error_format);
		} else if (result.equals("4003")) {
			result = activity.getResources().getString(R.string.pay_error_freeze);
		} else if (result.equals("4004") || result.equals("4005")) {
			result = activity.getResources().getString(R.string.pay_error_binding);
		} else if (result.equals("6000")) {
			result = activity.getResources().getString(R.string.pay_error_update);
		} else if (result.equals("6001")) {
			result = activity.getResources().getString(R.string.pay_error_interrupt);
		} else if (result.equals("6002")) {
			result = activity.getResources().getString(R.string.pay_error_network);
		}
		BaseHelper.showDialog(activity, "提示",
				result, R.drawable.infoicon);
	}

	public static String formatDate(long time) {
		log("current = " + new Date().getTime());
		log("time = " + time);
		// Date-only variant of formatDateTime, using the same default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date date = new Date(time);
		return format.format(date);
	}

	public static void showToastOnUi(final Activity activity, final String toastString) {
		// Runs on the UI thread via runOnUiThread, so worker threads may call it; the toast is
		// centered on screen.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(activity, toastString, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
		
	}
	
	public static void showToastRes(final Activity activity, final int toastResId) {
		// Resolves the string on the calling thread, then delegates to showToastOnUi.
		showToastOnUi(activity, activity.getResources().getString(toastResId));
	}

	public static String uploadJson(String json) {
		log("upload json = " + json);
		String result = "";
		// Every exception from HttpUploader.upload is caught, so a failure returns "".
		try {
			result = HttpUploader.upload(json);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String mapToJson(Map<?, ?> param_map) {
		// Wraps the map in an org.json JSONObject, whose own rules convert the values.
		return new JSONObject(param_map).toString();
	}

	public static Object fromJsonByType(String json, Type typeOfT) {
		// Delegates to the JsonHelper singleton; callers cast the result to the type they passed.
		return JsonHelper.getInstance().fromJson(json, typeOfT);
	}

}
