/*
 * Drives the agency shop screen and the route screens it opens, under Robolectric against
 * StandInServer, checking the header, the route menu, the hot, category, all-routes and search
 * lists, and the empty and failing replies. Each test builds the shop from showUrl through shop(),
 * which returns only once the loading dialog has closed. It then clicks views and builds whatever
 * activity was started, using AgencySearchTest.open. menu() and routes() read row text from the
 * adapters rather than from laid-out children. Failures are made by stopping StandInServer or by
 * TestSupport.serveOnly, and some tests start the server again before they go on.
 */
package com.pelrirex.traveller;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelrirex.traveller.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static com.pelrirex.traveller.AgencySearchTest.open;
import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** An agency's shop: header, route menu, hot / category / all / searched routes. */
@RunWith(RobolectricTestRunner.class)
public class AgencyShopTest {
	/** The lxs_show URL the results screen hands to the shop and the details screen. */
	static String showUrl(int id) {
		// The id goes in as lxs_id and AppConfig.urlSuffix always comes last.
		// shopShowsAgencyAndRouteMenu compares a started intent's url_detial against this exact
		// string, so changing the order of the parameters breaks that check.
		return "http://app.travel.example/app.php?ver=1.0&c=ios_lxs&m=lxs_show&lxs_id=" + id + AppConfig.urlSuffix;
	}

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	private TravelServiceShopActivity shop(int id) throws Exception {
		// newIntent carries the show URL, and setup() takes the activity through create, start and
		// resume.
		Intent intent = TravelServiceShopActivity.newIntent(RuntimeEnvironment.getApplication(), showUrl(id));
		TravelServiceShopActivity shop = Robolectric.buildActivity(TravelServiceShopActivity.class, intent).setup().get();
		// The shop loads behind a dialog, so waiting for the latest dialog to close means the
		// reply, or the failure, has been applied before any view is read.
		TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		return shop;
	}

	private static List<String> menu(TravelServiceShopActivity shop) {
		ListView list = shop.findViewById(R.id.lvTravelLine);
		List<String> rows = new ArrayList<>();
		// getView is called with a null convertView for every adapter position, so rows the
		// ListView has not laid out are read too, in adapter order.
		for (int i = 0; i < list.getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvRecommendLine)).getText().toString());
		return rows;
	}

	/** The route titles a route list shows, once loaded (without the pay-online icon's placeholder). */
	static List<String> routes(TravelServiceDetialLineActivity screen) throws Exception {
		// The refreshable ListView's first and last positions are not routes, so the loop reads
		// positions 1 to count-2. Waiting for a count above 2 means at least one route is present,
		// so a list with no routes would make waitUntil time out. For example, two routes give a
		// count of 4.
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.mlvMarketInfo)).getRefreshableView();
		TestSupport.waitUntil(() -> list.getCount() > 2);
		List<String> titles = new ArrayList<>();
		for (int i = 1; i < list.getCount() - 1; i++)
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvTitle)).getText().toString().replaceFirst("^[12] ", ""));
		return titles;
	}

	@Test
	public void shopShowsAgencyAndRouteMenu() throws Exception {
		// Agency 1's header should show its name, its city, four certificate children, and the
		// logo once it has loaded.
		TravelServiceShopActivity shop = shop(1);
		assertEquals("厦门海峡国际旅行社", text(shop, R.id.tvTravelName));
		assertEquals("厦门", text(shop, R.id.tvCityName));
		assertEquals(4, ((LinearLayout) shop.findViewById(R.id.llDetialCert)).getChildCount());
		ImageView logo = shop.findViewById(R.id.ivTravelTrademark);
		// The logo arrives after the text, so its drawable is awaited rather than read at once.
		TestSupport.waitUntil(() -> logo.getDrawable() != null);
		assertEquals(List.of(shop.getString(R.string.travels_hot_recommment), "自由行", "海岛休闲", "山水名胜", "云南",
				shop.getString(R.string.travel_line_all)), menu(shop));
		shop.findViewById(R.id.llTravelServiceTitle).performClick();
		// The title opens the agency detail with the same URL the shop was built from.
		assertEquals(showUrl(1), open(shop, TravelServiceDetialActivity.class).getIntent().getStringExtra("url_detial"));
		shop.findViewById(R.id.llDetialCert).performClick();
		ServiceCertInfoActivity certs = open(shop, ServiceCertInfoActivity.class);
		assertEquals(4, ((LinearLayout) certs.findViewById(R.id.llCertInfos)).getChildCount());
	}

	@Test
	public void hotAndCategoryRowsListTheAgencysRoutes() throws Exception {
		TravelServiceShopActivity shop = shop(1);
		ListView menu = shop.findViewById(R.id.lvTravelLine);
		// Position 0 of the menu is the hot row, and performItemClick works without a row view.
		menu.performItemClick(null, 0, 0);
		TravelServiceDetialLineActivity hot = open(shop, TravelServiceDetialLineActivity.class);
		assertEquals(shop.getString(R.string.travels_hot_recommment), text(hot, R.id.tvTitle));
		assertEquals(6, routes(hot).size());

		// Position 1 is the first category, and its list must hold exactly these two routes in
		// this order.
		menu.performItemClick(null, 1, 1);
		TravelServiceDetialLineActivity category = open(shop, TravelServiceDetialLineActivity.class);
		assertEquals("自由行", text(category, R.id.tvTitle));
		assertEquals(List.of("拉萨七日自由行", "马尔代夫七日自由行"), routes(category));
		ListView list = ((PullToRefreshListView) category.findViewById(R.id.mlvMarketInfo)).getRefreshableView();
		// Position 1 is the first route, just after the non-route first position.
		list.performItemClick(null, 1, 1);
		Intent detail = shadowOf(category).getNextStartedActivityForResult().intent;
		assertEquals(TravelLineDetialActivity.class.getName(), detail.getComponent().getClassName());
		// The detail URL names the route's line_id directly followed by the agency's lxs_id.
		assertTrue(detail.getStringExtra("url_detial").contains("&line_id=1105&lxs_id=1&"));
	}

	@Test
	public void allRoutesAreGroupedAndGroupsOpenAndClose() throws Exception {
		TravelServiceShopActivity shop = shop(1);
		ListView menu = shop.findViewById(R.id.lvTravelLine);
		// The last menu row is the all-routes entry.
		menu.performItemClick(null, menu.getCount() - 1, 0);
		TravelServiceAllLineActivity all = open(shop, TravelServiceAllLineActivity.class);
		ExpandableListView groups = all.findViewById(R.id.elvAllLine);
		// Four collapsed groups are expected once the list has loaded.
		TestSupport.waitUntil(() -> groups.getCount() == 4);
		groups.performItemClick(null, 0, 0);
		assertTrue(groups.isGroupExpanded(0));
		// Expanding group 0 raises the count from 4 to 6, so that group has two children.
		assertEquals(6, groups.getCount());
		groups.performItemClick(null, 0, 0);
		assertFalse(groups.isGroupExpanded(0));
		groups.performItemClick(null, 0, 0);
		// Positions now run: group 0 at 0, its children at 1 and 2, then the next groups. Position
		// 2 is therefore group 0's second child, and its list is for line_id 12.
		groups.performItemClick(null, 2, 2);
		TravelServiceDetialLineActivity child = open(all, TravelServiceDetialLineActivity.class);
		assertEquals(12, child.getIntent().getIntExtra("line_id", 0));
		assertEquals(List.of("武夷山三日游"), routes(child));
		// With group 0 expanded, position 4 is the third group. Clicking it opens a route list
		// titled with the group's name instead of expanding.
		groups.performItemClick(null, 4, 4);
		TravelServiceDetialLineActivity single = open(all, TravelServiceDetialLineActivity.class);
		assertEquals("出境游", text(single, R.id.tvTitle));
		assertEquals(1, routes(single).size());
	}

	@Test
	public void searchInShopListsMatchingRoutes() throws Exception {
		TravelServiceShopActivity shop = shop(1);
		shop.findViewById(R.id.llQuickSearch).performClick();
		TravelServiceLineSearchActivity search = open(shop, TravelServiceLineSearchActivity.class);
		((TextView) search.findViewById(R.id.actvDestinationKey)).setText("鼓浪屿");
		search.findViewById(R.id.llSearch).performClick();
		TravelServiceDetialLineActivity found = open(search, TravelServiceDetialLineActivity.class);
		assertEquals("鼓浪屿", text(found, R.id.tvTitle));
		assertEquals(List.of("鼓浪屿一日游（含轮渡）"), routes(found));
	}

	@Test
	public void agencyWithoutRoutesShowsNoData() throws Exception {
		TravelServiceShopActivity shop = shop(15);
		// An agency with no routes shows the no-data panel in place of the content.
		assertEquals(View.VISIBLE, shop.findViewById(R.id.llDataNull).getVisibility());
		assertEquals(View.GONE, shop.findViewById(R.id.llContent).getVisibility());
		// its all-routes list, opened as the shop opens it, says it has none
		Intent intent = TravelServiceAllLineActivity.newIntent(shop, "http://app.service.example/app.php?ver=1.0"
				+ "&c=ios_lxs&m=ta_route_category&lxs_id=15" + AppConfig.urlSuffix, 15, "深圳");
		// This is built straight from the intent rather than through the menu, because the shop
		// shows no menu for this agency.
		TravelServiceAllLineActivity all = Robolectric.buildActivity(TravelServiceAllLineActivity.class, intent).setup().get();
		TestSupport.waitUntil(() -> all.findViewById(R.id.llWarnDataNull).getVisibility() == View.VISIBLE);
		assertEquals(all.getString(R.string.all_line_no), text(all, R.id.tvWarnContent));
	}

	@Test
	public void withoutAnswerShopOffersReloadAndNoSearchAndAllRoutesCloseTheDialog() throws Exception {
		// The server is stopped before the shop is built, so its only request fails.
		StandInServer.stop();
		TravelServiceShopActivity shop = shop(1);
		assertEquals(View.VISIBLE, shop.findViewById(R.id.llReload).getVisibility());
		shop.findViewById(R.id.llQuickSearch).performClick(); // nothing to search in yet
		// With nothing loaded, quick search starts no activity.
		assertNull(shadowOf(shop).getNextStartedActivityForResult());
		Intent intent = TravelServiceAllLineActivity.newIntent(shop, "http://app.service.example/app.php?ver=1.0"
				+ "&c=ios_lxs&m=ta_route_category&lxs_id=1" + AppConfig.urlSuffix, 1, "厦门");
		TravelServiceAllLineActivity all = Robolectric.buildActivity(TravelServiceAllLineActivity.class, intent).setup().get();
		TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, all.findViewById(R.id.llWarnDataNull).getVisibility());
		// A failed request is reported with error_service, and the dialog has already been closed
		// by then.
		assertEquals(all.getString(R.string.error_service), text(all, R.id.tvWarnContent));

		StandInServer.start();
		// Once the server is back, reload fetches again and the content replaces the reload panel.
		shop.findViewById(R.id.llReloadBtn).performClick();
		TestSupport.waitUntil(() -> shop.findViewById(R.id.llContent).getVisibility() == View.VISIBLE);
		assertEquals("厦门海峡国际旅行社", text(shop, R.id.tvTravelName));
	}

	@Test
	public void allRoutesGivenAnErrorPageShowThatTheyCouldNotBeRead() throws Exception {
		TravelServiceShopActivity shop = shop(1);
		ListView menu = shop.findViewById(R.id.lvTravelLine);
		for (String page : new String[] { "<html><body><h1>502 Bad Gateway</h1></body></html>",
				"<html><body><h1>An error occurred.</h1></body></html>" }) {
			// The click only records an intent. The all-routes activity is built later, inside
			// open(), so its request is made after serveOnly and gets this page.
			menu.performItemClick(null, menu.getCount() - 1, 0);
			TestSupport.serveOnly(page);
			TravelServiceAllLineActivity all = open(shop, TravelServiceAllLineActivity.class);
			TestSupport.waitUntil(() -> all.findViewById(R.id.llWarnDataNull).getVisibility() == View.VISIBLE);
			// Both HTML pages are reported with filter_error, and the dialog has been closed.
			assertEquals(all.getString(R.string.filter_error), text(all, R.id.tvWarnContent));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// The server is started again after each pass, before the menu is used for the next
			// page.
			StandInServer.start();
		}
	}

	@Test
	public void routesWithAnErrorReplyShowNoData() throws Exception {
		// The reply is replaced before the route list is built, so its first request gets this
		// error JSON.
		TestSupport.serveOnly("{\"error\":\"205\"}");
		TravelServiceDetialLineActivity hot = Robolectric.buildActivity(TravelServiceDetialLineActivity.class,
				TravelServiceDetialLineActivity.newKeyIntent(RuntimeEnvironment.getApplication(), 1, null, "厦门")).setup().get();
		TestSupport.waitUntil(() -> hot.findViewById(R.id.llDataNull).getVisibility() == View.VISIBLE);
		// The error reply both shows no-data and closes the loading dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
