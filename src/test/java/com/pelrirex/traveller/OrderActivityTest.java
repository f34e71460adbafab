package com.pelrirex.traveller;

import static com.pelrirex.traveller.TestSupport.text;
import static com.pelrirex.traveller.TravelLineDetialActivityTest.openFromList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.Store;

/** Booking a line: the form, the contact page, the confirm dialog, the success and failure pages. */
@RunWith(RobolectricTestRunner.class)
public class OrderActivityTest {
	/**
	 * This account is added in setUp and used by logIn; after login the contact phone is filled in
	 * with it.
	 */
	static final String MOBILE = "13800000001", PASSWORD = "secret";

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
		StandInServer.addAccount(MOBILE, PASSWORD);
	}

	/** Signs in on the app's login screen started with this intent. */
	static MyAccountActivity logIn(Intent intent) throws Exception {
		// Built from the intent the detail screen started, so the login sets its result for that
		// request.
		MyAccountActivity login = Robolectric.buildActivity(MyAccountActivity.class, intent).setup().get();
		((EditText) login.findViewById(R.id.etUsername)).setText(MOBILE);
		((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
		login.findViewById(R.id.llLogin).performClick();
		// The login screen finishes itself once accepted; waiting for that makes its result code
		// ready.
		TestSupport.waitUntil(login::isFinishing);
		return login;
	}

	/** "Book" on the line's page; the first time the login opens and hands back result 13. */
	static OrderActivity openBooking(TravelLineDetialActivity detail) throws Exception {
		detail.findViewById(R.id.llDetilOrder).performClick();
		// The start follows an asynchronous check, so the test polls until an intent has been
		// recorded.
		TestSupport.waitUntil(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
		IntentForResult next = shadowOf(detail).getNextStartedActivityForResult();
		// Not logged in yet, so the login screen was started first. Its result is fed back to the
		// detail, which then starts the order screen, and the second wait picks that intent up.
		if (next.intent.getComponent().getClassName().equals(MyAccountActivity.class.getName())) {
			shadowOf(detail).receiveResult(next.intent, shadowOf(logIn(next.intent)).getResultCode(), null);
			TestSupport.waitUntil(() -> shadowOf(detail).peekNextStartedActivityForResult() != null);
			next = shadowOf(detail).getNextStartedActivityForResult();
		}
		// Either way, the intent finally started must be for the order screen.
		assertEquals(OrderActivity.class.getName(), next.intent.getComponent().getClassName());
		return Robolectric.buildActivity(OrderActivity.class, next.intent).setup().get();
	}

	/** Taps a row of the single-choice dialog that is showing. */
	static void pick(int row) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.lvSingleChoice);
		// Makes the dialog's list create its row views so the click by position reaches its
		// listener.
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
	}

	static void type(android.app.Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	static int page(OrderActivity order) {
		// 0 form, 1 contact, 2 failure, 3 success, as the tests below check.
		return ((ViewFlipper) order.findViewById(R.id.vfOrder)).getDisplayedChild();
	}

	/** Form: 2 adults, 1 kid on the form's date; contact: a name, then confirm and wait for the reply. */
	static void fillAndConfirm(OrderActivity order) throws Exception {
		type(order, R.id.etAudltNum, "2");
		type(order, R.id.etKidNum, "1");
		order.findViewById(R.id.llOrderNext).performClick();
		type(order, R.id.etOrderContactName, "张三");
		order.findViewById(R.id.llOrderConfirm).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.llConfirm).performClick();
		// The reply arrives asynchronously; 2 or more means either the failure or the success
		// page.
		TestSupport.waitUntil(() -> page(order) >= 2);
	}

	/** Logs in through "Book" on line 1001, books it and returns the success page. */
	static OrderActivity bookLine1001() throws Exception {
		OrderActivity order = openBooking(openFromList(1001));
		fillAndConfirm(order);
		assertEquals(3, page(order));
		return order;
	}

	@Test
	public void bookAfterLoginKeepsChosenTypeDateCountsAndContact() throws Exception {
		OrderActivity order = openBooking(openFromList(1001));
		assertEquals("鼓浪屿一日游（含轮渡）", text(order, R.id.tvLineTitle));
		assertEquals(MOBILE, text(order, R.id.etOrderContactTel));
		order.findViewById(R.id.llOrderPriceType).performClick();
		pick(1);
		// Picking a price type reloads prices from the server, so the test waits until the label
		// shows row 1's type.
		TestSupport.waitUntil(() -> text(order, R.id.tvOrderPriceType).equals("含午餐"));
		order.findViewById(R.id.llOrderSetOutDate).performClick();
		pick(2);
		// Row 2's date text is kept to compare with the confirm dialog and the stored order.
		String date = text(order, R.id.tvOrderSetOutDate);
		type(order, R.id.etAudltNum, "2");
		type(order, R.id.etKidNum, "1");
		assertEquals("514", text(order, R.id.tvTotalPrice)); // 2 x 198 + 118
		order.findViewById(R.id.llOrderNext).performClick();
		assertEquals(1, page(order));
		type(order, R.id.etOrderContactName, "张三");
		type(order, R.id.etOrderContactMail, "zs@mail.com");
		order.findViewById(R.id.llOrderContactSex).performClick();
		pick(1);
		order.findViewById(R.id.llOrderConfirm).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The confirm dialog repeats the chosen date.
		assertEquals(date, ((TextView) confirm.findViewById(R.id.tvOrderConfirmSetOutDate)).getText().toString());
		confirm.findViewById(R.id.llConfirm).performClick();
		TestSupport.waitUntil(() -> page(order) == 3);

		Store.Order o = StandInServer.orders().values().iterator().next();
		assertEquals(o.orderid, text(order, R.id.tvOrderId));
		assertEquals("3", text(order, R.id.tvOrderPersonNum));
		assertEquals("514", text(order, R.id.tvOrderTotalPrice));
		assertEquals(View.VISIBLE, order.findViewById(R.id.llPayOnline).getVisibility());
		assertEquals("514", text(order, R.id.tvPayMoney));
		// Row 1 of the price-type list is stored as type 2.
		assertEquals(2, o.type_id);
		assertEquals(date, o.start_time);
		assertEquals(198, o.adult_price);
		assertEquals(118, o.child_price);
		// The sex chosen as row 1 is stored as its label, between name and email.
		assertEquals("张三 男 zs@mail.com", o.truename + " " + o.sex + " " + o.user_email);
		assertEquals(0, o.pay_status);
	}

	@Test
	public void missingOrMalformedFieldsAreRefused() throws Exception {
		OrderActivity order = openBooking(openFromList(1001));
		order.findViewById(R.id.llOrderNext).performClick();
		assertEquals(order.getString(R.string.order_person_null), ShadowToast.getTextOfLatestToast());
		assertEquals(0, page(order));
		type(order, R.id.etAudltNum, "1");
		order.findViewById(R.id.llOrderNext).performClick();
		// Each row holds name, phone, email and the name of the expected toast string, with one
		// field bad at a time.
		String[][] cases = { { "", MOBILE, "", "order_must_null" }, { "张三", "12345", "", "forget_pwd_tel_error" },
				{ "张三", MOBILE, "not-a-mail", "order_email_error" } };
		for (String[] c : cases) {
			type(order, R.id.etOrderContactName, c[0]);
			type(order, R.id.etOrderContactTel, c[1]);
			type(order, R.id.etOrderContactMail, c[2]);
			// Clears the last dialog, so the null check below proves no confirm dialog opened for
			// this attempt.
			ShadowDialog.reset();
			order.findViewById(R.id.llOrderConfirm).performClick();
			// Looks the string up by name, so the table can hold names instead of resource ids.
			int res = order.getResources().getIdentifier(c[3], "string", order.getPackageName());
			assertEquals(order.getString(res), ShadowToast.getTextOfLatestToast());
			assertNull(ShadowDialog.getLatestDialog());
		}
		assertTrue(StandInServer.orders().isEmpty());
	}

	@Test
	public void refusedSubmitShowsFailurePageAndBookAgainReturnsToForm() throws Exception {
		// Back on the success page leaves that screen; the next booking starts again from the
		// list.
		bookLine1001().onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		// The same booking again is a repeated submission (304).
		OrderActivity again = openBooking(openFromList(1001));
		fillAndConfirm(again);
		assertEquals(2, page(again));
		assertEquals("304", ShadowToast.getTextOfLatestToast());
		// After a failure the loading dialog must not stay over the page.
		assertFalse("no loading dialog over the failure page", ShadowDialog.getLatestDialog().isShowing());
		again.findViewById(R.id.llOrderReBook).performClick();
		assertEquals(0, page(again));
		// The refused submission added no order.
		assertEquals(1, StandInServer.orders().size());

		// With no answer the contact page stays usable, with a time-out toast.
		again.findViewById(R.id.llOrderNext).performClick();
		// Stopped only after reaching the contact page, so only the submit times out.
		StandInServer.stop();
		try {
			again.findViewById(R.id.llOrderConfirm).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.llConfirm).performClick();
			TestSupport.waitUntil(() -> again.getString(R.string.time_out).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// In finally so the server comes back even when the wait fails.
			StandInServer.start();
		}
		// The time-out leaves the contact page in place instead of moving to the failure page.
		assertEquals(1, page(again));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Leaves the app and comes back; returns what the screen opened then, or null. */
	static Intent comeBack(ActivityController<OrderActivity> c) {
		// Clears earlier starts, so only a start caused by this return is seen.
		shadowOf(c.get()).clearNextStartedActivities();
		// A full pause, stop, restart, start and resume cycle, as when the user leaves the app and
		// returns.
		c.pause().stop().restart().start().resume();
		return shadowOf(c.get()).getNextStartedActivity();
	}

	@Test
	public void comingBackOpensDetailOnlyFromThePayPage() throws Exception {
		ActivityController<OrderActivity> c = Robolectric.buildActivity(OrderActivity.class,
				openBooking(openFromList(1001)).getIntent()).setup();
		// Returning to the form opens nothing.
		assertNull(comeBack(c));

		fillAndConfirm(c.get());
		String id = StandInServer.orders().keySet().iterator().next();
		c.get().findViewById(R.id.llOrderCheck).performClick();
		// Checking the order opens a screen carrying its id under "order_id".
		assertEquals(id, shadowOf(c.get()).getNextStartedActivity().getStringExtra("order_id"));
		// On the success page, returning still opens nothing before payment starts.
		assertNull(comeBack(c));
		c.get().findViewById(R.id.llPayConfirm).performClick();
		Intent pay = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), pay.getComponent().getClassName());
		// The payment web page is given the order id under "mUrl".
		assertEquals(id, pay.getStringExtra("mUrl"));
		// Once the pay page has been opened, returning opens the order's detail with its id.
		assertEquals(id, comeBack(c).getStringExtra("order_id"));
	}

	@Test
	public void failedPriceReloadKeepsTheDates() throws Exception {
		OrderActivity order = openBooking(openFromList(1001));
		// Stopped before a type is chosen, so the price reload fails.
		StandInServer.stop();
		order.findViewById(R.id.llOrderPriceType).performClick();
		pick(1);
		TestSupport.waitUntil(() -> order.getString(R.string.time_out).equals(ShadowToast.getTextOfLatestToast()));
		StandInServer.start();
		// The label keeps the first type when the reload fails.
		assertEquals("标准价", text(order, R.id.tvOrderPriceType));
		order.findViewById(R.id.llOrderSetOutDate).performClick();
		// The date list still holds its 14 entries and is not emptied by the failed reload.
		assertEquals(14, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvSingleChoice)).getCount());
	}
}
