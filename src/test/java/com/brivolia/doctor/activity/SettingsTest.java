package com.brivolia.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.imsdk.TIMCloud;
import com.tencent.imsdk.TIMTextElem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Activity index;

	/** 从启动页登录进入主页, 再到"我的"页签 */
	@Before
	public void setUp() throws Exception {
		AppRunner.startHost();
		AppRunner.launch(SplashActivity.class);
		AppRunner.idle(1500);
		Activity screen = AppRunner.next();
		if (screen instanceof FirstUseActivity) {
			// 第二次启动进入登录页
			AppRunner.launch(SplashActivity.class);
			AppRunner.idle(1500);
			screen = AppRunner.next();
		}
		((EditText) screen.findViewById(R.id.login_accountno)).setText("doctor01");
		((EditText) screen.findViewById(R.id.login_password)).setText("123456");
		screen.findViewById(R.id.login_btn_submit).performClick();
		assertTrue(AppRunner.waitForNext() instanceof LoadingActivity);
		index = AppRunner.waitForNext();
		index.findViewById(R.id.index_tab_mine).performClick();
		AppRunner.waitFor(() -> index.findViewById(R.id.account_rl) != null
				&& "王建国".equals(text(index, R.id.doctor_detail_tv_fullname)));
	}

	/** 点"我的"页签上的一行, 进入其页面 */
	private <T extends Activity> T open(int rowId) {
		index.findViewById(rowId).performClick();
		return AppRunner.next();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 后台存的医生 */
	private static JsonObject doctor() {
		return Backend.find("doctors", "accountNo", "doctor01");
	}

	private AccountEditActivity openAccount() throws Exception {
		final AccountEditActivity account = open(R.id.account_rl);
		AppRunner.waitFor(() -> "王建国".equals(text(account, R.id.doctor_detail_tv_fullname)));
		return account;
	}

	@Test
	public void editsSummaryAndShowsItAfterRestart() throws Exception {
		AccountEditActivity account = openAccount();
		assertEquals("杭州市中医院 中医内科", text(account, R.id.doctor_detail_tv_dep));
		account.findViewById(R.id.rl_summary).performClick();
		final AccountUpdateActivity update = AppRunner.next();
		assertEquals("从事中医内科临床工作二十余年，浙江中医药大学硕士研究生导师。", text(update, R.id.et_content));
		((EditText) update.findViewById(R.id.et_content)).setText("擅长用经方调理脾胃");
		update.findViewById(R.id.tv_save).performClick();
		AppRunner.waitFor(update::isFinishing);
		assertEquals("擅长用经方调理脾胃", doctor().get("summary").getAsString());
		shadowOf(account).receiveResult(new Intent(account, AccountUpdateActivity.class), Activity.RESULT_OK,
				shadowOf(update).getResultIntent());
		assertEquals("擅长用经方调理脾胃", text(account, R.id.doctor_detail_tv_summary));

		// 重新打开: 从服务器取回
		account.finish();
		AccountEditActivity again = openAccount();
		AppRunner.waitFor(() -> "擅长用经方调理脾胃".equals(text(again, R.id.doctor_detail_tv_summary)));
	}

	@Test
	public void logoutFromAccountScreen() throws Exception {
		AccountEditActivity account = openAccount();
		assertEquals(View.VISIBLE, account.findViewById(R.id.account_button_left).getVisibility());
		account.findViewById(R.id.account_button_left).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppRunner.idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LogoutActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void consultPricesAreCheckedAndSaved() throws Exception {
		final ConsultSetingActivity consult = open(R.id.consult_rl);
		AppRunner.waitFor(() -> "20".equals(text(consult, R.id.et_answer_price)));
		assertEquals("30", text(consult, R.id.et_inquiry_fee));

		((EditText) consult.findViewById(R.id.et_inquiry_fee)).setText("50");
		((EditText) consult.findViewById(R.id.et_answer_price)).setText("150");
		consult.findViewById(R.id.tv_edit_bank).performClick();
		assertEquals("咨询费不可以大于100元", ShadowToast.getTextOfLatestToast());

		((EditText) consult.findViewById(R.id.et_answer_price)).setText("15");
		consult.findViewById(R.id.tv_edit_bank).performClick();
		AppRunner.waitFor(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(15.0, doctor().get("answerPrice").getAsDouble(), 0);
		assertEquals(50.0, doctor().get("inquiryFee").getAsDouble(), 0);
	}

	private static void cell(GridView grid, int position) {
		grid.getAdapter().getView(position, null, grid).performClick();
		AppRunner.idle();
	}

	@Test
	public void addsRemovesWorkTimeAndTellsPatients() throws Exception {
		AccountEditActivity account = openAccount();
		account.findViewById(R.id.rl_worktime).performClick();
		final WorkTimeActivity worktime = AppRunner.next();
		final ListView list = (ListView) worktime.findViewById(R.id.lv_worktime);
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 2);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("周一上午 周三下午", ((TextView) first.findViewById(R.id.tv_worktime)).getText().toString());

		// 新增门诊: 周二晚上
		worktime.findViewById(R.id.rl_add_worktime).performClick();
		WorkTimeAddActivity add = AppRunner.next();
		((EditText) add.findViewById(R.id.et_hospital_name)).setText("社区卫生服务中心");
		cell((GridView) add.findViewById(R.id.lv_worktime), 2 * 4 + 3);
		add.findViewById(R.id.tv_edit).performClick();
		AppRunner.waitFor(add::isFinishing);
		assertEquals("[{\"week\":3,\"ampm\":3}]",
				Backend.find("worktimeHospitals", "hospitalName", "社区卫生服务中心").get("worktimes").toString());

		// 修改第一家, 去掉全部时段即删除
		first.performClick();
		WorkTimeAddActivity edit = AppRunner.next();
		GridView grid = (GridView) edit.findViewById(R.id.lv_worktime);
		cell(grid, 1 * 4 + 1);
		cell(grid, 3 * 4 + 2);
		edit.findViewById(R.id.tv_edit).performClick();
		AppRunner.waitFor(edit::isFinishing);
		assertEquals(null, Backend.find("worktimeHospitals", "hospitalName", "杭州市中医院"));
		assertEquals(2, Backend.all("worktimeHospitals").size());

		// 再进坐诊时间页, 通知患者
		account.findViewById(R.id.rl_worktime).performClick();
		WorkTimeActivity again = AppRunner.next();
		final ListView list2 = (ListView) again.findViewById(R.id.lv_worktime);
		AppRunner.waitFor(() -> list2.getAdapter().getCount() == 2);
		list2.getAdapter().getView(0, null, list2).findViewById(R.id.tv_notify).performClick();
		NameEditActivity notify = AppRunner.next();
		assertEquals("我在西湖名医馆的坐诊时间为：周六上午", text(notify, R.id.register_et_validate_code));
		notify.findViewById(R.id.register_btn_code_submit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppRunner.waitFor(notify::isFinishing);
		assertEquals("我在西湖名医馆的坐诊时间为：周六上午",
				((TIMTextElem) TIMCloud.messages("patient01", "doctor01").get(
						TIMCloud.messages("patient01", "doctor01").size() - 1).getElement(0)).getText());
	}

	@Test
	public void commentsListAndPage() throws Exception {
		final CommentsActivity comments = open(R.id.comments_rl);
		final ListView list = ((PullToRefreshListView) comments.findViewById(R.id.listview)).getRefreshableView();
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 22);
		assertEquals(View.GONE, comments.findViewById(R.id.empty_rl).getVisibility());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("5分", ((TextView) row.findViewById(R.id.rate_tv)).getText().toString());
		assertEquals("2026-11-25", ((TextView) row.findViewById(R.id.date_tv)).getText().toString());

		// 上拉加载第二页
		list.setSelection(list.getCount() - 2); // 最后一条评论 (其后是加载提示行)
		AppRunner.idle(100);
		long t = SystemClock.uptimeMillis();
		View pull = (View) list.getParent();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 600, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 100, 0));
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 27);
	}

	@Test
	public void businessCardSharesToWechat() throws Exception {
		AccountEditActivity account = openAccount();
		account.findViewById(R.id.iv_business_card).performClick();
		final BusinessCardActivity card = AppRunner.next();
		AppRunner.waitFor(() -> "王建国".equals(text(card, R.id.tv_doctor_name)));
		assertEquals("主任医师", text(card, R.id.tv_professional));
		card.findViewById(R.id.ll_share).performClick();
		CustomShareBoard board = AppRunner.next();
		assertEquals(View.GONE, board.findViewById(R.id.rl_qzone).getVisibility());
		board.findViewById(R.id.wechat).performClick();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(board.isFinishing());
	}
}
