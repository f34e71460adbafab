/*
 * Drives TravelLineThemeBannerActivity, the topic screen, under Robolectric. Each test first
 * builds the topic's start intent by loading the routes screen and clicking its current banner
 * page. It then starts the topic with that intent and polls until the sections arrive or the
 * reload panel shows. The tests cover a normal load with a route click, a failed load that the
 * reload button recovers, and a load that gets an HTML error page.
 */
package com.pelrirex.traveller;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import static com.pelrirex.traveller.TravelLineThemeActivityTest.idleFor;
import static com.pelrirex.traveller.TravelLineThemeActivityTest.openRoutes;
import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TravelLineThemeBannerActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/** The topic screen as the first banner page of a theme's routes starts it (theme row 0, sub-theme 0). */
	private static Intent topicIntent() throws Exception {
		TravelLineThemeContentListActivity routes = openRoutes("厦门", 0, 0);
		TravelLineThemeContentListActivityTest.waitForRoutes(routes);
		((ViewFlipper) routes.findViewById(R.id.vfRecomment)).getCurrentView().performClick();
		return shadowOf(routes).getNextStartedActivityForResult().intent;
	}

	private static ExpandableListView waitForSections(TravelLineThemeBannerActivity topic) throws Exception {
		ExpandableListView list = topic.findViewById(R.id.elvBannerContents);
		// Stops on either outcome, so the failure tests return as soon as the reload panel shows;
		// callers check which one happened.
		TestSupport.waitUntil(() -> {
			idleFor(100);
			return list.getAdapter() != null || topic.findViewById(R.id.llReload).getVisibility() == View.VISIBLE;
		});
		return list;
	}

	@Test
	public void topicShowsIntroAndSectionsAndARouteOpensItsDetail() throws Exception {
		TravelLineThemeBannerActivity topic = Robolectric.buildActivity(TravelLineThemeBannerActivity.class, topicIntent()).setup().get();
		// Checked right after setup, before any wait, so the title is there before the sections
		// load.
		assertEquals("海岛清凉季", text(topic.getWindow().getDecorView(), R.id.tvTitle));
		ExpandableListView list = waitForSections(topic);
		// getChildAt counts laid-out rows: the intro is row 0, the first section's title is row 1
		// and its routes follow from row 2. Route titles carry text before the name, hence
		// endsWith.
		assertEquals("精选海岛线路，从鼓浪屿到普吉岛。", text(list.getChildAt(0), R.id.tvDescription));
		assertEquals("家门口的海岛", text(list.getChildAt(1), R.id.tvThemeBannerListTitle));
		assertTrue(text(list.getChildAt(2), R.id.tvTitle).endsWith("鼓浪屿一日游（含轮渡）"));
		assertEquals("鼓浪屿两日自由行", text(list.getChildAt(4), R.id.tvTitle));
		assertEquals(1 + 2 + 5, list.getCount());

		list.getChildAt(3).findViewById(R.id.llItem).performClick();
		IntentForResult detail = shadowOf(topic).getNextStartedActivityForResult();
		assertEquals(TravelLineDetialActivity.class.getName(), detail.intent.getComponent().getClassName());
		assertTrue(detail.intent.getStringExtra("url_detial").contains("m=xianlu_show&line_id=1011&lxs_id=2&"));
	}

	@Test
	public void reloadAfterAnErrorShowsTheSections() throws Exception {
		Intent intent = topicIntent();
		// The server stops only after the intent is built, since building it needs the routes. The
		// finally restarts it even if the wait throws, so the reload below can reach it.
		StandInServer.stop();
		TravelLineThemeBannerActivity topic;
		ExpandableListView list;
		try {
			topic = Robolectric.buildActivity(TravelLineThemeBannerActivity.class, intent).setup().get();
			list = waitForSections(topic);
		} finally {
			StandInServer.start();
		}
		assertEquals(View.GONE, list.getVisibility());
		assertFalse("the loading dialog is gone from over the reload panel", ShadowDialog.getLatestDialog().isShowing());
		topic.findViewById(R.id.llReloadBtn).performClick();
		// Waits on the adapter alone: the reload panel is still visible at this point and would
		// end the wait at once.
		TestSupport.waitUntil(() -> {
			idleFor(100);
			return list.getAdapter() != null;
		});
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, topic.findViewById(R.id.llReload).getVisibility());
		assertEquals("家门口的海岛", text(list.getChildAt(1), R.id.tvThemeBannerListTitle));
	}

	@Test
	public void errorPageOffersReload() throws Exception {
		Intent intent = topicIntent();
		// Set after the intent is built, so only the topic's own load gets this page.
		TestSupport.serveOnly("<html><body><h1>502 Bad Gateway</h1></body></html>");
		TravelLineThemeBannerActivity topic = Robolectric.buildActivity(TravelLineThemeBannerActivity.class, intent).setup().get();
		waitForSections(topic);
		assertEquals(View.VISIBLE, topic.findViewById(R.id.llReload).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
