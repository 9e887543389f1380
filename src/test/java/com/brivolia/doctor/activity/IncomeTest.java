/*
 * Drives the income screens end to end under Robolectric. Each test starts from the login done in
 * setUp, opens screens with the same clicks a user would make, and checks both the views and the
 * records held in the in-process Backend. Backend routes are shared by the app and these tests, so
 * each test that replaces a route restores the previous one in a finally block. View lookups go
 * through find, a depth-first search for an exact text match. draw and pullUp turn gesture-lock
 * patterns and pull-up drags into synthetic MotionEvents.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.refactor.income.IncomeActivity;
import com.brivolia.doctor.refactor.setting.withdraw.edit.SetWechatOrAlipayActivity;
import com.brivolia.doctor.refactor.setting.withdraw.WithdrawWayManageActivity;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.wangnan.library.GestureLockView;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import backend.AccessRoutes;
import backend.Backend;
import backend.Route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncomeTest {

	/**
	 * Home screen reached in setUp; openIncome and the launch intents in later tests all start
	 * from it.
	 */
	private Activity index;

	/** 从启动页登录进入主页 */
	@Before
	public void setUp() throws Exception {
		AppRunner.startHost();
		AppRunner.launch(SplashActivity.class);
		// Gives the splash 1500 ms before the screen it started is taken.
		AppRunner.idle(1500);
		Activity screen = AppRunner.next();
		// The splash can route to the first-use screen first, so it is launched again to reach the
		// login screen.
		if (screen instanceof FirstUseActivity) {
			AppRunner.launch(SplashActivity.class);
			AppRunner.idle(1500);
			screen = AppRunner.next();
		}
		((EditText) screen.findViewById(R.id.login_accountno)).setText("doctor01");
		((EditText) screen.findViewById(R.id.login_password)).setText("123456");
		screen.findViewById(R.id.login_btn_submit).performClick();
		// The first screen started after submit is discarded; only the second one must be the home
		// screen.
		AppRunner.waitForNext();
		index = AppRunner.waitForNext();
		assertTrue(index instanceof IndexActivity);
	}

	/** 主页的收入入口 */
	private IncomeActivity openIncome() {
		// Returns whatever screen the income button starts, typed by the caller's target; its
		// content can still be covered by the gesture lock, as
		// gesturePasswordSetVerifyResetAndRemove shows.
		index.findViewById(R.id.index_btn_income).performClick();
		return AppRunner.next();
	}

	/**
	 * Throws ClassCastException when id is not a TextView, and NullPointerException when no view
	 * has that id.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** 界面中文字为 text 的视图，没有则 null */
	private static View find(View v, String text) {
		// Searches depth-first, children in index order, and returns the first TextView whose
		// whole text equals text; Buttons and EditTexts match too, since they extend TextView, and
		// partial matches never count.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View waitFind(final Activity a, final String text) throws Exception {
		// Waits for the text to appear, then searches once more, because the condition hands back
		// only a boolean and not the view.
		AppRunner.waitFor(() -> find(a.getWindow().getDecorView(), text) != null);
		return find(a.getWindow().getDecorView(), text);
	}

	/** 依次划过 1-9 号点（自左上起逐行） */
	private static void draw(GestureLockView lock, String digits) {
		// The lock is treated as a centred square with side min(width, height), split into a 3×3
		// grid. Digit d maps to n = d − 1, column n % 3 and row n / 3, and the touch goes to the
		// centre of that cell. For '5', n = 4 gives column 1 and row 1, the middle of the grid.
		float side = Math.min(lock.getWidth(), lock.getHeight()), cell = side / 3f;
		float left = (lock.getWidth() - side) / 2f, top = (lock.getHeight() - side) / 2f;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < digits.length(); i++) {
			int n = digits.charAt(i) - '1';
			// The first point presses down and every later point is a move, so the whole digit
			// string forms one stroke.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			lock.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action,
					left + cell * (n % 3) + cell / 2f, top + cell * (n / 3) + cell / 2f, 0));
		}
		// Releases on the last listed point, 20 ms after the down time, which ends the stroke.
		lock.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP,
				left + cell * ((digits.charAt(digits.length() - 1) - '1') % 3) + cell / 2f,
				top + cell * ((digits.charAt(digits.length() - 1) - '1') / 3) + cell / 2f, 0));
		// Lets the lock's result handling run before the caller reads the tips text.
		AppRunner.idle();
	}

	/** 滑到列表底部再上拉 */
	private static void pullUp(ListView list) {
		// Scrolls to near the end of the list, so the upward drag on the refresh container happens
		// at the bottom of the list.
		list.setSelection(list.getCount() - 2);
		AppRunner.idle(100);
		long t = SystemClock.uptimeMillis();
		// The drag is sent to the ListView's parent, the pull-to-refresh container, and moves from
		// y = 600 up to y = 100 over 50 ms.
		View pull = (View) list.getParent();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 600, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 100, 0));
		AppRunner.idle(100);
	}

	/** 换掉后台的一个接口，返回原来的 */
	private static Route swap(String name, Route route) {
		// Runs under the Backend class lock, the same lock
		// filterPickedWhilePageLoadsRestartsPaging holds around its pull and filter steps. Returns
		// the route that was there before, so the caller can restore it.
		synchronized (Backend.class) {
			return Backend.routes().put(name, route);
		}
	}

	private static JsonObject doctor() {
		// Seeded doctor record; the gesture test reads its handPassword after each change.
		return Backend.find("doctors", "accountNo", "doctor01");
	}

	@Test
	public void summaryShowTypeAndBalanceDetails() throws Exception {
		final IncomeActivity income = openIncome();
		// Total income and balance both start at 1280.50 for the seeded doctor.
		AppRunner.waitFor(() -> "1280.50".equals(text(income, R.id.tv_total_income)));
		assertEquals("1280.50", text(income, R.id.balance_tv));
		assertEquals("累计收入（元）", text(income, R.id.income_type_desc));
		View first = income.findViewById(R.id.income_summarize_first_items).findViewById(R.id.item_first);
		assertEquals("诊疗费", text(first, R.id.item_top));
		assertEquals("360.00", text(first, R.id.item_center));
		assertEquals("12次", text(first, R.id.item_bottom));
		View third = income.findViewById(R.id.income_summarize_second_items).findViewById(R.id.item_third);
		assertEquals("277.20", text(third, R.id.item_center)); // 693 - 207.90 - 207.90
		RecyclerView rules = (RecyclerView) income.findViewById(R.id.encourageRuleContainer);
		// The seeded data is expected to produce three encouragement rules.
		assertEquals(3, rules.getAdapter().getItemCount());

		// 切换为当月收入
		income.findViewById(R.id.income_select_btn).performClick();
		// The selector opens as its own screen; its reply is faked with receiveResult, which
		// carries the chosen label in the content extra.
		Intent pick = shadowOf(income).getNextStartedActivity();
		assertEquals(BottomSelectDialogActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(income).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("content", "当月收入"));
		AppRunner.waitFor(() -> "517.00".equals(text(income, R.id.tv_total_income)));
		assertEquals("当月收入（元）", text(income, R.id.income_type_desc));
		// Choosing monthly income is also saved on the backend income record as amtShowType 1.
		assertEquals(1, Backend.find("incomes", "accountNo", "doctor01").get("amtShowType").getAsInt());

		// 余额明细：每页 10 条，上拉加载第二页，筛选
		income.findViewById(R.id.detail_tv).performClick();
		final BalanceDetailActivity detail = AppRunner.next();
		final ListView list = ((PullToRefreshListView) detail.findViewById(R.id.listview)).getRefreshableView();
		// With ten rows per page, an adapter count of 12 leaves two positions that are not rows,
		// and position 1 holds the newest row.
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 12);
		list.setSelection(0);
		AppRunner.idle(100);
		// Subtracting the first visible position turns adapter position 1 into a child index.
		View newest = list.getChildAt(1 - list.getFirstVisiblePosition());
		assertEquals("处方收入-李娜", text(newest, R.id.balance_detail_name));
		assertEquals("+400.00", text(newest, R.id.balance_detail_amount));
		assertEquals("余额：1280.50", text(newest, R.id.balance_detail_balance));
		list.setSelection(list.getCount() - 2);
		AppRunner.idle(100);
		// Same drag as pullUp, written out inline.
		long t = SystemClock.uptimeMillis();
		View pull = (View) list.getParent();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 600, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 100, 0));
		// The second page adds two rows, so the count goes from 12 to 14.
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 14);

		detail.findViewById(R.id.filter).performClick();
		Intent filter = shadowOf(detail).getNextStartedActivity();
		// Filtering to platform rewards leaves a count of 4.
		shadowOf(detail).receiveResult(filter, Activity.RESULT_OK, new Intent().putExtra("content", "平台奖励"));
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 4);
	}

	/** 药品收入 693.25：两项 30% 各 207.975，四舍五入为 207.98 */
	@Test
	public void drugSharesRoundHalfCentUp() throws Exception {
		Backend.find("incomes", "accountNo", "doctor01").addProperty("drugIncome", 693.25);
		final IncomeActivity income = openIncome();
		// Waiting for the total confirms the summary has loaded before the item texts are read.
		AppRunner.waitFor(() -> "1280.50".equals(text(income, R.id.tv_total_income)));
		View items = income.findViewById(R.id.income_summarize_second_items);
		assertEquals("207.98", text(items.findViewById(R.id.item_first), R.id.item_center));
		assertEquals("207.98", text(items.findViewById(R.id.item_second), R.id.item_center));
		// The third item takes what the two rounded shares leave: 693.25 − 2 × 207.98 = 277.29.
		assertEquals("277.29", text(items.findViewById(R.id.item_third), R.id.item_center));
	}

	/** 上拉加载第二页时换了筛选：旧请求作废，新列表仍能逐页加载 */
	@Test
	public void filterPickedWhilePageLoadsRestartsPaging() throws Exception {
		final IncomeActivity income = openIncome();
		AppRunner.waitFor(() -> "1280.50".equals(text(income, R.id.balance_tv)));
		income.findViewById(R.id.detail_tv).performClick();
		final BalanceDetailActivity detail = AppRunner.next();
		final ListView list = ((PullToRefreshListView) detail.findViewById(R.id.listview)).getRefreshableView();
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 12);
		// The pull, the 300 ms sleep and the filter pick all run under the Backend class lock, so
		// swap cannot run in the middle of these steps.
		synchronized (Backend.class) {
			pullUp(list);
			Thread.sleep(300); // 第二页的请求已到后台
			detail.findViewById(R.id.filter).performClick();
			Intent filter = shadowOf(detail).getNextStartedActivity();
			shadowOf(detail).receiveResult(filter, Activity.RESULT_OK, new Intent().putExtra("content", "全部"));
		}
		// After the filter pick the list holds one fresh page, and a further pull still loads page
		// two, so the dropped request left paging usable.
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 12);
		pullUp(list);
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 14);
	}

	/** 提现失败（无 errorMsg、应答不是 JSON、后台出错）后仍可再次提交 */
	@Test
	public void withdrawCanBeRetriedAfterFailedReply() throws Exception {
		// Counts the calls to the replaced route. Calls 1 and 4 return an errorCode without
		// errorMsg, call 2 returns a body that is not JSON, and call 3 throws, standing for a
		// backend error.
		final AtomicInteger calls = new AtomicInteger();
		Route real = swap("saveWithdraw", req -> {
			int n = calls.incrementAndGet();
			if (n == 3) {
				throw new IllegalStateException("后台出错");
			}
			return n == 2 ? "<html>502 Bad Gateway</html>" : "{\"errorCode\":\"FAI\"}";
		});
		try {
			final WithdrawActivity withdraw = AppRunner.launch(WithdrawActivity.newIntent(index, "1280.5"));
			AppRunner.waitFor(() -> "招商银行(6225880123456789)".equals(text(withdraw, R.id.bankcard_tv)));
			((EditText) withdraw.findViewById(R.id.price_et)).setText("100");
			// In round n, the condition clicks submit only while fewer than n calls have arrived,
			// and it succeeds once exactly n have arrived. So each failed reply is followed by
			// exactly one more accepted submission.
			for (int i = 1; i <= 4; i++) {
				final int n = i;
				AppRunner.waitFor(() -> {
					if (calls.get() < n) {
						withdraw.findViewById(R.id.withdraw_btn).performClick();
					}
					return calls.get() == n;
				});
			}
			// After four failed replies the screen must still be open.
			assertFalse(withdraw.isFinishing());
		} finally {
			// Restores the real route, so later tests submit against it.
			swap("saveWithdraw", real);
		}
	}

	/** 编辑模式删了账号、短暂离开再回来：删掉的不再出现，完成时才删 */
	@Test
	public void pendingDeletionSurvivesLeavingAndReturning() throws Exception {
		WithdrawWayManageActivity manage = AppRunner.launch(WithdrawWayManageActivity.newIntent(index));
		final View root = manage.getWindow().getDecorView();
		waitFind(manage, "招商银行(6225880123456789)");
		manage.findViewById(R.id.edit_mode).performClick();
		AppRunner.idle(100);
		// The delete button is looked up inside the row that holds the card's text, so it belongs
		// to that card.
		View card = waitFind(manage, "招商银行(6225880123456789)");
		((ViewGroup) card.getParent()).findViewById(R.id.withdraw_way_list_item_delete).performClick();
		AppRunner.idle(100);
		// The card is hidden right away while edit mode is still on.
		assertNull(find(root, "招商银行(6225880123456789)"));

		// A pause and resume pair. The ten rounds of sleep and idle give any reload started by the
		// resume time to finish and redraw.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(manage);
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(manage);
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			AppRunner.idle(100);
		}
		assertNull(find(root, "招商银行(6225880123456789)"));
		// Leaving edit mode is the step that removes account 1 from the backend.
		manage.findViewById(R.id.edit_mode).performClick();
		AppRunner.waitFor(() -> Backend.find("bankAccounts", "bankAccountId", "1") == null);
	}

	@Test
	public void withdrawLowersBalanceAndRefusesMoreThanBalance() throws Exception {
		final IncomeActivity income = openIncome();
		AppRunner.waitFor(() -> "1280.50".equals(text(income, R.id.balance_tv)));
		income.findViewById(R.id.btnWithdraw).performClick();
		final WithdrawActivity withdraw = AppRunner.next();
		// The balance passed to the withdraw screen is shown as given, without two decimals.
		assertEquals("1280.5", text(withdraw, R.id.balance_tv));
		AppRunner.waitFor(() -> "招商银行(6225880123456789)".equals(text(withdraw, R.id.bankcard_tv)));

		((EditText) withdraw.findViewById(R.id.price_et)).setText("1300");
		// 1300 exceeds the 1280.5 balance, so it is refused with a toast and no withdrawal record
		// is written.
		withdraw.findViewById(R.id.withdraw_btn).performClick();
		AppRunner.waitFor(() -> "提现金额不能大于账户余额".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Backend.all("withdrawals").isEmpty());

		((EditText) withdraw.findViewById(R.id.price_et)).setText("280.50");
		// 280.50 is accepted, and the withdrawal is recorded against bank account 1, the default
		// card shown above.
		withdraw.findViewById(R.id.withdraw_btn).performClick();
		AppRunner.waitFor(withdraw::isFinishing);
		assertEquals("取现成功", ShadowToast.getTextOfLatestToast());
		List<JsonObject> made = Backend.findAll("withdrawals", "accountNo", "doctor01");
		assertEquals(1, made.size());
		assertEquals(1, made.get(0).get("bankAccountId").getAsInt());

		final IncomeActivity again = openIncome();
		// 1280.50 − 280.50 leaves a balance of 1000.00, while total income stays at 1280.50.
		AppRunner.waitFor(() -> "1000.00".equals(text(again, R.id.balance_tv)));
		assertEquals("1280.50", text(again, R.id.tv_total_income));
	}

	@Test
	public void addCardWechatAlipayMakeDefaultAndDelete() throws Exception {
		final IncomeActivity income = openIncome();
		AppRunner.waitFor(() -> "1280.50".equals(text(income, R.id.balance_tv)));
		income.findViewById(R.id.btnWithdraw).performClick();
		WithdrawActivity withdraw = AppRunner.next();
		withdraw.findViewById(R.id.bankcard_tv).performClick();
		// On this screen, each add entry below is clicked through the parent row of its label
		// text.
		WithdrawWayManageActivity manage = AppRunner.next();

		// 银行卡
		((View) waitFind(manage, "设置银行卡提现账号").getParent()).performClick();
		NewBankActivity bank = AppRunner.next();
		((EditText) bank.findViewById(R.id.bank_name_et)).setText("工商银行");
		((EditText) bank.findViewById(R.id.bank_no_et)).setText("123");
		((EditText) bank.findViewById(R.id.full_name_et)).setText("王建国");
		// A three-digit card number is refused by the add-card screen.
		bank.findViewById(R.id.btn_submit).performClick();
		AppRunner.waitFor(() -> "银行卡号不正确".equals(ShadowToast.getTextOfLatestToast()));
		((EditText) bank.findViewById(R.id.bank_no_et)).setText("6222020200112233");
		bank.findViewById(R.id.btn_submit).performClick();
		AppRunner.waitFor(bank::isFinishing);

		// 微信与支付宝
		((View) waitFind(manage, "设置微信提现账号").getParent()).performClick();
		SetWechatOrAlipayActivity wechat = AppRunner.next();
		assertEquals("设置微信提现账号", text(wechat, R.id.toobar_title));
		((EditText) wechat.findViewById(R.id.account_et)).setText("wx_wangjg");
		((EditText) wechat.findViewById(R.id.name_et)).setText("王建国");
		wechat.findViewById(R.id.btn_submit).performClick();
		AppRunner.waitFor(wechat::isFinishing);
		((View) waitFind(manage, "设置支付宝提现账号").getParent()).performClick();
		SetWechatOrAlipayActivity ali = AppRunner.next();
		((EditText) ali.findViewById(R.id.account_et)).setText("wang@example.com");
		((EditText) ali.findViewById(R.id.name_et)).setText("王建国");
		ali.findViewById(R.id.btn_submit).performClick();
		AppRunner.waitFor(ali::isFinishing);
		// The seeded account plus the three added ones makes four for doctor01.
		assertEquals(4, Backend.findAll("bankAccounts", "accountNo", "doctor01").size());

		// 回到列表：支付宝设为默认，删除新加的卡
		manage = AppRunner.launch(WithdrawWayManageActivity.newIntent(index));
		final RecyclerView ways = (RecyclerView) manage.findViewById(R.id.recyclerview);
		// A fresh launch reloads the way list; 8 items are expected, and the last one is scrolled
		// into view before its row is clicked.
		AppRunner.waitFor(() -> ways.getAdapter().getItemCount() == 8);
		ways.scrollToPosition(7);
		AppRunner.idle(100);
		waitFind(manage, "支付宝(wang@example.com)");
		((View) find(manage.getWindow().getDecorView(), "支付宝(wang@example.com)").getParent()).performClick();
		// Clicking the row makes that account the default: its latest becomes 1, and account 1's
		// latest becomes 0.
		AppRunner.waitFor(() -> Backend.find("bankAccounts", "bankNo", "wang@example.com").get("latest").getAsInt() == 1);
		assertEquals(0, Backend.find("bankAccounts", "bankAccountId", "1").get("latest").getAsInt());
		final Activity shown = manage;
		// getCompoundDrawables returns left, top, right and bottom, so index 2 is the right-hand
		// drawable.
		AppRunner.waitFor(() -> ((TextView) find(shown.getWindow().getDecorView(), "支付宝(wang@example.com)"))
				.getCompoundDrawables()[2] != null); // 列表重新加载，默认账号打勾

		// Edit mode is entered, then the list scrolls back to the top, so the added card's row is
		// on screen for deletion.
		manage.findViewById(R.id.edit_mode).performClick();
		ways.scrollToPosition(0);
		AppRunner.idle(100);
		View card = waitFind(manage, "工商银行(6222020200112233)");
		((ViewGroup) card.getParent()).findViewById(R.id.withdraw_way_list_item_delete).performClick();
		AppRunner.waitFor(() -> find(shown.getWindow().getDecorView(), "工商银行(6222020200112233)") == null);
		// Leaving edit mode commits the deletion and sets the button label back.
		manage.findViewById(R.id.edit_mode).performClick();
		AppRunner.waitFor(() -> Backend.find("bankAccounts", "bankNo", "6222020200112233") == null);
		assertEquals("编辑", text(manage, R.id.edit_mode));

		// 提现页取默认账号
		final WithdrawActivity withdraw2 = AppRunner.launch(WithdrawActivity.newIntent(index, "1280.5"));
		// A fresh withdraw screen picks up the new default account.
		AppRunner.waitFor(() -> "支付宝(wang@example.com)".equals(text(withdraw2, R.id.bankcard_tv)));
	}

	@Test
	public void gesturePasswordSetVerifyResetAndRemove() throws Exception {
		final IncomeActivity income = openIncome();
		AppRunner.waitFor(() -> "1280.50".equals(text(income, R.id.balance_tv)));
		income.findViewById(R.id.income_password_set_btn).performClick();
		final Activity setting = AppRunner.next();
		GestureLockView lock = (GestureLockView) setting.findViewById(R.id.lock_view);
		assertEquals("创建手势密码", text(setting, R.id.nav_title));
		// Three points are below the four-point minimum.
		draw(lock, "123");
		assertEquals("最少绘制4位密码，请重新绘制", text(setting, R.id.tips));
		// A valid first pattern asks for a second drawing, and a different second pattern is
		// rejected.
		draw(lock, "1235");
		assertEquals("请再次绘制解锁密码", text(setting, R.id.tips));
		draw(lock, "1236");
		assertEquals("与上次绘制不一致，请重新绘制", text(setting, R.id.tips));
		// The matching third drawing saves the MD5 hex digest of the pattern both on the backend
		// doctor record and in SPData.
		draw(lock, "1235");
		AppRunner.waitFor(setting::isFinishing);
		assertEquals(DigestUtils.md5Hex("1235"), doctor().get("handPassword").getAsString());
		assertEquals(DigestUtils.md5Hex("1235"), SPData.getIncomePassword());

		// 再进收入先验证手势密码
		final IncomeActivity locked = openIncome();
		assertEquals("验证手势密码", text(locked, R.id.nav_title));
		draw((GestureLockView) locked.findViewById(R.id.lock_view), "14789");
		assertEquals("密码错误，还可以尝试4次", text(locked, R.id.tips));
		assertNull(locked.findViewById(R.id.tv_total_income));
		// The right pattern replaces the lock with the income summary.
		draw((GestureLockView) locked.findViewById(R.id.lock_view), "1235");
		AppRunner.waitFor(() -> locked.findViewById(R.id.tv_total_income) != null
				&& "1280.50".equals(text(locked, R.id.tv_total_income)));

		// 忘记密码：短信验证后重设
		final IncomeActivity forgot = openIncome();
		forgot.findViewById(R.id.reset_password).performClick();
		AppRunner.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		final Activity reset = AppRunner.next();
		AppRunner.waitFor(() -> "短信已经发送至手机138****5678".equals(text(reset, R.id.tips)));
		ViewGroup code = (ViewGroup) reset.findViewById(R.id.verification_code_view);
		String sent = AccessRoutes.codeFor("13812345678");
		// Picks a wrong code that is sure to differ from the one that was sent.
		String wrong = sent.equals("000000") ? "111111" : "000000";
		((EditText) code.getChildAt(0)).setText(wrong);
		AppRunner.waitFor(() -> "验证码错误".equals(text(reset, R.id.tips)));
		assertEquals(View.VISIBLE, reset.findViewById(R.id.btn_resend_verify_code).getVisibility());
		// All six code boxes are cleared before the real code is typed into the first box.
		for (int i = 0; i < 6; i++) {
			((EditText) code.getChildAt(i)).setText("");
		}
		((EditText) code.getChildAt(0)).setText(sent);
		// A correct code brings up a new lock, where the new pattern is drawn twice.
		AppRunner.waitFor(() -> reset.findViewById(R.id.lock_view) != null);
		draw((GestureLockView) reset.findViewById(R.id.lock_view), "7415");
		draw((GestureLockView) reset.findViewById(R.id.lock_view), "7415");
		AppRunner.waitFor(reset::isFinishing);
		assertEquals(DigestUtils.md5Hex("7415"), doctor().get("handPassword").getAsString());

		// 清除手势密码：先画出当前密码
		final IncomeActivity remove = openIncome();
		// Clearing the password requires drawing the current pattern; afterwards both stores hold
		// an empty string and the set button shows again.
		remove.findViewById(R.id.remove_income_password).performClick();
		AppRunner.idle();
		assertEquals("清除手势密码", text(remove, R.id.nav_title));
		draw((GestureLockView) remove.findViewById(R.id.lock_view), "7415");
		AppRunner.waitFor(() -> "".equals(doctor().get("handPassword").getAsString()));
		AppRunner.waitFor(() -> remove.findViewById(R.id.tv_total_income) != null);
		assertEquals("", SPData.getIncomePassword());
		assertEquals(View.VISIBLE, remove.findViewById(R.id.income_password_set_btn).getVisibility());
	}
	/** 旧的银行卡选择页：新加的卡带回给调用方；编辑模式删除一张卡 */
	@Test
	public void bankcardChooseAddsAndDeletesCards() throws Exception {
		// Starts the chooser with one card passed as JSON; its row shows the bank name and the
		// last four digits of the card number.
		String cards = "[{\"bankAccountId\":1,\"bankName\":\"招商银行\",\"bankNo\":\"6225880123456789\","
				+ "\"fullName\":\"王建国\",\"latest\":1,\"status\":1}]";
		BankcardChooseActivity choose = AppRunner.launch(new Intent(index, BankcardChooseActivity.class)
				.putExtra("bankAccounts", cards));
		ListView list = (ListView) choose.findViewById(R.id.listview);
		assertEquals("招商银行(6789)", text(list.getChildAt(0), R.id.text));
		// Position 1 comes right after the single card and opens the add-card screen.
		list.performItemClick(list.getChildAt(1), 1, 0);
		final NewBankActivity bank = AppRunner.next();
		((EditText) bank.findViewById(R.id.bank_name_et)).setText("建设银行");
		((EditText) bank.findViewById(R.id.bank_no_et)).setText("6217000011112222");
		((EditText) bank.findViewById(R.id.full_name_et)).setText("王建国");
		bank.findViewById(R.id.btn_submit).performClick();
		AppRunner.waitFor(bank::isFinishing);
		Intent added = shadowOf(bank).getResultIntent();
		// The add screen's result is handed back by hand; the chooser then finishes and returns
		// the new card as a serialized Bankcard.
		shadowOf(choose).receiveResult(new Intent(choose, NewBankActivity.class), Activity.RESULT_OK, added);
		assertTrue(choose.isFinishing());
		assertEquals("建设银行", ((com.brivolia.model.Bankcard) shadowOf(choose).getResultIntent()
				.getSerializableExtra("bankcard")).getBankName());

		// Second launch with the same card: enter edit mode, delete the first card, and leave edit
		// mode, which removes account 1 from the backend.
		choose = AppRunner.launch(new Intent(index, BankcardChooseActivity.class).putExtra("bankAccounts", cards));
		list = (ListView) choose.findViewById(R.id.listview);
		choose.findViewById(R.id.tv_edit_bank).performClick();
		AppRunner.idle(100);
		list.getChildAt(0).findViewById(R.id.ll_delete).performClick();
		AppRunner.idle(100);
		choose.findViewById(R.id.tv_edit_bank).performClick();
		AppRunner.waitFor(() -> Backend.find("bankAccounts", "bankAccountId", "1") == null);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
	}
}
