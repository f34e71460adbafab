/*
 * Checks WebviewActivity, the pay screen, under Robolectric. The order's success page and its
 * detail screen each start it. It loads a site sign-in address whose sign parameter, decrypted by
 * HttpUploader.decrypt, is JSON whose redirectToUrl is the order's pay address, and fetching that
 * address must end on the pay page. Without a sign-in token the screen loads the pay address
 * directly. The last test covers ResultChecker.
 */
package com.pelrirex.traveller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelrirex.traveller.alipay.ResultChecker;
import com.pelrirex.traveller.util.HttpUploader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import standin.StandInServer;
import standin.Store;

/** Paying online: the pay screen signs in on the site and loads the pay page of the order; payment stays outside. */
@RunWith(RobolectricTestRunner.class)
public class WebviewActivityTest {
	/**
	 * Prefix of the return address; tests append the order id.
	 */
	static final String RETURN = "http://www.travelsite.example/pay/app_sync_return.php?orderid=";

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
		StandInServer.addAccount(OrderActivityTest.MOBILE, OrderActivityTest.PASSWORD);
	}

	/**
	 * The unsigned pay address: app_request with the order's pay path, URL-encoded, as goto. It is
	 * expected both as the direct load and as the redirect inside the sign.
	 */
	static String payAddress(String orderId) throws Exception {
		return "http://m.travelsite.example/applogin/app_request?goto="
				+ URLEncoder.encode("/account/wd_finance_dopay?d=android&orderid=" + orderId, "UTF-8");
	}

	/** Opens the pay screen with the intent a caller built; returns it once it has loaded an address. */
	static WebviewActivity open(Intent intent) throws Exception {
		WebviewActivity pay = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
		WebView web = pay.findViewById(R.id.wvEventDetial);
		// Polls, since the screen may load its address only after a background sign-in request.
		TestSupport.waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
		return pay;
	}

	static String loaded(WebviewActivity pay) {
		// Robolectric's WebView only records loaded addresses and fetches nothing, so the page
		// itself is checked through fetch.
		return shadowOf((WebView) pay.findViewById(R.id.wvEventDetial)).getLastLoadedUrl();
	}

	/** The page the server ends on for an address, following its redirects as the WebView would. */
	static String fetch(String address) throws Exception {
		// URL.openStream follows HTTP redirects by default, which is how this reaches the final
		// page.
		try (InputStream in = new URL(address).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The site sign-in address: signed for the user, and leading on to the pay page of the order. */
	static void assertSignsInToPayPage(String address, String orderId) throws Exception {
		// The address is the failure message, so a wrong one shows in the report.
		assertTrue(address, address.startsWith("http://m.travelsite.example/applogin/async_login?d=android"));
		JsonObject sign = JsonParser.parseString(HttpUploader.decrypt(Uri.parse(address).getQueryParameter("sign")))
				.getAsJsonObject();
		assertEquals(payAddress(orderId), sign.get("redirectToUrl").getAsString());
		String page = fetch(address);
		assertTrue(page, page.contains("<title>订单支付</title>") && page.contains("434"));
	}

	@Test
	public void payFromSuccessPageAndFromDetailLoadsThePayPageOfThatOrder() throws Exception {
		OrderActivity order = OrderActivityTest.bookLine1001();
		// Takes the first order id on the server, relying on the booking just made being its only
		// order.
		String id = StandInServer.orders().keySet().iterator().next();
		order.findViewById(R.id.llPayConfirm).performClick();
		WebviewActivity pay = open(shadowOf(order).getNextStartedActivity());
		assertSignsInToPayPage(loaded(pay), id);
		// Reaching the return address closes the screen; other links load in it.
		WebView web = pay.findViewById(R.id.wvEventDetial);
		// false lets the WebView load other links itself; true means the screen handled the
		// address, here by finishing.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.travelsite.example/help"));
		assertFalse(pay.isFinishing());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, RETURN + id));
		assertTrue(pay.isFinishing());

		// The detail screen is started for the same id with the order screen as context, and
		// polled until it shows that id.
		MyAccountOrderDetialActivity detail = Robolectric.buildActivity(MyAccountOrderDetialActivity.class,
				MyAccountOrderDetialActivity.createIntent(order, id)).setup().get();
		TestSupport.waitUntil(() -> TestSupport.text(detail, R.id.tvOrderId).equals(id));
		detail.findViewById(R.id.llPayConfirm).performClick();
		assertSignsInToPayPage(loaded(open(shadowOf(detail).getNextStartedActivity())), id);
		// Nothing here pays: the order stays unpaid.
		assertEquals(0, StandInServer.orders().get(id).pay_status);
		assertEquals(Store.UNTREATED, StandInServer.orders().get(id).status);
	}

	@Test
	public void afterANewStartEitherAutoLogInSignsInThePayScreen() throws Exception {
		MyAccountActivityTest.logIn(MyAccountActivityTest.openAccount(), OrderActivityTest.MOBILE,
				OrderActivityTest.PASSWORD, true);
		// Clears the starts made while logging in, so the starts read later are only the new ones.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// New start: the line's page logs in by itself (so does the booking), and the success page pays.
		MyAccountActivityTest.restartApp();
		OrderActivity order = OrderActivityTest.bookLine1001();
		String id = StandInServer.orders().keySet().iterator().next();
		order.findViewById(R.id.llPayConfirm).performClick();
		assertSignsInToPayPage(loaded(open(shadowOf(order).getNextStartedActivity())), id);

		// New start: My account logs in by itself, and the order's detail pays.
		MyAccountActivityTest.restartApp();
		MyAccountActivity account = MyAccountActivityTest.openAccount();
		// The account screen finishing is taken as its automatic log-in having ended.
		TestSupport.waitUntil(account::isFinishing);
		MyAccountOrderDetialActivity detail = Robolectric.buildActivity(MyAccountOrderDetialActivity.class,
				MyAccountOrderDetialActivity.createIntent(account, id)).setup().get();
		TestSupport.waitUntil(() -> TestSupport.text(detail, R.id.tvOrderId).equals(id));
		detail.findViewById(R.id.llPayConfirm).performClick();
		assertSignsInToPayPage(loaded(open(shadowOf(detail).getNextStartedActivity())), id);
	}

	@Test
	public void noSignInTokenLoadsThePayPageUnsigned() throws Exception {
		OrderActivity order = OrderActivityTest.bookLine1001();
		String id = StandInServer.orders().keySet().iterator().next();
		// Stopped after the booking, so the screen's request for a sign-in token fails. It then
		// loads the pay address unsigned and shows error_auto_login as a toast.
		StandInServer.stop();
		order.findViewById(R.id.llPayConfirm).performClick();
		WebviewActivity pay = open(shadowOf(order).getNextStartedActivity());
		assertEquals(payAddress(id), loaded(pay));
		assertEquals(pay.getString(R.string.error_auto_login), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void notSignedInLoadsThePayPageAddressOnce() throws Exception {
		// Nothing here logs in, so the screen goes straight to the unsigned pay address.
		WebviewActivity pay = open(WebviewActivity.createIntent(RuntimeEnvironment.getApplication(), "201801010001", 1));
		assertEquals(payAddress("201801010001"), loaded(pay));
	}

	@Test
	public void paymentResultCheckRefusesEveryResult() {
		// A result with partner, success and sign fields, one with only success, and an empty
		// string all give RESULT_CHECK_SIGN_FAILED.
		String[] results = { "resultStatus={9000};memo={};result={partner=\"2088\"&success=\"true\"&sign_type=\"RSA\"&sign=\"YWJj\"}",
				"resultStatus={9000};memo={};result={success=\"true\"}", "" };
		for (String r : results)
			assertEquals(ResultChecker.RESULT_CHECK_SIGN_FAILED, new ResultChecker(r).checkSign());
	}
}
