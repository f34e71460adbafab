/*
 * Tests logging in, automatic log-in and logging out, starting from the home screen's account
 * button. The static helpers here (openAccount, logIn, loggedIn, waitStarted, tap and restartApp)
 * are also used by other test classes. restartApp imitates a new start of the app: it clears what
 * AppConfig holds in memory and runs the application's onCreate again, so the saved login can be
 * tested on its own. TEL and PWD are the account that most tests register on StandInServer before
 * logging in.
 */
package com.pelrirex.traveller;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pelrirex.traveller.util.AppConfig;
import com.pelrirex.traveller.util.MyApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static com.pelrirex.traveller.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Log in, auto log-in and log out, from the home's account entry. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountActivityTest {
	static final String TEL = "13800138000", PWD = "secret1";

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	/** The home's account entry, started as the home starts it. */
	static MyAccountActivity openAccount() {
		// Clears the started activities left by earlier steps, so they are not read as the intent
		// the account button starts.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		TravellerActivity home = Robolectric.buildActivity(TravellerActivity.class,
				new Intent().putExtra("city_name", "厦门")).setup().get();
		home.findViewById(R.id.btnAccount).performClick();
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(MyAccountActivity.class, intent).setup().get();
	}

	/** Fills the form and taps log in (auto-login box as given); waits until the screen finishes or a toast shows. */
	static void logIn(MyAccountActivity account, String name, String pwd, boolean auto) throws Exception {
		((EditText) account.findViewById(R.id.etUsername)).setText(name);
		((EditText) account.findViewById(R.id.etPassword)).setText(pwd);
		((CheckBox) account.findViewById(R.id.cbLoginAuto)).setChecked(auto);
		// The toast is cleared first, so a toast left from an earlier attempt cannot end the wait.
		// The wait ends on success, when the screen finishes, or on failure, when a toast shows.
		ShadowToast.reset();
		account.findViewById(R.id.llLogin).performClick();
		waitUntil(() -> account.isFinishing() || ShadowToast.getLatestToast() != null);
	}

	/** A registered account logged in from the home (auto-login unticked): its account page. */
	static MyAccountLoginActivity loggedIn(String tel, String pwd) throws Exception {
		StandInServer.addAccount(tel, pwd);
		MyAccountActivity account = openAccount();
		logIn(account, tel, pwd, false);
		// The toast text is the assertion message, so a failed log-in shows why it failed.
		assertTrue(ShadowToast.getTextOfLatestToast(), account.isFinishing());
		return Robolectric.buildActivity(MyAccountLoginActivity.class, next(account)).setup().get();
	}

	/** Waits until the screen has started the given screen; its intent. */
	static Intent waitStarted(Activity a, Class<?> screen) throws Exception {
		// peekNextStartedActivity only looks and removes nothing. The wait goes on until that
		// intent is for the expected screen, and next(a) then takes it.
		waitUntil(() -> {
			Intent i = shadowOf(a).peekNextStartedActivity();
			return i != null && screen.getName().equals(i.getComponent().getClassName());
		});
		return next(a);
	}

	/** The screen started last. */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Taps the view and waits for the toast it leads to; its text. */
	static String tap(Activity a, int id) throws Exception {
		// Resets toasts first so the toast returned is the one this tap caused.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		waitUntil(() -> ShadowToast.getLatestToast() != null);
		return toast();
	}

	static void fill(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Of the two passwords for TEL, the first is refused and only the second logs in. */
	static void onlyPasswordLogsIn(String refused, String accepted) throws Exception {
		MyAccountActivity account = openAccount();
		logIn(account, TEL, refused, false);
		assertEquals(account.getString(R.string.pwd_error), toast());
		logIn(account, TEL, accepted, false);
		assertTrue(account.isFinishing());
	}

	/** Runs what a new start of the app does with the saved login: forget the in-memory state, reload it. */
	static void restartApp() {
		// These AppConfig values are set to empty and logged-out, so only the saved login can
		// bring them back when onCreate runs.
		AppConfig.setSessionId("");
		AppConfig.setCookie("");
		AppConfig.setLoggedIn(false);
		AppConfig.setUid("");
		AppConfig.setUserToken("");
		MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
		// The three databases are closed first, so that onCreate, run a second time on the same
		// application, starts from closed databases.
		app.keySearchDatabase.close();
		app.offlineDatabase.close();
		app.provinceDatabase.close();
		app.onCreate();
	}

	@Test
	public void logInOpensAccountPage() throws Exception {
		standin.Store.Account a = StandInServer.addAccount(TEL, PWD);
		MyAccountActivity account = openAccount();
		logIn(account, TEL, PWD, true);
		assertTrue(toast(), account.isFinishing());
		// A successful log-in finishes the login screen and starts the account page.
		assertEquals(MyAccountLoginActivity.class.getName(), next(account).getComponent().getClassName());
		assertTrue(AppConfig.isLoggedIn);
		assertEquals("" + a.uid, AppConfig.userId);
		// The token that signs requests is the one the server issued.
		assertEquals(a.user_token, AppConfig.userToken);
		// Signed in with the box ticked, the account entry goes straight to the account page.
		MyAccountActivity again = openAccount();
		waitUntil(again::isFinishing);
		assertEquals(MyAccountLoginActivity.class.getName(), next(again).getComponent().getClassName());
	}

	@Test
	public void aPhoneWithoutWifiLogsInOverMobileData() throws Exception {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		// Sets Wi-Fi to no network info, so the log-in must go over mobile data.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		StandInServer.addAccount(TEL, PWD);
		MyAccountActivity account = openAccount();
		logIn(account, TEL, PWD, false);
		assertTrue(toast(), account.isFinishing());
	}

	@Test
	public void emptyFieldOrWrongPasswordShowsToastAndStays() throws Exception {
		StandInServer.addAccount(TEL, PWD);
		MyAccountActivity account = openAccount();
		// The checks come in order: an empty password gives login_empty, a wrong password gives
		// pwd_error, and an unknown phone number gives name_no_exits. None of them logs in.
		logIn(account, TEL, "", true);
		assertEquals(account.getString(R.string.login_empty), toast());
		logIn(account, TEL, "other1", true);
		assertEquals(account.getString(R.string.pwd_error), toast());
		logIn(account, "13900139000", PWD, true);
		assertEquals(account.getString(R.string.name_no_exits), toast());
		assertFalse(account.isFinishing());
		assertFalse(AppConfig.isLoggedIn);
	}

	@Test
	public void savedLoginLogsInByItselfAndFinishes() throws Exception {
		StandInServer.addAccount(TEL, PWD);
		// Logs in with auto-login ticked; after restartApp, only the saved login is left.
		logIn(openAccount(), TEL, PWD, true);
		restartApp();
		MyAccountActivity account = openAccount();
		// It closes: Back from the account page does not land on a screen that opens it again.
		waitUntil(account::isFinishing);
		MyAccountLoginActivity page = Robolectric.buildActivity(MyAccountLoginActivity.class, next(account)).setup().get();
		// The automatic log-in shows login_succeed, and its session is accepted by the server,
		// because the profile screen opens.
		assertEquals(account.getString(R.string.login_succeed), toast());
		// The session is the account's: its profile opens.
		page.findViewById(R.id.llProfile).performClick();
		waitStarted(page, MyAccountProfileActivity.class);
	}

	@Test
	public void untickedAutoLoginIsKeptAndNotUsed() throws Exception {
		StandInServer.addAccount(TEL, PWD);
		logIn(openAccount(), TEL, PWD, false);
		restartApp();
		MyAccountActivity account = openAccount();
		// After a restart the box stays unticked, and no uchAuth value was brought back, so no
		// automatic log-in happens.
		assertFalse(((CheckBox) account.findViewById(R.id.cbLoginAuto)).isChecked());
		assertEquals("", AppConfig.uchAuth);
	}

	@Test
	public void logOutClearsSessionAndCookieAndShowsLogin() throws Exception {
		StandInServer.addAccount(TEL, PWD);
		MyAccountActivity account = openAccount();
		logIn(account, TEL, PWD, true);
		MyAccountLoginActivity page = Robolectric.buildActivity(MyAccountLoginActivity.class, next(account)).setup().get();
		page.findViewById(R.id.llLogout).performClick();
		waitUntil(page::isFinishing);
		assertEquals(MyAccountActivity.class.getName(), next(page).getComponent().getClassName());
		// Logging out clears the login flag, the session, uchAuth and the saved cookie, and then
		// starts the login screen again.
		assertFalse(AppConfig.isLoggedIn);
		assertEquals("", AppConfig.sessionId);
		assertEquals("", AppConfig.uchAuth);
		assertEquals("", page.getSharedPreferences("cookie", 0).getString("cookie_content", null));
	}
}
