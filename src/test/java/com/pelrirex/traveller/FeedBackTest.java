/*
 * Drives the feedback screen through the More menu and checks both what the user sees and what
 * StandInServer records. Each test opens the screen with feedback(), fills and sends it with
 * send(), then calls waitForAnswer() to block until the loading dialog closes. The tests cover
 * three cases: an accepted send, a repeated send, and a send with no server.
 */
package com.pelrirex.traveller;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.Store.Feedback;

import static com.pelrirex.traveller.AgencySearchTest.open;
import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;

/** Feedback from the "more" menu: sent, kept by the server, answered. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackTest {
	/**
	 * Every test starts from TestSupport.freshStart() with toasts cleared, so the latest toast can
	 * only come from the test's own taps.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
		ShadowToast.reset();
	}

	/**
	 * Opens the screen as a user would, by tapping the More menu entry, and then takes the
	 * FeedBackActivity that More started.
	 */
	private static FeedBackActivity feedback() {
		MoreActivity more = MoreTest.more();
		more.findViewById(R.id.llFeedBack).performClick();
		return open(more, FeedBackActivity.class);
	}

	/**
	 * The send button has the same id, llFeedBack, as the More menu entry, but here it is looked
	 * up in the feedback screen's own views.
	 */
	private static void send(FeedBackActivity fb, String content, String contact) {
		((TextView) fb.findViewById(R.id.etFBContent)).setText(content);
		((TextView) fb.findViewById(R.id.etFBContact)).setText(contact);
		fb.findViewById(R.id.llFeedBack).performClick();
	}

	/**
	 * Must run right after send(): it takes the latest dialog, which is the loading dialog that
	 * send opened, and waits until it is dismissed.
	 */
	private static void waitForAnswer() throws InterruptedException {
		Dialog loading = ShadowDialog.getLatestDialog();
		TestSupport.waitUntil(() -> !loading.isShowing());
	}

	@Test
	public void sentFeedbackIsKeptAndThanked() throws Exception {
		FeedBackActivity fb = feedback();
		send(fb, "希望多一些海岛线路", "13800138000");
		waitForAnswer();
		// A successful send shows the success toast and clears both fields, so the next send
		// starts from an empty form.
		assertEquals(fb.getString(R.string.feedback_successed), ShadowToast.getTextOfLatestToast());
		assertEquals("", text(fb, R.id.etFBContent));
		assertEquals("", text(fb, R.id.etFBContact));
		assertEquals(1, StandInServer.feedback().size());
		Feedback f = StandInServer.feedback().get(0);
		assertEquals("希望多一些海岛线路", f.content);
		assertEquals("13800138000", f.contact);
		// The server's app field must contain the character "、", whatever else the app sends in
		// it.
		assertTrue(f.app.contains("、"));

		// The same content sent again, even with an empty contact, is answered as a repeat, and
		// the server still holds one entry.
		send(fb, "希望多一些海岛线路", "");
		waitForAnswer();
		assertEquals(fb.getString(R.string.feedback_repeat), ShadowToast.getTextOfLatestToast());
		assertEquals(1, StandInServer.feedback().size());
	}

	@Test
	public void emptyFeedbackIsRefused() throws Exception {
		FeedBackActivity fb = feedback();
		// Content of only spaces is refused on the device itself: no loading dialog opens and
		// nothing reaches the server.
		send(fb, "   ", "13800138000");
		assertEquals(fb.getString(R.string.feed_back_content_null), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(StandInServer.feedback().isEmpty());
	}

	@Test
	public void noReplyClosesTheWaitAndKeepsTheText() throws Exception {
		FeedBackActivity fb = feedback();
		// With the server stopped the loading dialog still closes, and the typed content stays in
		// the field so the user can try again.
		StandInServer.stop();
		send(fb, "服务器不在", "");
		waitForAnswer();
		assertEquals("服务器不在", text(fb, R.id.etFBContent));
	}
}
