/*
 * Covers the My Orders list and the order detail screen, signed in as OrderActivityTest's account.
 * The list helpers work together: rows() finds the ListView inside the PullDownView, row() scrolls
 * to a row and lays it out so its views can be read, and later() lets delayed messages run while
 * waitUntil polls. placeOrders posts orders straight to the server with the app's session, so an
 * order that depends on the session must come after sign-in. pullDown sends a drag that starts a
 * refresh, and StandInServer.stop/start, reset and TestSupport.serveOnly produce the error cases.
 */
package com.pelrirex.traveller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrirex.traveller.util.AppHelper;
import com.pelrirex.traveller.view.PullDownView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/** My orders (list, paging, reload) and the order detail (state, prices, phones, cancel). */
@RunWith(RobolectricTestRunner.class)
public class MyAccountOrderActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
		// Every test registers the account that OrderActivityTest.logIn uses, so signing in can
		// succeed.
		StandInServer.addAccount(OrderActivityTest.MOBILE, OrderActivityTest.PASSWORD);
	}

	/** Home, "account", sign in, then "my orders" on the account home. */
	static MyAccountOrderActivity openMyOrders() throws Exception {
		return Robolectric.buildActivity(MyAccountOrderActivity.class, myOrdersIntent()).setup().get();
	}

	/** Signs in from the home; the intent the account home's "my orders" starts. */
	static Intent myOrdersIntent() throws Exception {
		TravellerActivity home = Robolectric.buildActivity(TravellerActivity.class,
				new Intent().putExtra("city_name", "厦门")).setup().get();
		home.findViewById(R.id.btnAccount).performClick();
		MyAccountActivity login = OrderActivityTest.logIn(shadowOf(home).getNextStartedActivityForResult().intent);
		MyAccountLoginActivity account = Robolectric.buildActivity(MyAccountLoginActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		account.findViewById(R.id.llOrderList).performClick();
		return shadowOf(account).getNextStartedActivityForResult().intent;
	}

	static ListView rows(MyAccountOrderActivity list) {
		return ((PullDownView) list.findViewById(R.id.pdvTravelOrderLists)).getListView();
	}

	/** The laid-out view of row i (scrolled into view). */
	static View row(ListView rows, int i) {
		// ListView only creates child views for rows it has laid out, so after scrolling this
		// measures and lays out the list at its current size. The row is then child i minus the
		// first visible position.
		rows.setSelection(i);
		int w = View.MeasureSpec.EXACTLY;
		rows.measure(View.MeasureSpec.makeMeasureSpec(rows.getWidth(), w), View.MeasureSpec.makeMeasureSpec(rows.getHeight(), w));
		rows.layout(rows.getLeft(), rows.getTop(), rows.getRight(), rows.getBottom());
		return rows.getChildAt(i - rows.getFirstVisiblePosition());
	}

	/** Lets the screen's delayed messages (the list is told of new rows 500 ms later) run; for waitUntil. */
	static boolean later() {
		// Always returns true so it can come first in a waitUntil condition joined with &&. Each
		// poll moves the clock forward by 100 ms.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		return true;
	}

	static String state(ListView rows, int i) {
		return ((TextView) row(rows, i).findViewById(R.id.tvOrderState)).getText().toString();
	}

	/** More orders of the signed-in user, sent as the booking screen sends them (1..n adults, line 1001). */
	static void placeOrders(int n) {
		// Order i has i adults and a total of 168 × i, so order 3, for example, has 3 adults and a
		// total of 504. The request goes through the session set up by sign-in, and a reply
		// containing "error" fails the test.
		for (int i = 1; i <= n; i++) {
			Map<String, String> f = new HashMap<>();
			String[] kv = { "type_id", "1", "start_time", LocalDate.now().plusDays(1).toString(), "adult_num", "" + i,
					"child_num", "0", "totalmoney", "" + 168 * i, "line_id", "1001", "lxs_id", "1", "truename", "李四",
					"mobiletel", OrderActivityTest.MOBILE };
			// kv holds keys at even indexes and their values at the odd indexes after them.
			for (int k = 0; k < kv.length; k += 2) f.put(kv[k], kv[k + 1]);
			assertFalse(AppHelper.httpPostWithSession("http://app.tour.example/app.php?ver=1.0&c=ios_order&m=order_result&d=android",
					f, "UTF-8").contains("error"));
		}
	}

	static void pullDown(PullDownView v) {
		long t = SystemClock.uptimeMillis();
		// A press at y=10, moves to 40 and then 400, and a release at 400, with the events 50 ms
		// apart.
		float[] ys = { 10, 40, 400, 400 };
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < ys.length; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, actions[i], 50, ys[i], 0));
	}

	@Test
	public void listShowsNewestFirstPagesOnMoreAndRefreshesOnPull() throws Exception {
		MyAccountOrderActivity list = openMyOrders();
		// The list starts empty, which shows the filter_null toast.
		TestSupport.waitUntil(() -> list.getString(R.string.filter_null).equals(ShadowToast.getTextOfLatestToast()));
		placeOrders(11);
		pullDown((PullDownView) list.findViewById(R.id.pdvTravelOrderLists));
		ListView rows = rows(list);
		TestSupport.waitUntil(() -> later() && rows.getCount() == 11); // 10 rows and the "more" footer
		// Order ids sort as strings, and the largest id is the newest order. It must be in the
		// first row and carry 11 people, because order 11 has 11 adults.
		String newest = StandInServer.orders().keySet().stream().max(String::compareTo).get();
		assertEquals(newest, ((TextView) row(rows, 0).findViewById(R.id.tvOrderId)).getText().toString());
		assertEquals("11", ((TextView) row(rows, 0).findViewById(R.id.tvOrderPersonNum)).getText().toString());
		View more = ((ViewGroup) rows.getAdapter().getView(10, null, rows)).getChildAt(0); // "more"
		TestSupport.waitUntil(() -> later() && more.getVisibility() == View.VISIBLE);
		((View) more.getParent()).performClick();
		// The second page adds the one remaining order, the first one placed, with 1 adult. That
		// gives 11 rows plus the footer.
		TestSupport.waitUntil(() -> later() && rows.getCount() == 12);
		assertEquals("1", ((TextView) row(rows, 10).findViewById(R.id.tvOrderPersonNum)).getText().toString());
		TestSupport.waitUntil(() -> later() && more.getVisibility() == View.GONE); // no further page
		// Scrolls back to the top, because a pull only refreshes when the list is at its top.
		row(rows, 0); // back to the top, then pull
		pullDown((PullDownView) list.findViewById(R.id.pdvTravelOrderLists));
		// The refresh goes back to the first page: 10 rows plus the footer.
		TestSupport.waitUntil(() -> later() && rows.getCount() == 11);
	}

	@Test
	public void reloadAfterTimeoutShowsTheOrders() throws Exception {
		OrderActivityTest.bookLine1001();
		MyAccountOrderActivity list = openMyOrders();
		// A pull with the server stopped fails and shows the reload panel. Tapping reload after
		// the server restarts loads the one booked order, plus the footer, and hides the panel.
		StandInServer.stop();
		pullDown((PullDownView) list.findViewById(R.id.pdvTravelOrderLists));
		LinearLayout reload = list.findViewById(R.id.llReload);
		TestSupport.waitUntil(() -> reload.getVisibility() == View.VISIBLE);
		StandInServer.start();
		list.findViewById(R.id.llReloadBtn).performClick();
		ListView rows = rows(list);
		TestSupport.waitUntil(() -> later() && rows.getCount() == 2 && state(rows, 0).startsWith("Waiting"));
		assertEquals(View.GONE, reload.getVisibility());
	}

	@Test
	public void rowOpensDetailWhichShowsTheOrderDialsAndCancels() throws Exception {
		OrderActivityTest.bookLine1001();
		String id = StandInServer.orders().keySet().iterator().next();
		// Placed at 22:43:05 (the server's clock).
		StandInServer.orders().get(id).addtime = LocalDateTime.of(2026, 12, 14, 22, 43, 5)
				.atZone(ZoneId.systemDefault()).toEpochSecond();
		MyAccountOrderActivity list = openMyOrders();
		ListView rows = rows(list);
		TestSupport.waitUntil(() -> later() && rows.getCount() == 2);
		assertEquals("Waiting，not paid", state(rows, 0));
		row(rows, 0).findViewById(R.id.llLineDetial).performClick();
		IntentForResult line = shadowOf(list).getNextStartedActivityForResult();
		assertTrue(line.intent.getStringExtra("url_detial").contains("m=xianlu_show&line_id=1001&lxs_id=1"));
		row(rows, 0).findViewById(R.id.llOrderDetial).performClick();
		IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
		MyAccountOrderDetialActivity detail = Robolectric.buildActivity(MyAccountOrderDetialActivity.class, open.intent)
				.setup().get();
		TestSupport.waitUntil(() -> TestSupport.text(detail, R.id.tvOrderId).equals(id));
		int[] ids = { R.id.tvOrderState, R.id.tvLineTitle, R.id.tvOrderPriceAdult, R.id.tvAdultNum, R.id.tvOrderPriceKid,
				R.id.tvKidNum, R.id.tvTotalPrice, R.id.tvSetoutTime, R.id.tvSetoutCity, R.id.tvOrderServiceName, R.id.tvPayMoney };
		// Two adults at 168 cost 336, and one child at 98 adds 98, so both the total and the
		// amount to pay are 434.
		String[] shown = { "Waiting，not paid", "鼓浪屿一日游（含轮渡）", "168", "2", "98", "1", "434",
				StandInServer.orders().get(id).start_time, "厦门", "厦门海峡国际旅行社", "434" };
		for (int i = 0; i < ids.length; i++)
			assertEquals(shown[i], TestSupport.text(detail, ids[i]));
		assertEquals("2026-12-14 22:43:05", TestSupport.text(detail, R.id.tvOrderTime));
		LinearLayout tels = detail.findViewById(R.id.llOrderServiceTel);
		// The service offers two phone numbers. Tapping the second opens the dialler with that
		// number, so nothing is called without the user.
		assertEquals(2, tels.getChildCount());
		tels.getChildAt(1).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13906000001", dial.getDataString());

		// With no answer the cancel says it timed out and leaves the order as it was.
		StandInServer.stop();
		detail.findViewById(R.id.llOrderCancel).performClick();
		// The cancel dialog's confirm button sends the cancellation.
		ShadowDialog.getLatestDialog().findViewById(R.id.llConfirm).performClick();
		TestSupport.waitUntil(() -> detail.getString(R.string.time_out).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(detail.isFinishing());
		StandInServer.start();
		detail.findViewById(R.id.llOrderCancel).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.llConfirm).performClick();
		TestSupport.waitUntil(detail::isFinishing);
		// A cancellation that succeeds finishes the detail screen with result 15 and marks the
		// order cancelled on the server.
		assertEquals(15, shadowOf(detail).getResultCode());
		assertEquals("已取消", StandInServer.orders().get(id).status);
		// Passing result 15 back to the list makes it reload, and the row then shows the cancelled
		// state.
		shadowOf(list).receiveResult(open.intent, 15, null);
		TestSupport.waitUntil(() -> state(rows, 0).equals("Cancelled，not paid"));
	}

	@Test
	public void errorPageReplyWithoutListAndBlankNextPageShowMessages() throws Exception {
		Intent intent = myOrdersIntent();
		placeOrders(11);
		// With an HTML error page instead of JSON, the first load shows filter_error and the
		// reload panel. A second error page on reload does the same.
		TestSupport.serveOnly("<html><body><h1>502 Bad Gateway</h1></body></html>");
		MyAccountOrderActivity list = Robolectric.buildActivity(MyAccountOrderActivity.class, intent).setup().get();
		LinearLayout reload = list.findViewById(R.id.llReload);
		TestSupport.waitUntil(() -> reload.getVisibility() == View.VISIBLE);
		assertEquals(list.getString(R.string.filter_error), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		TestSupport.serveOnly("<html><body><h1>An error occurred.</h1></body></html>");
		list.findViewById(R.id.llReloadBtn).performClick();
		TestSupport.waitUntil(() -> reload.getVisibility() == View.VISIBLE);
		assertEquals(list.getString(R.string.filter_error), ShadowToast.getTextOfLatestToast());

		// A JSON reply with no list and nextpage 0 counts as an empty result: it shows filter_null
		// and hides the reload panel.
		TestSupport.serveOnly("{\"nextpage\":0}");
		list.findViewById(R.id.llReloadBtn).performClick();
		TestSupport.waitUntil(() -> list.getString(R.string.filter_null).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, reload.getVisibility());

		StandInServer.start();
		pullDown((PullDownView) list.findViewById(R.id.pdvTravelOrderLists));
		ListView rows = rows(list);
		TestSupport.waitUntil(() -> later() && rows.getCount() == 11);
		View more = ((ViewGroup) rows.getAdapter().getView(10, null, rows)).getChildAt(0);
		TestSupport.waitUntil(() -> later() && more.getVisibility() == View.VISIBLE);
		// The footer's text while idle, kept so the loop can tell when each failed next-page load
		// has finished.
		String idle = ((TextView) more).getText().toString();
		// A blank body and an error page each make "more" fail with filter_error, leave the 11
		// positions unchanged, and return the footer to its idle text.
		for (String page : new String[] { " \n", "<html><body><h1>502 Bad Gateway</h1></body></html>" }) {
			ShadowToast.reset();
			TestSupport.serveOnly(page);
			((View) more.getParent()).performClick();
			TestSupport.waitUntil(() -> later() && list.getString(R.string.filter_error).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(11, rows.getCount());
			TestSupport.waitUntil(() -> later() && idle.equals(((TextView) more).getText().toString())); // the load ended
		}
	}

	@Test
	public void detailThatIsRefusedOrUnansweredClosesItsDialog() throws Exception {
		OrderActivityTest.bookLine1001();
		MyAccountOrderActivity list = openMyOrders();
		ListView rows = rows(list);
		TestSupport.waitUntil(() -> later() && rows.getCount() == 2);
		row(rows, 0).findViewById(R.id.llOrderDetial).performClick();
		Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
		// The detail screen is opened after the server has forgotten the session. It then shows
		// auto_login_faild and its loading dialog is closed.
		StandInServer.reset(); // the server forgot the session
		MyAccountOrderDetialActivity detail = Robolectric.buildActivity(MyAccountOrderDetialActivity.class, open).setup().get();
		TestSupport.waitUntil(() -> detail.getString(R.string.auto_login_faild).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With no server the detail shows time_out, and its loading dialog closes as well.
		StandInServer.stop();
		MyAccountOrderDetialActivity again = Robolectric.buildActivity(MyAccountOrderDetialActivity.class, open).setup().get();
		TestSupport.waitUntil(() -> again.getString(R.string.time_out).equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
