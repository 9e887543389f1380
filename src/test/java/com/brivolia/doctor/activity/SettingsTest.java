/*
 * Robolectric tests that log a doctor in through the splash and login screens, then drive the
 * screens under the "me" tab against an in-process backend whose records and routes the tests read
 * and replace. setUp leaves the index activity on that tab with the doctor's name shown, and every
 * test opens its screens from there. Tests act on widgets, then check screen text, toasts, started
 * intents, backend records, the IM message store or the "data" shared preferences. Replies arrive
 * off the main thread, so waitFor, idle and settle give them time to post back before anything is
 * asserted.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolia.doctor.refactor.setting.edit.AccountEditActivityV2;
import com.brivolia.util.ImageCache;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.tencent.imsdk.TIMCloud;
import com.tencent.imsdk.TIMTextElem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import backend.Route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The index activity reached after login; open(), the broadcast and the launches below all
	 * start from it.
	 */
	private Activity index;

	/** 从启动页登录进入主页, 再到"我的"页签 */
	@Before
	public void setUp() throws Exception {
		AppRunner.startHost();
		// The splash screen moves on after a delay, so 1500 ms of looper time runs before the next
		// activity is taken.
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
		// Login must pass through LoadingActivity before the index screen appears.
		assertTrue(AppRunner.waitForNext() instanceof LoadingActivity);
		index = AppRunner.waitForNext();
		index.findViewById(R.id.index_tab_mine).performClick();
		// Waits until the tab has inflated its account row and also filled in the name from the
		// doctor profile.
		AppRunner.waitFor(() -> index.findViewById(R.id.account_rl) != null
				&& "王建国".equals(text(index, R.id.doctor_detail_tv_fullname)));
	}

	/** 点"我的"页签上的一行, 进入其页面 */
	private <T extends Activity> T open(int rowId) {
		// Each row is expected to start exactly one activity, which next() returns typed to the
		// caller's variable.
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

	/** 换掉后台的一个接口，返回原来的 */
	private static Route swap(String name, Route route) {
		// The route is swapped under the Backend class lock, and put returns the route it replaced
		// so the caller can restore it.
		synchronized (Backend.class) {
			return Backend.routes().put(name, route);
		}
	}

	/** 让后台的应答回到界面 */
	private static void settle() throws Exception {
		// Ten rounds of a 50 ms sleep followed by a looper pass, about half a second in all, let
		// replies from other threads post back and run.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(50);
			AppRunner.idle();
		}
	}

	private static SharedPreferences data() {
		// These preferences hold the cached profile under "doctordoctor01" and an update time
		// under "doctorupdatedatedoctor01", keys the tests below remove and read.
		return RuntimeEnvironment.getApplication().getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	private AccountEditActivity openAccount() throws Exception {
		final AccountEditActivity account = open(R.id.account_rl);
		// The name is filled in asynchronously, so callers get the screen only once it shows.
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
		// The stored summary is checked only after saving has finished the screen.
		AppRunner.waitFor(update::isFinishing);
		assertEquals("擅长用经方调理脾胃", doctor().get("summary").getAsString());
		// The result is forwarded by hand, with an intent naming AccountUpdateActivity as the
		// request.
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
		// Logout first asks for confirmation in a dialog, and confirming must start
		// LogoutActivity.
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppRunner.idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LogoutActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void consultPricesAreCheckedAndSaved() throws Exception {
		final ConsultSetingActivity consult = open(R.id.consult_rl);
		// The backend starts the answer price at 20 and the inquiry fee at 30.
		AppRunner.waitFor(() -> "20".equals(text(consult, R.id.et_answer_price)));
		assertEquals("30", text(consult, R.id.et_inquiry_fee));

		((EditText) consult.findViewById(R.id.et_inquiry_fee)).setText("50");
		((EditText) consult.findViewById(R.id.et_answer_price)).setText("150");
		// The save button is tv_edit_bank, and an answer price of 150 breaks the 100 limit named
		// in the toast.
		consult.findViewById(R.id.tv_edit_bank).performClick();
		assertEquals("咨询费不可以大于100元", ShadowToast.getTextOfLatestToast());

		((EditText) consult.findViewById(R.id.et_answer_price)).setText("15");
		// At 15 the save succeeds, and both values are read back from the record as doubles.
		consult.findViewById(R.id.tv_edit_bank).performClick();
		AppRunner.waitFor(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(15.0, doctor().get("answerPrice").getAsDouble(), 0);
		assertEquals(50.0, doctor().get("inquiryFee").getAsDouble(), 0);
	}

	private static void cell(GridView grid, int position) {
		// A grid cell is clicked through a fresh view from the adapter, then the looper runs so
		// the click takes effect.
		grid.getAdapter().getView(position, null, grid).performClick();
		AppRunner.idle();
	}

	@Test
	public void addsRemovesWorkTimeAndTellsPatients() throws Exception {
		AccountEditActivity account = openAccount();
		account.findViewById(R.id.rl_worktime).performClick();
		final WorkTimeActivity worktime = AppRunner.next();
		final ListView list = (ListView) worktime.findViewById(R.id.lv_worktime);
		// The list starts with two hospitals from the backend.
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 2);
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("周一上午 周三下午", ((TextView) first.findViewById(R.id.tv_worktime)).getText().toString());

		// 新增门诊: 周二晚上
		worktime.findViewById(R.id.rl_add_worktime).performClick();
		WorkTimeAddActivity add = AppRunner.next();
		((EditText) add.findViewById(R.id.et_hospital_name)).setText("社区卫生服务中心");
		// Cells run four to a row, so index 2*4+3 = 11 is the cell stored as week 3, ampm 3, as
		// the assertion below shows.
		cell((GridView) add.findViewById(R.id.lv_worktime), 2 * 4 + 3);
		add.findViewById(R.id.tv_edit).performClick();
		AppRunner.waitFor(add::isFinishing);
		assertEquals("[{\"week\":3,\"ampm\":3}]",
				Backend.find("worktimeHospitals", "hospitalName", "社区卫生服务中心").get("worktimes").toString());

		// 修改第一家, 去掉全部时段即删除
		first.performClick();
		WorkTimeAddActivity edit = AppRunner.next();
		GridView grid = (GridView) edit.findViewById(R.id.lv_worktime);
		// Cells 1*4+1 = 5 and 3*4+2 = 14 are the first hospital's two slots, and toggling both off
		// leaves it with none.
		cell(grid, 1 * 4 + 1);
		cell(grid, 3 * 4 + 2);
		edit.findViewById(R.id.tv_edit).performClick();
		AppRunner.waitFor(edit::isFinishing);
		assertEquals(null, Backend.find("worktimeHospitals", "hospitalName", "杭州市中医院"));
		// Two hospitals remain: the one added above and the other original.
		assertEquals(2, Backend.all("worktimeHospitals").size());

		// 再进坐诊时间页, 通知患者
		account.findViewById(R.id.rl_worktime).performClick();
		WorkTimeActivity again = AppRunner.next();
		final ListView list2 = (ListView) again.findViewById(R.id.lv_worktime);
		AppRunner.waitFor(() -> list2.getAdapter().getCount() == 2);
		// After the deletion the first row is 西湖名医馆, and its notify editor comes prefilled with
		// that schedule.
		list2.getAdapter().getView(0, null, list2).findViewById(R.id.tv_notify).performClick();
		NameEditActivity notify = AppRunner.next();
		assertEquals("我在西湖名医馆的坐诊时间为：周六上午", text(notify, R.id.register_et_validate_code));
		notify.findViewById(R.id.register_btn_code_submit).performClick();
		// Sending asks for confirmation, and the text must then be the newest message in the
		// patient01/doctor01 conversation.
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
		// The first page fills the adapter with 22 rows.
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 22);
		assertEquals(View.GONE, comments.findViewById(R.id.empty_rl).getVisibility());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("5分", ((TextView) row.findViewById(R.id.rate_tv)).getText().toString());
		assertEquals("2026-11-25", ((TextView) row.findViewById(R.id.date_tv)).getText().toString());
		// 2分评论的行复用来显示5分评论: 五颗星都亮
		View reused = list.getAdapter().getView(1, list.getAdapter().getView(9, null, list), list);
		for (int star : new int[] {R.id.iv_star3, R.id.iv_star4, R.id.iv_star5}) {
			assertEquals(R.drawable.selected_green,
					shadowOf(((ImageView) reused.findViewById(star)).getDrawable()).getCreatedFromResId());
		}

		// 上拉加载第二页
		list.setSelection(list.getCount() - 2); // 最后一条评论 (其后是加载提示行)
		AppRunner.idle(100);
		// A touch down at y 600 and an up at y 100, 50 ms later, make an upward drag on the
		// pull-to-refresh parent; a count of 27 means five more rows arrived.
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
		// rl_qzone stays hidden on this share board.
		assertEquals(View.GONE, board.findViewById(R.id.rl_qzone).getVisibility());
		board.findViewById(R.id.wechat).performClick();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		assertTrue(board.isFinishing());

		// 名片图片写不进存储: 提示失败, 不说已保存
		assertTrue(new File(Environment.getExternalStorageDirectory(), "doctorapp").createNewFile());
		card.findViewById(R.id.ll_download).performClick();
		AppRunner.idle();
		assertEquals("名片创建失败", ShadowToast.getTextOfLatestToast());
	}

	/** 医生信息应答为空或不是 JSON: 各页面不崩溃, 仍显示并保留缓存的医生信息 */
	@Test
	public void badDoctorReplyKeepsCachedProfile() throws Exception {
		// Counts hits on the replaced route across both replies, and it is never reset.
		final AtomicInteger calls = new AtomicInteger();
		for (final String reply : new String[] {"", "<html>502 Bad Gateway</html>"}) {
			Route real = swap("getDoctorInfo", req -> {
				calls.incrementAndGet();
				return reply;
			});
			try {
				data().edit().remove("doctorupdatedatedoctor01").commit();
				index.sendBroadcast(new Intent("action_new_payAnswers")); // "我的"页签重新取医生信息
				AccountEditActivity account = AppRunner.launch(new Intent(index, AccountEditActivity.class));
				AccountEditActivityV2 v2 = AppRunner.launch(new Intent(index, AccountEditActivityV2.class));
				BusinessCardActivity card = AppRunner.launch(new Intent(index, BusinessCardActivity.class));
				AppRunner.launch(new Intent(index, InviteDoctorActivity.class));
				// The expected count is cumulative: 5 calls after the empty reply, and 5 more
				// after the non-JSON one for a total of 10.
				final int expected = reply.isEmpty() ? 5 : 10;
				AppRunner.waitFor(() -> calls.get() == expected);
				// settle lets late replies reach the screens before their text is read.
				settle();
				assertEquals("王建国", text(index, R.id.doctor_detail_tv_fullname));
				assertEquals("王建国", text(account, R.id.doctor_detail_tv_fullname));
				assertEquals("王建国", text(v2, R.id.doctor_detail_tv_fullname));
				assertEquals("王建国", text(card, R.id.tv_doctor_name));
			} finally {
				// The real route is restored even when an assertion fails.
				swap("getDoctorInfo", real);
			}
		}
		// After both bad replies, the cached profile under doctordoctor01 still holds the name.
		assertTrue(data().getString("doctordoctor01", "").contains("王建国"));
	}

	/** 医生信息还没取到时点"咨询"和"签名", 照常打开 */
	@Test
	public void meTabRowsOpenBeforeProfileArrives() throws Exception {
		// Without a cached profile, the tab has no doctor data until the reply arrives.
		data().edit().remove("doctordoctor01").commit();
		IndexActivity fresh = AppRunner.launch(IndexActivity.class);
		synchronized (Backend.class) { // 医生信息的应答未到
			// While the lock is held, each row is clicked and must still start its activity.
			fresh.findViewById(R.id.index_tab_mine).performClick();
			AppRunner.idle();
			fresh.findViewById(R.id.consult_rl).performClick();
			assertEquals(ConsultSetingActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
					.getNextStartedActivity().getComponent().getClassName());
			fresh.findViewById(R.id.signature_rl).performClick();
			assertEquals(SignatureActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
					.getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** 头像地址的内容不是图片: 下载线程不崩溃, 记为下载失败 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // 真的解码图片
	public void iconThatIsNotAnImageIsADownloadFailure() throws Exception {
		final AtomicReference<Throwable> crash = new AtomicReference<>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// Uncaught exceptions from any thread, including the download thread, are recorded instead
		// of ending the run.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash.set(e));
		try {
			// doctor() returns the stored record, and the screens below are expected to show this
			// changed summary.
			doctor().addProperty("pic", "/upload/vedio/answer_1.wav");
			doctor().addProperty("summary", "头像换成了录音");
			final AccountEditActivity account = AppRunner.launch(new Intent(index, AccountEditActivity.class));
			final AccountEditActivityV2 v2 = AppRunner.launch(new Intent(index, AccountEditActivityV2.class));
			AppRunner.waitFor(() -> "头像换成了录音".equals(text(account, R.id.doctor_detail_tv_summary))
					&& "头像换成了录音".equals(text(v2, R.id.doctor_detail_tv_summary)));
			// Stops once a crash is recorded or neither icon download is pending; the null check
			// then tells the two cases apart.
			AppRunner.waitFor(() -> crash.get() != null
					|| !ImageCache.getInstance().isDownloading("https://image.clinic.example/upload/vedio/answer_1.wav")
					&& !ImageCache.getInstance().isDownloading("https://image.medapp.example/upload/vedio/answer_1.wav"));
			assertNull(crash.get());
		} finally {
			// The previous default handler is put back whatever the outcome.
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}
}
