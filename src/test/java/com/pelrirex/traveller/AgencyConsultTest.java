/*
 * Drives the consult screen through the shop's phone row. One helper opens the screen and waits
 * until its contact list is loaded. Another fills the message and contact and taps submit, and
 * send also checks that the server gained exactly one stored consultation. The tests cover dialing
 * a listed number, the field checks, the clearing of the email between submits, and failure
 * without network or without an answer.
 */
package com.pelrirex.traveller;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.Store.Feedback;

import static com.pelrirex.traveller.AgencySearchTest.open;
import static com.pelrirex.traveller.AgencyShopTest.showUrl;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Consulting an agency from its shop: its phone numbers and the consult form. */
@RunWith(RobolectricTestRunner.class)
public class AgencyConsultTest {
	private static final String SENT = "提交成功", FAILED = "提交失败";

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	private TravelServiceConsultActivity consult() throws Exception {
		// Agency 1's shop URL. The consult form is reached from the shop, not started directly.
		Intent intent = TravelServiceShopActivity.newIntent(RuntimeEnvironment.getApplication(), showUrl(1));
		TravelServiceShopActivity shop = Robolectric.buildActivity(TravelServiceShopActivity.class, intent).setup().get();
		// Waits for the shop's loading dialog to close before using its views.
		TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		shop.findViewById(R.id.llDetilTel).performClick();
		TravelServiceConsultActivity consult = open(shop, TravelServiceConsultActivity.class);
		// Waits until the phone list has an adapter before the tests read its rows.
		TestSupport.waitUntil(() -> ((ListView) consult.findViewById(R.id.llConsultList)).getAdapter() != null);
		return consult;
	}

	private static void submit(TravelServiceConsultActivity consult, String msg, String contact) {
		((TextView) consult.findViewById(R.id.etConsultText)).setText(msg);
		((TextView) consult.findViewById(R.id.etTel)).setText(contact);
		consult.findViewById(R.id.llSubmit).performClick();
	}

	/** Submits and waits for the server to hold one more consultation and the screen to say so. */
	private static Feedback send(TravelServiceConsultActivity consult, String msg, String contact) throws Exception {
		int before = StandInServer.feedback().size();
		// Clears earlier toasts, so a SENT left by a previous send cannot end this wait.
		ShadowToast.reset();
		submit(consult, msg, contact);
		TestSupport.waitUntil(() -> SENT.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(before + 1, StandInServer.feedback().size());
		// The new entry sits at index before, e.g. 0 on the first send.
		return StandInServer.feedback().get(before);
	}

	@Test
	public void phoneNumbersDialAndConsultIsSent() throws Exception {
		TravelServiceConsultActivity consult = consult();
		ListView phones = consult.findViewById(R.id.llConsultList);
		assertEquals(2, phones.getCount());
		// Row 1 is read through the adapter, so the check does not depend on which rows are laid
		// out.
		TextView name = phones.getAdapter().getView(1, null, phones).findViewById(R.id.tvConsultName);
		assertEquals("国内游顾问", name.getText().toString());
		// The click must start a dial intent for that row's number rather than placing a call.
		phones.performItemClick(null, 1, 1);
		Intent dial = shadowOf(consult).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:13906000012"), dial.getData());
		// The message hint names the agency of the shop.
		assertTrue(((TextView) consult.findViewById(R.id.etConsultText)).getHint().toString().contains("厦门海峡国际旅行社"));

		Feedback f = send(consult, "八月有去普吉岛的团吗？", "13800138000");
		assertEquals(1, f.lxs_id);
		assertEquals("八月有去普吉岛的团吗？", f.content);
		assertEquals("13800138000", f.contact);
		// A mobile contact goes into contact and leaves email empty.
		assertEquals("", f.email);
	}

	@Test
	public void emptyOrBadFieldsAreRefused() throws Exception {
		TravelServiceConsultActivity consult = consult();
		// A message of a single space counts as empty. Each submit breaks one rule, checked in
		// this order: message, contact present, contact format.
		submit(consult, " ", "13800138000");
		assertEquals("请输入咨询内容", ShadowToast.getTextOfLatestToast());
		submit(consult, "问一下", "");
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		submit(consult, "问一下", "12345");
		assertEquals("手机或邮箱格式不对,请重新输入", ShadowToast.getTextOfLatestToast());
		// None of the refused submits reached the server.
		assertTrue(StandInServer.feedback().isEmpty());
	}

	@Test
	public void emailThenMobileSendsNoStaleEmail() throws Exception {
		TravelServiceConsultActivity consult = consult();
		// An email contact goes into the email field and leaves contact empty.
		Feedback byMail = send(consult, "第一问", "me@mail.cn");
		assertEquals("", byMail.contact);
		assertEquals("me@mail.cn", byMail.email);
		// The second submit must not carry the first one's email.
		Feedback byPhone = send(consult, "第二问", "13800138000");
		assertEquals("13800138000", byPhone.contact);
		assertEquals("", byPhone.email);
	}

	/** Mobile data on or off (the phone has no wifi connection). */
	private static void mobileData(boolean on) {
		NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, state));
	}

	@Test
	public void withoutNetworkOrAnswerTheSendFailsAndTheContactsLoadEnds() throws Exception {
		TravelServiceConsultActivity consult = consult();
		// Without network, the send ends with FAILED and no dialog is left open.
		mobileData(false);
		submit(consult, "问一下", "13800138000");
		TestSupport.waitUntil(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		mobileData(true);
		// With the network back but the server stopped, the request gets no answer and must also
		// end in FAILED.
		StandInServer.stop();
		// Reset, so the first FAILED toast does not end the second wait.
		ShadowToast.reset();
		submit(consult, "问一下", "13800138000");
		TestSupport.waitUntil(() -> FAILED.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(StandInServer.feedback().isEmpty());

		// A fresh consult screen must still close its loading dialog when its contacts request
		// fails.
		Robolectric.buildActivity(TravelServiceConsultActivity.class, consult.getIntent()).setup();
		TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}
}
