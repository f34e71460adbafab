/*
 * Drives the password screens through Robolectric: the forgotten-password screen reached from the
 * account page, and the edit screen reached from the logged-in page. Each is opened by clicking
 * its entry and building the activity from the intent that click started. Tests seed accounts in
 * StandInServer, fill fields and compare the toast text that tap returns. onlyPasswordLogsIn then
 * checks that the first password is refused and the second one logs in. Uncaught exceptions from
 * any thread are collected, so the time-out test can assert that none happened.
 */
package com.pelrirex.traveller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInServer;

import static com.pelrirex.traveller.MyAccountActivityTest.*;
import static org.junit.Assert.*;

/** A forgotten password reset by SMS code, and a password changed from the account page. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountPasswordTest {
	static final String NEW = "newpass1";
	/**
	 * A copy-on-write list, because the handler may add to it from background threads while the
	 * test thread reads it.
	 */
	private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
	private Thread.UncaughtExceptionHandler handler;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
		// Keeps the previous default handler so tearDown can put it back; otherwise the collecting
		// handler would stay installed for later tests in the same JVM.
		handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
	}

	@After
	public void tearDown() {
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	/**
	 * The click only records a started intent; waitStarted returns it, and the screen is built
	 * from it so the extras set by the account page reach it.
	 */
	static MyAccountForgetPwdActivity openForgetPwd() throws Exception {
		MyAccountActivity account = openAccount();
		account.findViewById(R.id.llForgetPwd).performClick();
		return Robolectric.buildActivity(MyAccountForgetPwdActivity.class,
				waitStarted(account, MyAccountForgetPwdActivity.class)).setup().get();
	}

	static MyAccountEditPwdActivity openEditPwd() throws Exception {
		// The edit entry is on the logged-in page, so this signs in with TEL and PWD first.
		MyAccountLoginActivity page = loggedIn(TEL, PWD);
		page.findViewById(R.id.llEditPwd).performClick();
		return Robolectric.buildActivity(MyAccountEditPwdActivity.class,
				waitStarted(page, MyAccountEditPwdActivity.class)).setup().get();
	}

	@Test
	public void forgottenPasswordIsResetByCode() throws Exception {
		StandInServer.addAccount(TEL, PWD);
		MyAccountForgetPwdActivity forget = openForgetPwd();
		fill(forget, R.id.etTelephone, TEL);
		assertEquals(forget.getString(R.string.regist_auth_code_sended), tap(forget, R.id.llAuthCodeGet));
		// lastSms returns the code the server sent to TEL, which exists only after the send-code
		// tap above.
		fill(forget, R.id.etAuthCode, StandInServer.lastSms(TEL));
		fill(forget, R.id.etPassword, NEW);
		// A confirmation that differs from NEW must be refused before any reset happens.
		fill(forget, R.id.etPasswordConfirm, "newpass2");
		assertEquals(forget.getString(R.string.editpwd_two_pwd_different), tap(forget, R.id.llPwdRequestConfirm));
		fill(forget, R.id.etPasswordConfirm, NEW);
		assertEquals(forget.getString(R.string.forget_pwd_successed), tap(forget, R.id.llPwdRequestConfirm));
		onlyPasswordLogsIn(PWD, NEW);
	}

	@Test
	public void unknownNumberOrWrongCodeIsRefused() throws Exception {
		StandInServer.addAccount(TEL, PWD);
		MyAccountForgetPwdActivity forget = openForgetPwd();
		// No account exists for this number, so sending a code is refused.
		fill(forget, R.id.etTelephone, "13900139000");
		assertEquals(forget.getString(R.string.regist_tel_error), tap(forget, R.id.llAuthCodeGet));
		fill(forget, R.id.etTelephone, TEL);
		tap(forget, R.id.llAuthCodeGet);
		// Picks whichever of two codes differs from the one sent, so the entered code is wrong
		// whatever the server produced.
		fill(forget, R.id.etAuthCode, StandInServer.lastSms(TEL).equals("000000") ? "000001" : "000000");
		fill(forget, R.id.etPassword, NEW);
		fill(forget, R.id.etPasswordConfirm, NEW);
		assertEquals(forget.getString(R.string.regist_auth_code_wrong), tap(forget, R.id.llPwdRequestConfirm));
	}

	@Test
	public void passwordChangedWhileLoggedIn() throws Exception {
		MyAccountEditPwdActivity edit = openEditPwd();
		fill(edit, R.id.etOldPwd, PWD);
		// New equal to old is refused first; the wrong-old case follows, then success with the
		// same new values.
		fill(edit, R.id.etNewPwd, PWD);
		fill(edit, R.id.etNewPwdConfirm, PWD);
		assertEquals(edit.getString(R.string.editpwd_new_equals_old), tap(edit, R.id.llPwdEditConfirm));
		fill(edit, R.id.etOldPwd, "wrong12");
		fill(edit, R.id.etNewPwd, NEW);
		fill(edit, R.id.etNewPwdConfirm, NEW);
		assertEquals(edit.getString(R.string.editpwd_old_pwd_error), tap(edit, R.id.llPwdEditConfirm));
		fill(edit, R.id.etOldPwd, PWD);
		assertEquals(edit.getString(R.string.editpwd_successed), tap(edit, R.id.llPwdEditConfirm));
		onlyPasswordLogsIn(PWD, NEW);
	}

	@Test
	public void noReplyShowsTimeOutWithoutCrash() throws Exception {
		MyAccountEditPwdActivity edit = openEditPwd();
		// Both screens are opened while the server still runs; the edit screen needs a login
		// first.
		MyAccountForgetPwdActivity forget = openForgetPwd();
		StandInServer.stop();
		fill(edit, R.id.etOldPwd, PWD);
		fill(edit, R.id.etNewPwd, NEW);
		fill(edit, R.id.etNewPwdConfirm, NEW);
		assertEquals(edit.getString(R.string.time_out), tap(edit, R.id.llPwdEditConfirm));
		fill(forget, R.id.etTelephone, TEL);
		// Read through edit's resources; both screens share the app's string table.
		assertEquals(edit.getString(R.string.time_out), tap(forget, R.id.llAuthCodeGet));
		fill(forget, R.id.etPassword, NEW);
		fill(forget, R.id.etPasswordConfirm, NEW);
		assertEquals(edit.getString(R.string.time_out), tap(forget, R.id.llPwdRequestConfirm));
		// Gives late replies on background threads time to throw before crashes is checked.
		Thread.sleep(300);
		assertEquals(List.of(), crashes);
	}
}
