/*
 * Checks how ProgressJsonRequester reports each outcome of a request, through the five
 * JsonCallback methods and through the crouton text it adds to the activity window. send() starts
 * either a signed request or a plain URL request, and then polls until the callback has stored a
 * tagged string in outcome. shown() and toast() read the crouton by searching the decor view for
 * the first non-empty text. JUnit builds a new test instance for each test, so outcome starts null
 * every time.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.JsonRequester;
import com.pelrirex.traveller.util.MyApplication;
import com.pelrirex.traveller.util.ProgressJsonRequester;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;

import standin.StandInServer;
import standin.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** JsonRequester's outcomes and ProgressJsonRequester's signing, against the stand-in server's gw call. */
@RunWith(RobolectricTestRunner.class)
public class JsonRequesterTest {
	/**
	 * Signed gateway call. The sign parameter is left empty here, and the requester fills in the
	 * signature.
	 */
	private static final String GW = "http://gw.travelgateway.example/assist_api.php?m=account::get_sync_signin_condition_token&d=android&ver=3.0&v=1.0&sign=";
	private Activity activity;
	private String outcome;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Each callback method stores a tag and, where there is one, its argument, so one string
	 * comparison tells which path ran.
	 */
	private final JsonRequester.JsonCallback callback = new JsonRequester.JsonCallback() {
		public void onSuccess(String response) { outcome = "success " + response; }
		public void onMessage(String message) { outcome = "message " + message; }
		public void onParseError(Exception e) { outcome = "parse"; }
		public void onServiceError() { outcome = "service"; }
		public void onNoNetwork() { outcome = "nonetwork"; }
	};

	/**
	 * signed=true goes through requestJson with empty parameters, which signs the call.
	 * signed=false goes through requestJsonUrl, which fetches the URL as given. Either way, this
	 * method waits until one of the callbacks has run.
	 */
	private String send(String url, boolean signed) throws Exception {
		ProgressJsonRequester requester = new ProgressJsonRequester(activity);
		if (signed) {
			requester.requestJson(url, new HashMap<String, String>(), callback);
		} else {
			requester.requestJsonUrl(url, callback);
		}
		TestSupport.waitUntil(() -> outcome != null);
		return outcome;
	}

	/** The crouton text the screen shows, or null. */
	private static String shown(View v) {
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			return ((TextView) v).getText().toString();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String s = shown(((ViewGroup) v).getChildAt(i));
			if (s != null) {
				return s;
			}
		}
		return null;
	}

	/**
	 * The crouton can appear after the callback has already run, so this waits until some text is
	 * shown before reading it.
	 */
	private String toast() throws Exception {
		TestSupport.waitUntil(() -> shown(activity.getWindow().getDecorView()) != null);
		return shown(activity.getWindow().getDecorView());
	}

	@Test
	public void signedRequestFetchesServerTimeFirstAndServerAcceptsToken() throws Exception {
		Store.Account account = StandInServer.addAccount("13800000001", "secret");
		AppConfig.setUid("" + account.uid);
		AppConfig.setUserToken(account.user_token);
		// Starts from an offset of -158 that is known to be wrong. The request must fetch the
		// server time first, and the assertion below expects the offset to have been reset to
		// within 2 of zero.
		MyApplication.setTimeInterval("-158");
		String result = send(GW, true);
		assertTrue(result, result.startsWith("success "));
		// The 8 skipped characters are "success " (7 letters and a space), leaving the JSON body,
		// whose data must carry a non-empty sync token.
		String token = new JSONObject(result.substring(8)).getJSONObject("data").getString("syncSignInConditionToken");
		assertFalse(token.isEmpty());
		assertTrue(Math.abs(Long.parseLong(MyApplication.getTimeInterval())) <= 2);
	}

	@Test
	public void codeErrorCallsBackTheCodeAndShowsItsMsg() throws Exception {
		Store.Account account = StandInServer.addAccount("13800000001", "secret");
		AppConfig.setUid("" + account.uid);
		// A wrong user token makes the server answer with code -1. That reaches onMessage as "-1",
		// and the server's msg text is shown as a crouton.
		AppConfig.setUserToken("not-the-token");
		MyApplication.setTimeInterval("0");
		assertEquals("message -1", send(GW, true));
		assertEquals("登录校验失败", toast());
	}

	@Test
	public void httpErrorIsServiceErrorWithItsStatus() throws Exception {
		assertEquals("service", send("http://app.tourapp.example/no/such/file", false));
		// An HTTP error goes to onServiceError, and the crouton puts the status in parentheses
		// before the service-error text, for example "(404)" followed by that text.
		assertEquals("(404)" + activity.getString(R.string.error_service), toast());
	}

	@Test
	public void bodyThatIsNotJsonIsNotSuccess() throws Exception {
		// A reply with status 200 whose body is not JSON is still treated as a service error,
		// never as success.
		assertEquals("service", send("http://app.tourapp.example/data/version.txt", false));
		assertTrue(toast().endsWith(activity.getString(R.string.error_service)));
	}

	@Test
	public void noNetworkAsksNothing() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks both Wi-Fi and mobile as disconnected, so the requester reports no network before
		// sending anything.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		assertEquals("nonetwork", send(GW, true));
		assertEquals(activity.getString(R.string.error_nonetwork), toast());
	}
}
