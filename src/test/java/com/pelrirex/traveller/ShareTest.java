/*
 * Tests sharing to Weibo and WeChat from two places: the app from the "more" menu and a line from
 * its detail screen. The SDK classes record what they receive in the static lists
 * StatusesAPI.posts and WXAPIFactory.sent, which setUp clears along with the cached Weibo token.
 * Tests read those lists to check the text, link, image and WeChat scene. Weibo and WeChat Moments
 * go through a compose screen filled with share text from the server, while a WeChat friend gets
 * the message directly.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.weibo.sdk.android.api.StatusesAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

import static com.pelrirex.traveller.AgencySearchTest.open;
import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sharing the app from the "more" menu, and a line from its detail, to Weibo and WeChat. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private static final String APP_TEXT = "我在用Traveller找旅游线路，推荐给你！";
	/**
	 * The line's address, which must reach WeChat and appear in the compose text.
	 */
	private static final String LINE_URL = "http://www.tourline.example/xianlu/11001";
	private static final String LINE_TITLE = "鼓浪屿一日游（含轮渡）";
	/**
	 * Part of the image path that every Weibo post must contain.
	 */
	private static final String IMG = "/img/share/";

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
		ShadowToast.reset();
		StatusesAPI.posts.clear();
		WXAPIFactory.sent.clear();
		// Static and kept between tests, so it is cleared for each test to start without a token.
		ShareActivity.weiboAccessToken = null;
	}

	private static ShareActivity shareApp() {
		MoreActivity more = MoreTest.more();
		more.findViewById(R.id.llShare).performClick();
		return open(more, ShareActivity.class);
	}

	/** The share screen a line's detail opens, with the Intent the detail builds. */
	private static ShareActivity shareLine() throws Exception {
		// Built through createIntent with the line's API address and city.
		Intent intent = TravelLineDetialActivity.createIntent(RuntimeEnvironment.getApplication(),
				"http://api.travel.example/app.php?ver=1.0&c=ios_xianlu&m=xianlu_show&line_id=1001&lxs_id=1", "厦门");
		TravelLineDetialActivity detail = Robolectric.buildActivity(TravelLineDetialActivity.class, intent).setup().get();
		// Waits until the line has loaded, so the share tapped next has its title.
		TestSupport.waitUntil(() -> text(detail, R.id.tvDetialTitle).contains(LINE_TITLE));
		detail.findViewById(R.id.ivTravelLineShare).performClick();
		Intent share = shadowOf(detail).getNextStartedActivity();
		return Robolectric.buildActivity(ShareActivity.class, share).setup().get();
	}

	/** The compose screen the share screen opened, once the server's share text is in. */
	private static ShareContentActivity compose(Activity share) throws Exception {
		ShareContentActivity c = open(share, ShareContentActivity.class);
		// The share text comes from the server; an empty field means it has not arrived yet.
		TestSupport.waitUntil(() -> !text(c, R.id.etShareContent).isEmpty());
		return c;
	}

	private static SendMessageToWX.Req lastSent() {
		// Exactly one message must have been sent since the list was last cleared.
		assertEquals(1, WXAPIFactory.sent.size());
		return (SendMessageToWX.Req) WXAPIFactory.sent.get(0);
	}

	@Test
	public void appGoesToWeiboWithTheEditedServerText() throws Exception {
		ShareActivity share = shareApp();
		share.findViewById(R.id.llShareWeibo).performClick();
		ShareContentActivity c = compose(share);
		assertEquals(APP_TEXT, text(c, R.id.etShareContent));
		((TextView) c.findViewById(R.id.etShareContent)).setText(APP_TEXT + " 来试试");
		c.findViewById(R.id.llShareConfirm).performClick();
		assertEquals(1, StatusesAPI.posts.size());
		String[] post = StatusesAPI.posts.get(0);
		// Each post holds token, text and image path, in that order.
		assertEquals("standin-weibo-token", post[0]);
		assertEquals(APP_TEXT + " 来试试", post[1]);
		assertTrue(post[2].contains(IMG));
		// The compose screen finishes after posting, and the success toast follows.
		TestSupport.waitUntil(c::isFinishing);
		assertEquals(c.getString(R.string.share_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appGoesToAWeChatFriendAndToMoments() throws Exception {
		ShareActivity share = shareApp();
		share.findViewById(R.id.llShareWeixin).performClick();
		// The friend message waits for the server text, so the test polls the sent list.
		TestSupport.waitUntil(() -> !WXAPIFactory.sent.isEmpty());
		SendMessageToWX.Req friend = lastSent();
		assertEquals(APP_TEXT, ((WXTextObject) friend.message.mediaObject).text);
		// Scene 0 is the friend chat, unlike the Timeline scene used for Moments below.
		assertEquals(0, friend.scene);

		// Cleared so lastSent's size check sees only the Moments message.
		WXAPIFactory.sent.clear();
		share.findViewById(R.id.llShareWeixinFriends).performClick();
		ShareContentActivity c = compose(share);
		c.findViewById(R.id.llShareConfirm).performClick();
		SendMessageToWX.Req moments = lastSent();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, moments.scene);
		assertEquals(APP_TEXT, ((WXTextObject) moments.message.mediaObject).text);
		// No WeChat share also posts to Weibo.
		assertTrue(StatusesAPI.posts.isEmpty());
	}

	@Test
	public void lineFromItsDetailCarriesTitleAndAddress() throws Exception {
		ShareActivity share = shareLine();
		share.findViewById(R.id.llShareWeixin).performClick();
		// A line is sent as a web page with its address, and its title as the description.
		SendMessageToWX.Req friend = lastSent();
		assertEquals(LINE_URL, ((WXWebpageObject) friend.message.mediaObject).webpageUrl);
		assertEquals(LINE_TITLE, friend.message.description);

		share.findViewById(R.id.llShareWeibo).performClick();
		ShareContentActivity c = compose(share);
		// The compose text is built from the line's title and address.
		assertEquals("我在Traveller发现了一条好线路：" + LINE_TITLE + "，详情请看 " + LINE_URL, text(c, R.id.etShareContent));
		c.findViewById(R.id.llShareConfirm).performClick();
		String[] post = StatusesAPI.posts.get(0);
		assertEquals(text(c, R.id.etShareContent), post[1]);
		assertTrue(post[2].contains(IMG));
	}

	@Test
	public void confirmWaitsForTheShareText() throws Exception {
		ShareActivity share = shareApp();
		share.findViewById(R.id.llShareWeibo).performClick();
		ShareContentActivity c;
		// The server answers each request holding Store's lock: holding it keeps the share text back.
		synchronized (Store.class) {
			c = open(share, ShareContentActivity.class);
			// Touch events rather than performClick, which would run the listener even on a view
			// that is not clickable; a confirm that is not yet clickable ignores this touch.
			tap(c.findViewById(R.id.llShareConfirm));
			// Runs pending main-thread work, so any post caused by the tap would show up now.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(StatusesAPI.posts.isEmpty());
		}
		// The lock is released, so the server can answer and the text arrives.
		TestSupport.waitUntil(() -> !text(c, R.id.etShareContent).isEmpty());
		tap(c.findViewById(R.id.llShareConfirm));
		TestSupport.waitUntil(() -> !StatusesAPI.posts.isEmpty());
		assertEquals(APP_TEXT, StatusesAPI.posts.get(0)[1]);
	}

	/** A finger tapping the view, which clicks only a clickable one. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// DOWN and then UP at the same time and point make a tap; the view's own touch handling
		// decides whether it counts as a click.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void shareTextReplyThatIsNotJsonGivesTheAppsOwnText() throws Exception {
		ShareActivity share = shareApp();
		// From now on every reply is this HTML page, which is not JSON.
		TestSupport.serveOnly("<html><body><h1>502 Bad Gateway</h1></body></html>");
		share.findViewById(R.id.llShareWeixin).performClick();
		TestSupport.waitUntil(() -> !WXAPIFactory.sent.isEmpty());
		// With no usable reply, the app's own share_app text is sent.
		assertEquals(share.getString(R.string.share_app), ((WXTextObject) lastSent().message.mediaObject).text);
		// The loading dialog is closed even though the fetch failed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		share.findViewById(R.id.llShareWeibo).performClick();
		ShareContentActivity c = compose(share);
		assertEquals(share.getString(R.string.share_app), text(c, R.id.etShareContent));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
