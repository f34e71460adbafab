/*
 * Robolectric tests of the line detail screen, reached from the nearby tours list: its content,
 * sections that open and close, calls and links to the agency, sharing, favourites and booking.
 * Signed in, favourites are stored in the account on StandInServer; signed out, they are kept in
 * the local database. A locally kept favourite must still open with the server stopped. Sign-in
 * goes through MyAccountActivity as a user would, and results are passed between screens by hand
 * with receiveResult.
 */
package com.pelrirex.traveller;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.model_new.OrderBook;
import com.pelrirex.traveller.model_new.PriceList;
import com.pelrirex.traveller.model_new.TravelLineItemInfo;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.view.PullDownView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInServer;
import standin.Store;

import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TravelLineDetialActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/** Home, nearby lines, the row of that line: the detail screen once it shows the line. */
	static TravelLineDetialActivity openFromList(int lineId) throws Exception {
		TravelLineActivity list = TravelLineActivityTest.fromHome(R.id.btnCircum);
		List<TravelLineItemInfo> rows = TravelLineActivityTest.waitRows(list, 10);
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).line_id == lineId) TravelLineActivityTest.list(list).performItemClick(null, i, 0);
		Intent i = shadowOf(list).getNextStartedActivityForResult().intent;
		TravelLineDetialActivity d = Robolectric.buildActivity(TravelLineDetialActivity.class, i).setup().get();
		TestSupport.waitUntil(() -> text(d, R.id.tvTraffic).length() > 0);
		return d;
	}

	static int shown(android.app.Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	@Test
	public void showsTheLineAndItsSectionsOpenAndClose() throws Exception {
		TravelLineDetialActivity d = openFromList(1001);
		assertTrue(text(d, R.id.tvDetialTitle).endsWith("鼓浪屿一日游（含轮渡）"));
		assertEquals(View.VISIBLE, shown(d, R.id.ivPayOnline));
		// The style label is checked by the resource id Robolectric records for the drawable.
		assertEquals(R.drawable.label_gentuan, shadowOf(((ImageView) d.findViewById(R.id.ivTravelStyle)).getDrawable()).getCreatedFromResId());
		assertEquals("168", text(d, R.id.tvPriceCnCn));
		assertEquals("￥220", text(d, R.id.tvRealPirce));
		assertEquals("轮渡", text(d, R.id.tvTraffic));
		assertEquals("Departs every day", text(d, R.id.tvFatuan));
		assertEquals("厦门海峡国际旅行社", text(d, R.id.tvDetialServiceName));
		assertEquals(4, ((LinearLayout) d.findViewById(R.id.llDetialCert)).getChildCount());
		TestSupport.waitUntil(() -> ((ImageView) d.findViewById(R.id.ivIcon)).getDrawable() instanceof BitmapDrawable);

		assertEquals(View.VISIBLE, shown(d, R.id.tvDetialCharacteristic));
		assertEquals("专业导游讲解\n含往返轮渡船票", text(d, R.id.tvDetialCharacteristic));
		// The characteristics section starts open and a tap closes it; the other four start
		// closed.
		d.findViewById(R.id.llDetialCharacteristic).performClick();
		assertEquals(View.GONE, shown(d, R.id.tvDetialCharacteristic));
		// Each entry lists a header, its content view and the number of rows the content gets. One
		// tap opens it with those rows, and a second tap closes it.
		int[][] sections = {{R.id.llDetialRfJourney, R.id.llDetialRfJourneyContent, 1},
				{R.id.llPriceExplain, R.id.llPriceExplainContent, 2}, {R.id.llOrderGuide, R.id.llOrderGuideContent, 3},
				{R.id.llTravelService, R.id.llTravelServiceContent, 1}};
		for (int[] s : sections) {
			assertEquals(View.GONE, shown(d, s[1]));
			d.findViewById(s[0]).performClick();
			assertEquals(View.VISIBLE, shown(d, s[1]));
			assertEquals(s[2], ((LinearLayout) d.findViewById(s[1])).getChildCount());
			d.findViewById(s[0]).performClick();
			assertEquals(View.GONE, shown(d, s[1]));
		}
		assertEquals("厦门—鼓浪屿", text(d, R.id.tvRFJourneyTitle));
		assertEquals("0592-5100001 13906000001", text(d, R.id.tvDetialTravelServiceTel));
	}

	@Test
	public void callsAgencyOpensItsPageAndShares() throws Exception {
		TravelLineDetialActivity d = openFromList(1001);
		// The phone row opens the dialer (ACTION_DIAL, not a call) with only the first of the
		// numbers shown together in one text.
		d.findViewById(R.id.llDetilTel).performClick();
		Intent dial = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0592-5100001", dial.getDataString());
		// Agency 1 opens the shop screen and agency 2 the plain detail screen, each with its
		// lxs_id in the URL.
		d.findViewById(R.id.llLineDetialService).performClick();
		Intent shop = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(TravelServiceShopActivity.class.getName(), shop.getComponent().getClassName());
		assertTrue(shop.getStringExtra("url_detial").contains("m=lxs_show&lxs_id=1&"));
		d.findViewById(R.id.ivTravelLineShare).performClick();
		Intent share = shadowOf(d).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("鼓浪屿一日游（含轮渡）", share.getStringExtra("line_title"));

		TravelLineDetialActivity other = openFromList(1002);
		other.findViewById(R.id.llLineDetialService).performClick();
		Intent detail = shadowOf(other).getNextStartedActivityForResult().intent;
		assertEquals(TravelServiceDetialActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getStringExtra("url_detial").contains("m=lxs_show&lxs_id=2&"));
	}

	/** Signs in through the account screen opened from the home, as a user would. */
	static int logIn() throws Exception {
		// The account is created on StandInServer first, and its uid is returned so favourites can
		// be matched to the user.
		int uid = StandInServer.addAccount("13900000001", "secret1").uid;
		TravellerActivity home = Robolectric.buildActivity(TravellerActivity.class,
				new Intent().putExtra("city_name", "厦门")).setup().get();
		home.findViewById(R.id.btnAccount).performClick();
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class,
				shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
		signIn(account);
		return uid;
	}

	static void signIn(MyAccountActivity account) throws Exception {
		((EditText) account.findViewById(R.id.etUsername)).setText("13900000001");
		((EditText) account.findViewById(R.id.etPassword)).setText("secret1");
		// Sign-in counts as done once the account screen finishes itself.
		account.findViewById(R.id.llLogin).performClick();
		TestSupport.waitUntil(account::isFinishing);
	}

	static int icon(TravelLineDetialActivity d) {
		// The collect icon's state is read as the resource it was created from.
		return shadowOf(((ImageView) d.findViewById(R.id.ivTravelLineCollect)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void favouriteWhenSignedInGoesToTheAccount() throws Exception {
		int uid = logIn();
		TravelLineDetialActivity d = openFromList(1003);
		// A favourite hint shows on the first visit and a tap hides it; it is gone on the second
		// visit.
		assertEquals(View.VISIBLE, shown(d, R.id.ivFavGuide));
		d.findViewById(R.id.ivFavGuide).performClick();
		assertEquals(View.GONE, shown(d, R.id.ivFavGuide));
		assertEquals(R.drawable.detial_favorite_nocollected, icon(d));
		d.findViewById(R.id.ivTravelLineCollect).performClick();
		// Signed in, the favourite is stored on the server under the user's uid, and the icon
		// switches to collected.
		TestSupport.waitUntil(() -> StandInServer.favourites().size() == 1);
		TestSupport.waitUntil(() -> "Added to favourites".equals(ShadowToast.getTextOfLatestToast()));
		Store.Fav fav = StandInServer.favourites().values().iterator().next();
		assertEquals(uid, fav.uid);
		assertEquals(1003, fav.line_id);
		assertEquals(R.drawable.detial_favorite_collected, icon(d));

		TravelLineDetialActivity again = openFromList(1003);
		// Opening the same line again reads the favourite back: the hint is gone and the icon
		// shows collected.
		assertEquals(View.GONE, shown(again, R.id.ivFavGuide));
		assertEquals(R.drawable.detial_favorite_collected, icon(again));
		again.findViewById(R.id.ivTravelLineCollect).performClick();
		TestSupport.waitUntil(() -> "Removed".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(StandInServer.favourites().isEmpty());
		assertEquals(R.drawable.detial_favorite_nocollected, icon(again));
		// Back is delivered through onKeyUp, and the screen's result code is read afterwards.
		again.onKeyUp(KeyEvent.KEYCODE_BACK, null);
		assertEquals(11, shadowOf(again).getResultCode());
	}

	@Test
	public void favouriteWhenSignedOutStaysOnThePhone() throws Exception {
		TravelLineDetialActivity d = openFromList(1003);
		d.findViewById(R.id.ivTravelLineCollect).performClick();
		TestSupport.waitUntil(() -> "Added to favourites".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.detial_favorite_collected, icon(d));
		// Signed out, the line is recorded in the local database and nothing reaches the server;
		// removing it deletes that record again.
		assertTrue(DbControl.getInstance(d).hasFavoriteDownloaded("1003"));
		assertTrue(StandInServer.favourites().isEmpty());
		d.findViewById(R.id.ivTravelLineCollect).performClick();
		TestSupport.waitUntil(() -> "Removed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.detial_favorite_nocollected, icon(d));
		assertFalse(DbControl.getInstance(d).hasFavoriteDownloaded("1003"));
	}

	@Test
	public void bookingSignsInFirstThenOpensTheOrderForm() throws Exception {
		StandInServer.addAccount("13900000001", "secret1");
		TravelLineDetialActivity d = openFromList(1002);
		// Booking while signed out shows a toast and starts the account screen for a result
		// instead of the order form.
		d.findViewById(R.id.llDetilOrder).performClick();
		TestSupport.waitUntil(() -> shadowOf(d).peekNextStartedActivityForResult() != null);
		assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
		IntentForResult login = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(MyAccountActivity.class.getName(), login.intent.getComponent().getClassName());
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, login.intent).setup().get();
		signIn(account);
		// The account screen's real result is handed back, after which the detail screen moves on
		// to the order form without a second tap.
		shadowOf(d).receiveResult(login.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
		TestSupport.waitUntil(() -> shadowOf(d).peekNextStartedActivityForResult() != null);
		Intent order = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
		// The order form gets the booking as Serializable extras, carrying the line, the signed-in
		// number, a non-empty price list and the agency id.
		OrderBook book = (OrderBook) order.getSerializableExtra("orderbook");
		assertEquals(1002, book.line_info.id);
		assertEquals("13900000001", book.mobiletel);
		assertFalse(((PriceList) order.getSerializableExtra("pricelist")).price.isEmpty());
		assertEquals(2, order.getIntExtra("lxs_id", 0));
	}

	@Test
	public void phoneFavouriteOpensOfflineFromItsCachedDetail() throws Exception {
		TravelLineDetialActivity d = openFromList(1003);
		// Waiting for the picture before collecting lets the offline check at the end expect it.
		TestSupport.waitUntil(() -> ((ImageView) d.findViewById(R.id.ivIcon)).getDrawable() instanceof BitmapDrawable);
		d.findViewById(R.id.ivTravelLineCollect).performClick();
		TestSupport.waitUntil(() -> DbControl.getInstance(d).hasFavoriteDownloaded("1003"));

		TravellerActivity home = Robolectric.buildActivity(TravellerActivity.class,
				new Intent().putExtra("city_name", "厦门")).setup().get();
		home.findViewById(R.id.btnFav).performClick();
		FavActivity fav = Robolectric.buildActivity(FavActivity.class,
				shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
		ListView local = ((PullDownView) fav.findViewById(R.id.pdvFavLists)).getListView();
		TestSupport.waitUntil(() -> local.getAdapter() != null && local.getChildCount() > 0);
		// The server stops only after the favourites list is shown, so the detail opened next can
		// come only from what was kept.
		StandInServer.stop();
		local.getChildAt(0).findViewById(R.id.llLineDetial).performClick();
		Intent offline = shadowOf(fav).getNextStartedActivityForResult().intent;
		TravelLineDetialActivity o = Robolectric.buildActivity(TravelLineDetialActivity.class, offline).setup().get();
		assertTrue(text(o, R.id.tvDetialTitle).endsWith("武夷山三日游"));
		assertEquals("动车", text(o, R.id.tvTraffic));
		assertEquals(3, ((LinearLayout) o.findViewById(R.id.llDetialRfJourneyContent)).getChildCount());
		assertTrue(((ImageView) o.findViewById(R.id.ivIcon)).getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.detial_favorite_collected, icon(o));
	}

	@Test
	public void expiredLineOffersReload() throws Exception {
		Intent i = TravelLineDetialActivity.createIntent(RuntimeEnvironment.getApplication(),
				"http://api.travel.example/app.php?ver=1.0&c=ios_xianlu&m=xianlu_show&line_id=1014&lxs_id=1"
						+ AppConfig.TOKEN_PARAM, "厦门");
		TravelLineDetialActivity d = Robolectric.buildActivity(TravelLineDetialActivity.class, i).setup().get();
		TestSupport.waitUntil(() -> shown(d, R.id.llReload) == View.VISIBLE);
		assertEquals("This route has expired", ShadowToast.getTextOfLatestToast());
		// The loading dialog must close along with the reload view being shown.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void favouriteAlreadyInTheAccountIsReported() throws Exception {
		logIn();
		// Both screens open while the line is not yet collected. Adding from the second and then
		// from the first makes the server report a duplicate, and only one favourite exists.
		TravelLineDetialActivity first = openFromList(1003), second = openFromList(1003);
		second.findViewById(R.id.ivTravelLineCollect).performClick();
		TestSupport.waitUntil(() -> StandInServer.favourites().size() == 1);
		first.findViewById(R.id.ivTravelLineCollect).performClick();
		TestSupport.waitUntil(() -> "Already in favourites".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, StandInServer.favourites().size());
	}

	@Test
	public void withoutAnswerBookingClosesItsDialogAndTheLineOffersReload() throws Exception {
		logIn();
		TravelLineDetialActivity d = openFromList(1002);
		StandInServer.stop();
		d.findViewById(R.id.llDetilOrder).performClick();
		// With no server, the booking request ends in the network error toast and a closed dialog.
		TestSupport.waitUntil(() -> d.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
		TestSupport.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

		// A new screen built from the same intent finds no server, so it shows the reload view and
		// closes its dialog. A reload after the restart then fills the detail content.
		TravelLineDetialActivity again = Robolectric.buildActivity(TravelLineDetialActivity.class, d.getIntent()).setup().get();
		TestSupport.waitUntil(() -> shown(again, R.id.llReload) == View.VISIBLE && !ShadowDialog.getLatestDialog().isShowing());
		StandInServer.start();
		again.findViewById(R.id.llReloadBtn).performClick();
		TestSupport.waitUntil(() -> text(again, R.id.tvTraffic).length() > 0);
		assertEquals(View.VISIBLE, shown(again, R.id.llDetailContent));
	}
}
