/*
 * Robolectric tests that drive the doctor app's account screens end to end against the in-process
 * backend: registering, resetting a password from two screens, binding a mobile at login, and
 * changing the password followed by logout. Each test starts the host fresh, types and clicks by
 * view id, then waits for toasts, started activities or backend records. Some steps swap a backend
 * route for one that answers with an empty body to test error handling. tearDown puts every
 * swapped route back and removes the security manager.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.brivolia.doctor.refactor.core.activity.FragmentContainerActivity;
import com.google.gson.JsonObject;
import com.tencent.imsdk.TIMManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.HashMap;
import java.util.Map;

import backend.AccessRoutes;
import backend.Backend;
import backend.Route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 注册、忘记密码、绑定手机、修改密码、退出登录 */
@RunWith(RobolectricTestRunner.class)
public class AccessTest {

	/** System.exit 在这里代表应用进程结束 */
	static class ExitException extends SecurityException {
	}

	/**
	 * A fresh backend and granted permissions for each test, so records changed by one test do not
	 * reach the next.
	 */
	@Before
	public void setUp() {
		AppRunner.startHost();
	}

	@After
	public void tearDown() {
		// A test that fails before restoring would otherwise leave the exit-trapping security
		// manager in place.
		System.setSecurityManager(null);
		// Puts back any route a failed test left answering empty.
		answerNormally();
	}

	/** 换成回空响应体的后台接口，及其原来的处理 */
	private final Map<String, Route> replaced = new HashMap<>();

	/** 后台对这个接口回空响应体 */
	private void answerEmpty(String route) {
		synchronized (Backend.class) {
			// put returns the original handler; putIfAbsent keeps the first one, so swapping a
			// route twice still restores the real handler. AppRunner.launch builds activities
			// while holding the Backend.class lock, so a swap never happens during a build.
			replaced.putIfAbsent(route, Backend.routes().put(route, req -> ""));
		}
	}

	private void answerNormally() {
		synchronized (Backend.class) {
			// Puts back every original handler and forgets the swaps.
			Backend.routes().putAll(replaced);
			replaced.clear();
		}
	}

	/** 应用启动到登录页（首次启动先经过引导页） */
	private LoginActivity startApp() {
		// The splash screen moves on by itself after a delay, so the clock is moved 1500 ms before
		// the next activity is taken.
		AppRunner.launch(SplashActivity.class);
		AppRunner.idle(1500);
		Activity a = AppRunner.next();
		// On first use the splash screen leads to the guide screen, so the app is launched again
		// to reach the login page.
		if (a instanceof FirstUseActivity) {
			AppRunner.launch(SplashActivity.class);
			AppRunner.idle(1500);
			a = AppRunner.next();
		}
		return (LoginActivity) a;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static void login(LoginActivity login, String account, String password) {
		type(login, R.id.login_accountno, account);
		type(login, R.id.login_password, password);
		click(login, R.id.login_btn_submit);
	}

	private static void waitToast(String text) throws Exception {
		// Matches only the latest toast, so an earlier toast with the same text can satisfy it
		// too.
		AppRunner.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** 点获取验证码，等到后台发出验证码 */
	private static String requestCode(Activity a, String mobile) throws Exception {
		type(a, R.id.login_phone_no, mobile);
		click(a, R.id.get_validate_btn);
		// Waits for the backend to issue a code for this number, then idles briefly so the screen
		// can handle the reply.
		AppRunner.waitFor(() -> AccessRoutes.codeFor(mobile) != null);
		AppRunner.idle(100);
		return AccessRoutes.codeFor(mobile);
	}

	/** 登录成功：进入主页（首次登录先经过加载页） */
	private static Activity home() throws Exception {
		// Its first login goes through the loading screen, so one more started activity is taken.
		Activity a = AppRunner.waitForNext();
		if (a instanceof LoadingActivity) {
			a = AppRunner.waitForNext();
		}
		assertTrue(String.valueOf(a), a instanceof IndexActivity);
		return a;
	}

	private static String wrong(String code) {
		// Gives a code sure to differ from the real one: "222222" when the real code is "111111",
		// otherwise "111111".
		return "111111".equals(code) ? "222222" : "111111";
	}

	private static JsonObject doctor(String accountNo) {
		// Tests remove fields from the returned record before logging in and expect the app to see
		// the change.
		return Backend.find("doctors", "accountNo", accountNo);
	}

	@Test
	public void newDoctorRegistersWithCodeAndLogsIn() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValidateCodeActivity.class);
		intent.putExtra("opt", "register");
		ValidateCodeActivity validate = AppRunner.launch(intent);
		// 已注册的手机号拿不到验证码，换个号可以再获取
		type(validate, R.id.login_phone_no, "13812345678");
		// 13812345678 is already registered, so the backend refuses to send a code until a new
		// number is used.
		click(validate, R.id.get_validate_btn);
		waitToast("该手机号已注册");
		String code = requestCode(validate, "13700001234");
		type(validate, R.id.login_secret_code, "pass123");
		type(validate, R.id.login_validate_code, wrong(code));
		click(validate, R.id.register_btn_code_submit);
		waitToast("验证码错误");
		// A wrong code must not lead to any new screen.
		assertNull(AppRunner.next());

		type(validate, R.id.login_validate_code, code);
		click(validate, R.id.register_btn_code_submit);
		RegisterActivity register = AppRunner.waitForNext();
		// The registration form is expected to carry over the verified mobile as the account
		// number.
		assertEquals("13700001234", ((EditText) register.findViewById(R.id.register_et_accountno)).getText().toString());
		type(register, R.id.register_et_fullname, "赵医生");
		type(register, R.id.register_et_password, "pass123");
		// 没有输入框获得焦点时点出生日期，在日期选择框里选
		register.getWindow().getDecorView().clearFocus();
		click(register, R.id.register_tv_birthday);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 4 means May and the saved birthday is "1985-05-20".
		picker.updateDate(1985, 4, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		click(register, R.id.register_tv_submit);
		waitToast("注册成功");
		JsonObject d = doctor("13700001234");
		assertEquals("赵医生", d.get("name").getAsString());
		assertEquals("1985-05-20", d.get("birthday").getAsString());

		// The new account must be able to log in through the normal login page.
		login(startApp(), "13700001234", "pass123");
		home();
	}

	@Test
	public void forgottenPasswordIsResetWithCode() throws Exception {
		LoginActivity login = startApp();
		click(login, R.id.login_tv_forget_password);
		ForgetPasswordActivity forget = AppRunner.next();
		String code = requestCode(forget, "13812345678");
		type(forget, R.id.login_secret_code, "newpass1");
		type(forget, R.id.login_validate_code, wrong(code));
		click(forget, R.id.login_btn_submit);
		waitToast("验证码错误");
		// After the wrong code the stored password must still be the original "123456".
		assertEquals("123456", doctor("doctor01").get("password").getAsString());

		type(forget, R.id.login_validate_code, code);
		click(forget, R.id.login_btn_submit);
		waitToast("密码修改成功");
		assertTrue(forget.isFinishing());
		// 结果交回登录页，登录页用新密码自动登录
		shadowOf(login).receiveResult(new Intent(login, ForgetPasswordActivity.class),
				shadowOf(forget).getResultCode(), shadowOf(forget).getResultIntent());
		// The login page is expected to use the new password to log in and open the home screen.
		home();

		// The old password must now be rejected.
		login(AppRunner.launch(LoginActivity.class), "doctor01", "123456");
		waitToast("用户名或密码错误");
	}

	@Test
	public void codeScreenResetsPasswordAndEntersHome() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValidateCodeActivity.class);
		intent.putExtra("opt", "forgetPassword");
		ValidateCodeActivity validate = AppRunner.launch(intent);
		String code = requestCode(validate, "13812345678");
		type(validate, R.id.login_secret_code, "newpass2");
		type(validate, R.id.login_validate_code, code);
		// The first submit gets an empty answer; the test waits for the loading dialog to close,
		// then submits again after the route is restored.
		answerEmpty("updatePasswordV2");
		click(validate, R.id.register_btn_code_submit);
		Dialog loading = ShadowDialog.getLatestDialog();
		AppRunner.waitFor(() -> !loading.isShowing());
		answerNormally();
		click(validate, R.id.register_btn_code_submit);
		home();
		assertEquals("newpass2", doctor("doctor01").get("password").getAsString());
		// A successful reset is expected to store the account name as loginname.
		assertEquals("doctor01", validate.getSharedPreferences("data", Context.MODE_PRIVATE).getString("loginname", ""));
	}

	@Test
	public void emptyAnswersLeaveFormsUsable() throws Exception {
		LoginActivity login = startApp();
		click(login, R.id.login_tv_forget_password);
		ForgetPasswordActivity forget = AppRunner.next();
		// 忘记密码：空响应收起加载框，留在本页
		answerEmpty("sendMobileValidateCode");
		answerEmpty("updatePasswordV2");
		type(forget, R.id.login_phone_no, "13812345678");
		click(forget, R.id.get_validate_btn);
		// Any code works here, because the route that checks it answers empty.
		type(forget, R.id.login_validate_code, "123456");
		type(forget, R.id.login_secret_code, "newpass1");
		click(forget, R.id.login_btn_submit);
		Dialog loading = ShadowDialog.getLatestDialog();
		AppRunner.waitFor(() -> !loading.isShowing());
		// After the empty answers the reset screen must stay open.
		assertFalse(forget.isFinishing());
		answerNormally();

		// 绑定手机：空响应提示网络异常，之后仍可获取验证码、完成绑定
		doctor("doctor01").remove("mobile");
		login(AppRunner.launch(LoginActivity.class), "doctor01", "123456");
		BindMobileActivity bind = AppRunner.waitForNext();
		answerEmpty("sendMobileValidateCode");
		type(bind, R.id.login_phone_no, "13600001111");
		click(bind, R.id.get_validate_btn);
		waitToast("网络异常");
		answerNormally();
		String code = requestCode(bind, "13600001111");
		answerEmpty("bindMobile");
		// Clears the earlier "网络异常" toast, so the next wait matches only the failed bind.
		ShadowToast.reset();
		type(bind, R.id.login_validate_code, code);
		type(bind, R.id.login_secret_code, "bind888");
		click(bind, R.id.login_btn_submit);
		waitToast("网络异常");
		answerNormally();
		click(bind, R.id.login_btn_submit);
		home();
	}

	@Test
	public void doctorWithoutMobileBindsOneAtLogin() throws Exception {
		doctor("doctor01").remove("mobile");
		login(startApp(), "doctor01", "123456");
		BindMobileActivity bind = AppRunner.waitForNext();
		String code = requestCode(bind, "13600001111");
		type(bind, R.id.login_validate_code, code);
		type(bind, R.id.login_secret_code, "bind888");
		click(bind, R.id.login_btn_submit);
		home();
		assertEquals("13600001111", doctor("doctor01").get("mobile").getAsString());
		// The bound number is expected both on the backend record and in the IMUserMobile
		// preference.
		assertEquals("13600001111", bind.getSharedPreferences("data", Context.MODE_PRIVATE).getString("IMUserMobile", ""));

		// 已绑定的手机号保留，下次登录直接进入，也可用手机号登录
		login(AppRunner.launch(LoginActivity.class), "13600001111", "bind888");
		home();
	}

	@Test
	public void changePasswordNeedsOldOneThenLogsOut() throws Exception {
		LoginActivity login = startApp();
		login(login, "doctor01", "123456");
		FragmentContainerActivity.navigateToChangePassword(home());
		Activity change = AppRunner.next();
		type(change, R.id.et_old_password, "654321");
		type(change, R.id.et_new_password, "abcdef");
		type(change, R.id.et_repeat_new_password, "abcdeg");
		click(change, R.id.btn_submit_change_password);
		// Checked at once with no wait, because the mismatch is caught on the device before any
		// request.
		assertEquals("新密码两次输入不一致,请重新输入", ShadowToast.getTextOfLatestToast());
		type(change, R.id.et_repeat_new_password, "abcdef");
		// Idling runs the queued task that turns ButterKnife's click guard back on, so the next
		// click is not ignored.
		AppRunner.idle();
		click(change, R.id.btn_submit_change_password);
		waitToast("原密码错误");
		assertEquals("123456", doctor("doctor01").get("password").getAsString());

		type(change, R.id.et_old_password, "123456");
		AppRunner.idle();
		click(change, R.id.btn_submit_change_password);
		// 修改成功后退出登录：退出 IM、清除登录信息，应用退出
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitException();
			}
		});
		try {
			// 加载页可能还会再打开主页，跳过它
			while (!(AppRunner.waitForNext() instanceof LogoutActivity)) {
			}
			AppRunner.idle(500);
			// Reached only if no exit happened within 500 ms of the logout screen.
			throw new AssertionError("app did not exit");
		} catch (ExitException e) {
			System.setSecurityManager(null);
		}
		assertEquals("abcdef", doctor("doctor01").get("password").getAsString());
		// Logout is expected to sign out of IM and set loginname to the empty string.
		assertNull(TIMManager.getInstance().getLoginUser());
		assertEquals("", login.getSharedPreferences("data", Context.MODE_PRIVATE).getString("loginname", null));

		// 再次启动进入登录页，旧密码不能再登录
		login = startApp();
		login(login, "doctor01", "123456");
		waitToast("用户名或密码错误");
		login(login, "doctor01", "abcdef");
		home();
	}
}
