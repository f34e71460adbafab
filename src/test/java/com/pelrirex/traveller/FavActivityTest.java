/*
 * Tests the favourites screen and the ways a line reaches it: favouriting from a line's detail,
 * logging in through MyAccountActivity, the local tab (pager position 0) kept in DbControl, and
 * the account tab (position 1) kept by StandInServer. The helpers drive the real home, detail and
 * login screens. settle() pumps the main looper while background threads finish, and tests call it
 * before reading any list. row(), list(), tabView() and more() look only at views that are
 * currently laid out. Failures come from stopping StandInServer, and running() checks that a
 * class's threads have stopped.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrirex.traveller.adapter.FavoritesAdapter;
import com.pelrirex.traveller.cache.DbControl;
import com.pelrirex.traveller.model_new.Favorites;
import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.view.PullDownView;
import com.pelrirex.traveller.view.SwipeyTabs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static com.pelrirex.traveller.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavActivityTest {
	/**
	 * These credentials are registered with addAccount and then typed into the login form.
	 */
	private static final String MOBILE = "13800000001", PASSWORD = "secret1";
	private Application app;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
		app = RuntimeEnvironment.getApplication();
	}

	/** Lets the clock run (the lists post delayed messages) while background work finishes. */
	private static void settle(BooleanSupplier done) throws InterruptedException {
		// Each pass idles 100 ms of looper time, then sleeps 20 ms of real time so background
		// threads can progress. The test fails after 10 s of real time. Because this is a
		// do-while, settle(() -> true) still makes one pass. The final one-second idle runs
		// messages that were posted when done turned true.
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
		} while (!done.getAsBoolean());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private TravellerActivity home() {
		return Robolectric.buildActivity(TravellerActivity.class, new Intent().putExtra("city_name", "厦门")).setup().get();
	}

	/** Opens the line's detail as the line list does and taps its favourite button. */
	private void favouriteFromDetail(int line, int lxs) throws Exception {
		// The URL is built as the line list builds it: line_id, then lxs_id, then
		// AppConfig.TOKEN_PARAM.
		String url = "http://api.travel.example/app.php?ver=1.0&c=ios_xianlu&m=xianlu_show&line_id=" + line
				+ "&lxs_id=" + lxs + AppConfig.TOKEN_PARAM;
		TravelLineDetialActivity detail = Robolectric.buildActivity(TravelLineDetialActivity.class,
				TravelLineDetialActivity.createIntent(app, url, "厦门")).setup().get();
		TextView title = detail.findViewById(R.id.tvDetialTitle);
		// The title filling in shows the detail has loaded, which must happen before the collect
		// button is tapped.
		settle(() -> title.getText().length() > 0);
		// The server's count is taken before the tap so the wait below can see the upload.
		int before = StandInServer.favourites().size();
		detail.findViewById(R.id.ivTravelLineCollect).performClick();
		DbControl db = new DbControl(app);
		// When logged out, only the phone copy is awaited. When logged in, the server's count must
		// also have grown.
		settle(() -> db.hasFavoriteDownloaded("" + line) && (!AppConfig.isLoggedIn || StandInServer.favourites().size() > before));
	}

	/** Fills in and sends the login form the host opened; hands its result back to the host. */
	private void logIn(Activity host) throws Exception {
		// Returns the intent the host started for a result, which must be the login screen.
		IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(MyAccountActivity.class.getName(), started.intent.getComponent().getClassName());
		MyAccountActivity login = Robolectric.buildActivity(MyAccountActivity.class, started.intent).setup().get();
		((EditText) login.findViewById(R.id.etUsername)).setText(MOBILE);
		((EditText) login.findViewById(R.id.etPassword)).setText(PASSWORD);
		login.findViewById(R.id.llLogin).performClick();
		// The login screen finishes itself after a successful login. Its result code and intent
		// are then passed to the host's onActivityResult.
		settle(login::isFinishing);
		shadowOf(host).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		// Clears the application's record of started activities, so later checks on started
		// activities don't see the login intent.
		shadowOf(app).clearNextStartedActivities();
	}

	private FavActivity openFavourites() throws Exception {
		TravellerActivity home = home();
		home.findViewById(R.id.btnFav).performClick();
		// The favourites screen is started for a result from the home's favourites button.
		Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(FavActivity.class.getName(), started.getComponent().getClassName());
		FavActivity fav = Robolectric.buildActivity(FavActivity.class, started).setup().get();
		settle(() -> true);
		return fav;
	}

	/** Logs in from the home's account entry, then favourites the lines from their details (account and phone). */
	private void logInAndFavourite(int... linesAndAgencies) throws Exception {
		// The arguments are line and agency pairs, so an odd count throws at i + 1. With no
		// arguments, the method only logs in.
		StandInServer.addAccount(MOBILE, PASSWORD);
		TravellerActivity home = home();
		home.findViewById(R.id.btnAccount).performClick();
		logIn(home);
		for (int i = 0; i < linesAndAgencies.length; i += 2)
			favouriteFromDetail(linesAndAgencies[i], linesAndAgencies[i + 1]);
	}

	/** A line favourited on the account and deleted from the phone: its account row offers the download. */
	private FavActivity accountRowOffThePhone() throws Exception {
		logInAndFavourite(1004, 3);
		FavActivity fav = openFavourites();
		// A long click followed by confirming the dialog deletes the phone copy. The account tab
		// should then show the row with its download badge.
		row(list(fav, 0), "鼓浪屿两日自由行").findViewById(R.id.llLineDetial).performLongClick();
		confirmCancelDialog();
		settle(() -> true);
		assertFalse(new DbControl(app).hasFavoriteDownloaded("1004"));
		fav.findViewById(R.id.llFavAccount).performClick();
		ListView account = list(fav, 1);
		settle(() -> row(account, "鼓浪屿两日自由行") != null
				&& row(account, "鼓浪屿两日自由行").findViewById(R.id.rlFavCollectState).getVisibility() == View.VISIBLE);
		return fav;
	}

	/** True when code of the class (its threads' runnables) keeps running: no quiet second within 5 s. */
	private static boolean running(Class<?> c) throws InterruptedException {
		// Samples every thread's stack every 50 ms, up to 100 times (about 5 s). Only frames from
		// nested classes (the name with "$") count. quiet counts the samples in a row with no such
		// frame. For example, if the last frame is seen at sample 10 and none at samples 11 to 30,
		// quiet reaches 20 at sample 30 and the method returns false.
		for (int quiet = 0, i = 0; i < 100; i++, Thread.sleep(50)) {
			boolean seen = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				for (StackTraceElement e : t.getStackTrace())
					seen |= e.getClassName().startsWith(c.getName() + "$");
			if ((quiet = seen ? 0 : quiet + 1) == 20)
				return false;
		}
		return true;
	}

	/** The list's "More" footer, when shown. */
	private static View more(ListView list) {
		// The footer is the last laid-out child, and its first child's visibility decides whether
		// More is shown.
		ViewGroup footer = (ViewGroup) list.getChildAt(list.getChildCount() - 1);
		return footer.getChildAt(0).getVisibility() == View.VISIBLE ? footer : null;
	}

	private static View tabView(FavActivity fav, int tab) {
		ViewPager pager = fav.findViewById(R.id.viewpager);
		// Pager fragments are found by the "android:switcher:<pager id>:<position>" tag that
		// FragmentPagerAdapter gives them.
		return fav.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + tab).getView();
	}

	private static ListView list(FavActivity fav, int tab) {
		return ((PullDownView) tabView(fav, tab).findViewById(R.id.pdvFavLists)).getListView();
	}

	/** The shown row whose title is the given one. */
	private static View row(ListView list, String title) {
		// Only laid-out rows are searched, so a row scrolled off screen gives null.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.tvLineTitle);
			if (t != null && title.contentEquals(t.getText()))
				return list.getChildAt(i);
		}
		return null;
	}

	/** The line-type icon a row shows. */
	private static int typeIcon(View row) {
		// getCreatedFromResId gives the drawable resource the icon was loaded from.
		return shadowOf(((ImageView) row.findViewById(R.id.ivLineType)).getDrawable()).getCreatedFromResId();
	}

	private static void confirmCancelDialog() {
		ShadowDialog.getLatestDialog().findViewById(R.id.llConfirm).performClick();
	}

	@Test
	public void localTabListsOpensOfflineAndDeletes() throws Exception {
		// The line is favourited while logged out, so it exists only on the phone.
		favouriteFromDetail(1004, 3);
		FavActivity fav = openFavourites();
		ListView local = list(fav, 0);
		View row = row(local, "鼓浪屿两日自由行");
		assertEquals(R.drawable.label_ziyou, typeIcon(row));

		row.findViewById(R.id.llLineDetial).performClick();
		Intent open = shadowOf(fav).getNextStartedActivityForResult().intent;
		// The server is stopped after the tap but before the detail is built, so the title must
		// come from the copy kept on the phone.
		StandInServer.stop();
		TravelLineDetialActivity detail = Robolectric.buildActivity(TravelLineDetialActivity.class, open).setup().get();
		settle(() -> true);
		assertEquals("鼓浪屿两日自由行", text(detail, R.id.tvDetialTitle));
		StandInServer.start();

		// A long click followed by confirming deletes the local favourite. The no-data panel and a
		// toast follow.
		row.findViewById(R.id.llLineDetial).performLongClick();
		confirmCancelDialog();
		settle(() -> true);
		assertEquals(0, new DbControl(app).getFavoritePage(0).list.size());
		assertEquals(View.VISIBLE, tabView(fav, 0).findViewById(R.id.llDataNull).getVisibility());
		assertEquals(fav.getString(R.string.fav_cancel_successed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uploadAsksForLoginThenAccountHoldsIt() throws Exception {
		StandInServer.addAccount(MOBILE, PASSWORD);
		favouriteFromDetail(1001, 1);
		FavActivity fav = openFavourites();
		// Uploading while logged out toasts collect_login_first and starts the login screen.
		row(list(fav, 0), "鼓浪屿一日游（含轮渡）").findViewById(R.id.rlFavCollectState).performClick();
		assertEquals(fav.getString(R.string.collect_login_first), ShadowToast.getTextOfLatestToast());
		logIn(fav);
		settle(() -> true);
		assertTrue(AppConfig.isLoggedIn);

		View badge = row(list(fav, 0), "鼓浪屿一日游（含轮渡）").findViewById(R.id.rlFavCollectState);
		assertEquals(View.VISIBLE, badge.getVisibility());
		badge.performClick();
		settle(() -> fav.getString(R.string.fav_local_upload_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1001, StandInServer.favourites().values().iterator().next().line_id);
		assertEquals(View.GONE, row(list(fav, 0), "鼓浪屿一日游（含轮渡）").findViewById(R.id.rlFavCollectState).getVisibility());

		fav.findViewById(R.id.llFavAccount).performClick();
		settle(() -> row(list(fav, 1), "鼓浪屿一日游（含轮渡）") != null);
	}

	@Test
	public void tabsFollowSwipesAndTaps() throws Exception {
		FavActivity fav = openFavourites();
		ViewPager pager = fav.findViewById(R.id.viewpager);
		SwipeyTabs strip = fav.findViewById(R.id.swipeytabs);
		assertTrue(strip.getChildAt(0).isSelected());
		assertTrue(pager.beginFakeDrag());
		// Dragging left by 0.8 of the width moves the pager to page 1. The strip's selection and
		// the two indicator icons follow.
		pager.fakeDragBy(-0.8f * pager.getWidth());
		pager.endFakeDrag();
		settle(() -> true);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(strip.getChildAt(1).isSelected());
		assertFalse(strip.getChildAt(0).isSelected());
		assertEquals(View.VISIBLE, fav.findViewById(R.id.ivFavAccount).getVisibility());
		assertEquals(View.GONE, fav.findViewById(R.id.ivFavLocal).getVisibility());
		// Logged out, the account tab asks for a login first.
		assertEquals(View.VISIBLE, tabView(fav, 1).findViewById(R.id.llLoginFirst).getVisibility());

		// Tapping the strip's first child, or the account button, moves the pager as a swipe does.
		strip.getChildAt(0).performClick();
		settle(() -> true);
		assertEquals(0, pager.getCurrentItem());
		assertTrue(strip.getChildAt(0).isSelected());
		assertEquals(View.VISIBLE, fav.findViewById(R.id.ivFavLocal).getVisibility());
		fav.findViewById(R.id.llFavAccount).performClick();
		settle(() -> true);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(strip.getChildAt(1).isSelected());
	}

	@Test
	public void rememberedLoginSignsInWhenTheScreenOpens() throws Exception {
		// The line is favourited before logging in, so it waits on the phone to be uploaded.
		favouriteFromDetail(1002, 2);
		logInAndFavourite();
		// The logged-in flag and the session id are cleared. Opening the screen must sign in again
		// without the login screen, so the upload needs no login.
		AppConfig.setLoggedIn(false);
		AppConfig.setSessionId("");
		FavActivity fav = openFavourites();
		settle(() -> AppConfig.isLoggedIn);
		row(list(fav, 0), "永定土楼一日游").findViewById(R.id.rlFavCollectState).performClick();
		settle(() -> fav.getString(R.string.fav_local_upload_success).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(fav).getNextStartedActivityForResult());
		assertEquals(1002, StandInServer.favourites().values().iterator().next().line_id);
	}

	@Test
	public void accountTabListsOpensAndCancels() throws Exception {
		// Two lines are favourited while logged in, so both are stored on the account.
		logInAndFavourite(1004, 3, 1008, 7);
		FavActivity fav = openFavourites();
		fav.findViewById(R.id.llFavAccount).performClick();
		ListView account = list(fav, 1);
		settle(() -> row(account, "土楼两日自驾游") != null);
		// Account rows use the fav_icon drawables, where local rows use the label drawables.
		assertEquals(R.drawable.fav_icon_ziyou, typeIcon(row(account, "鼓浪屿两日自由行")));
		assertEquals(R.drawable.fav_icon_zijia, typeIcon(row(account, "土楼两日自驾游")));

		row(account, "鼓浪屿两日自由行").findViewById(R.id.llLineDetial).performClick();
		Intent open = shadowOf(fav).getNextStartedActivityForResult().intent;
		assertEquals(TravelLineDetialActivity.class.getName(), open.getComponent().getClassName());
		TravelLineDetialActivity detail = Robolectric.buildActivity(TravelLineDetialActivity.class, open).setup().get();
		settle(() -> ((TextView) detail.findViewById(R.id.tvDetialTitle)).getText().length() > 0);
		assertEquals("鼓浪屿两日自由行", text(detail, R.id.tvDetialTitle));

		// Confirming the cancel removes the line from the server, leaving only 1004.
		row(account, "土楼两日自驾游").findViewById(R.id.llLineDetial).performLongClick();
		confirmCancelDialog();
		settle(() -> row(account, "土楼两日自驾游") == null);
		assertEquals(1004, StandInServer.favourites().values().iterator().next().line_id);
		assertEquals(1, StandInServer.favourites().size());
		assertEquals(fav.getString(R.string.fav_local_cancel_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void accountTabDownloadKeepsItOnThePhone() throws Exception {
		FavActivity fav = accountRowOffThePhone();
		// The badge downloads both the favourite record and the line's offline detail.
		row(list(fav, 1), "鼓浪屿两日自由行").findViewById(R.id.rlFavCollectState).performClick();
		DbControl db = new DbControl(app);
		settle(() -> db.hasOfflineLineDetail("1004"));
		assertTrue(db.hasFavoriteDownloaded("1004"));
		assertEquals(fav.getString(R.string.fav_account_download_successed), ShadowToast.getTextOfLatestToast());

		fav.findViewById(R.id.llFavLocal).performClick();
		settle(() -> row(list(fav, 0), "鼓浪屿两日自由行") != null);
	}

	@Test
	public void downloadGivesUpTheDetailWhenTheServerIsDown() throws Exception {
		FavActivity fav = accountRowOffThePhone();
		StandInServer.stop();
		// With the server down, the favourite record is still written, but no detail is stored.
		// running() shows the adapter's worker has stopped within about 5 s.
		row(list(fav, 1), "鼓浪屿两日自由行").findViewById(R.id.rlFavCollectState).performClick();
		assertFalse(running(FavoritesAdapter.class));
		DbControl db = new DbControl(app);
		assertTrue(db.hasFavoriteDownloaded("1004"));
		assertFalse(db.hasOfflineLineDetail("1004"));
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void accountTabPagesAndGivesUpWhenTheServerIsDown() throws Exception {
		StandInServer.addAccount(MOBILE, PASSWORD);
		DbControl db = new DbControl(app);
		for (int line = 1001; line <= 1011; line++) {
			Favorites f = new Favorites();
			f.line_id = "" + line;
			f.title = "line " + line;
			// Eleven favourites are written straight into the database. Each is given state 0 for
			// AppConfig.userId, which is why each row shows an upload badge.
			db.insertFavorite(f, null);
			db.insertFavoriteState(AppConfig.userId, 0, f.line_id);
			// The inserts are spaced apart in time. The loop below expects 1011 at the top, and
			// only reaches 1001 through More.
			Thread.sleep(2);
		}
		FavActivity fav = openFavourites();
		ListView local = list(fav, 0);
		// Tapping the upload badge while logged out starts the login.
		row(local, "line 1011").findViewById(R.id.rlFavCollectState).performClick();
		logIn(fav);
		settle(() -> true);
		for (int line = 1011; line >= 1001; line--) {
			if (line == 1001) {
				// The first local page holds the ten newest lines, so 1001 needs More.
				more(local).performClick();
				settle(() -> row(local, "line 1001") != null);
			}
			String title = "line " + line;
			row(local, title).findViewById(R.id.rlFavCollectState).performClick();
			settle(() -> row(local, title).findViewById(R.id.rlFavCollectState).getVisibility() == View.GONE);
		}
		assertEquals(11, StandInServer.favourites().size());

		fav.findViewById(R.id.llFavAccount).performClick();
		ListView account = list(fav, 1);
		// The adapter count includes the footer, so a count of 11 with More shown means ten rows
		// on the first account page.
		settle(() -> account.getAdapter().getCount() == 11 && more(account) != null);
		StandInServer.stop();
		// A failed More request leaves the footer in place, and FavoritesFragment's threads stop.
		more(account).performClick();
		settle(() -> more(account) != null);
		assertFalse(running(FavoritesFragment.class));
		StandInServer.start();
		more(account).performClick();
		settle(() -> row(account, "鼓浪屿半日纯玩团") != null);
		// After the retry, 11 rows plus the footer are listed.
		assertEquals(11, account.getAdapter().getCount() - 1);
	}

	/** A finger held on the view past the long-press time, then lifted. */
	private static void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		// The finger goes down at (5, 5) and stays there for a second of looper time, long enough
		// for the long-press callback to fire before the finger is lifted.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void longPressOnEitherTabOnlyAsksToCancel() throws Exception {
		logInAndFavourite(1004, 3);
		FavActivity fav = openFavourites();
		// On both tabs a long press only shows the cancel dialog, and no activity is started.
		longPress(row(list(fav, 0), "鼓浪屿两日自由行").findViewById(R.id.llLineDetial));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(fav).getNextStartedActivityForResult());
		ShadowDialog.getLatestDialog().dismiss();

		fav.findViewById(R.id.llFavAccount).performClick();
		ListView account = list(fav, 1);
		settle(() -> row(account, "鼓浪屿两日自由行") != null);
		longPress(row(account, "鼓浪屿两日自由行").findViewById(R.id.llLineDetial));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(fav).getNextStartedActivityForResult());
	}

	@Test
	public void accountReplyWithoutAListShowsNoFavourites() throws Exception {
		logInAndFavourite();
		// A reply with nextpage but no list must give the account tab's no-data panel.
		TestSupport.serveOnly("{\"nextpage\":0}");
		FavActivity fav = openFavourites();
		fav.findViewById(R.id.llFavAccount).performClick();
		settle(() -> tabView(fav, 1).findViewById(R.id.llDataNull).getVisibility() == View.VISIBLE);
	}
}
