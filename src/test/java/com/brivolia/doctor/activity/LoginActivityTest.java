/*
 * Tests the login screen. setUp launches the splash twice, expecting the first-use screen the
 * first time and the login screen the second, and submit fills both fields before pressing the
 * button.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		AppRunner.startHost();
		Activity splash = AppRunner.launch(SplashActivity.class);
		AppRunner.idle(1500);
		// The first launch must land on the first-use screen.
		assertTrue(AppRunner.next() instanceof FirstUseActivity);
		// 第二次启动进入登录页
		splash = AppRunner.launch(SplashActivity.class);
		AppRunner.idle(1500);
		login = AppRunner.next();
	}

	private void submit(String account, String password) {
		((EditText) login.findViewById(R.id.login_accountno)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_btn_submit).performClick();
	}

	@Test
	public void seededDoctorLogsInAndLoadsIntoHome() throws Exception {
		submit("doctor01", "123456");
		// A successful login passes through the loading screen before reaching home.
		Activity loading = AppRunner.waitForNext();
		assertTrue(loading instanceof LoadingActivity);
		assertTrue(AppRunner.waitForNext() instanceof IndexActivity);
	}

	@Test
	public void wrongPasswordStaysOnLogin() throws Exception {
		submit("doctor01", "wrong");
		AppRunner.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A rejected password must start no new screen.
		assertNull(AppRunner.next());
		// An empty account is reported after a plain idle, with no waiting needed.
		submit("", "123456");
		AppRunner.idle();
		assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
	}
}
