/*
 * Tests registration from the account screen: asking for an SMS code, registering with it, and the
 * refusals for a malformed number, a registered number, a wrong code and no server reply. Each
 * step types into fields and compares the toast from tap with the expected string. The server's
 * account map shows whether an account was created.
 */
package com.pelrirex.traveller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static com.pelrirex.traveller.MyAccountActivityTest.*;
import static org.junit.Assert.*;

/** Registering from the account screen: the SMS code, the account, the refusals. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountRegistActivityTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.freshStart();
	}

	static MyAccountRegistActivity openRegist() throws Exception {
		MyAccountActivity account = openAccount();
		account.findViewById(R.id.llRegist).performClick();
		return Robolectric.buildActivity(MyAccountRegistActivity.class,
				waitStarted(account, MyAccountRegistActivity.class)).setup().get();
	}

	@Test
	public void registerWithCodeThenLogInWithThatPasswordOnly() throws Exception {
		MyAccountRegistActivity reg = openRegist();
		fill(reg, R.id.etTelephone, TEL);
		assertEquals(reg.getString(R.string.regist_auth_code_sended), tap(reg, R.id.llAuthCodeGet));
		// The code the server sent to TEL after the tap above.
		fill(reg, R.id.etAuthCode, StandInServer.lastSms(TEL));
		fill(reg, R.id.etPassword, PWD);
		assertEquals(reg.getString(R.string.regist_successed), tap(reg, R.id.llRegist));
		assertEquals(TEL, StandInServer.accounts().values().iterator().next().mobiletel);

		// The first password must be refused and the second must log in.
		onlyPasswordLogsIn("other12", PWD);
	}

	@Test
	public void refusalsShowTheirToasts() throws Exception {
		StandInServer.addAccount(TEL, PWD);
		MyAccountRegistActivity reg = openRegist();
		// Only ten digits, so refused before any code is sent.
		fill(reg, R.id.etTelephone, "2380013800");
		assertEquals(reg.getString(R.string.regist_auth_code_tel_error), tap(reg, R.id.llAuthCodeGet));
		fill(reg, R.id.etTelephone, TEL);
		assertEquals(reg.getString(R.string.regist_auth_code_tel_registed), tap(reg, R.id.llAuthCodeGet));
		fill(reg, R.id.etPassword, PWD);
		// TEL already has the account added at the start, so registering it is refused.
		assertEquals(reg.getString(R.string.regist_tel_exist), tap(reg, R.id.llRegist));

		String tel = "13900139000";
		fill(reg, R.id.etTelephone, tel);
		tap(reg, R.id.llAuthCodeGet);
		// Whatever code was sent, this picks the other of the two values, so the entry is always
		// wrong.
		fill(reg, R.id.etAuthCode, StandInServer.lastSms(tel).equals("000000") ? "000001" : "000000");
		assertEquals(reg.getString(R.string.regist_auth_code_wrong), tap(reg, R.id.llRegist));
		// Only the account added at the start; none of the refusals created one.
		assertEquals(1, StandInServer.accounts().size());
	}

	@Test
	public void noReplyShowsTimeOut() throws Exception {
		MyAccountRegistActivity reg = openRegist();
		StandInServer.stop();
		fill(reg, R.id.etTelephone, TEL);
		// Any code will do: the server is stopped, so the request times out before the code
		// matters.
		fill(reg, R.id.etAuthCode, "123456");
		fill(reg, R.id.etPassword, PWD);
		assertEquals(reg.getString(R.string.time_out), tap(reg, R.id.llRegist));
	}
}
