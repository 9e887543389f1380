/*
 * Exercises the prescription flows reached from the main screen, under Robolectric against the
 * fake Backend: picture prescriptions built from the gallery or the camera, the paged prescription
 * history with pull-up loading, detail screens, deleting a common prescription, and the ZY history
 * list. setUp gives the seeded doctor a signature picture, logs in through splash and loading, and
 * then drains any extra start intents. Results pass between screens by hand through back, which
 * replays one activity's recorded result into another together with the original request intent.
 * withRoute swaps a Backend route for a failing one while a body runs and restores the real one in
 * finally, so later steps see normal replies again.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolia.doctor.refactor.prescription.MakePrescriptionByPictureActivity;
import com.brivolia.model.Patient;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import backend.Backend;
import backend.Route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private IndexActivity index;
	/**
	 * Robolectric application; its shadow records every activity start the tests peek at or take.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** 医生已签过名; 从启动页登录, 经 Loading 进入主页 */
	@Before
	public void setUp() throws Exception {
		AppRunner.startHost();
		// Set before any screen starts, so every step after login sees the doctor with a signature
		// path.
		Backend.find("doctors", "accountNo", "doctor01").addProperty("doctorSignPic", "/media/doctorSign/sign.jpg");
		AppRunner.launch(SplashActivity.class);
		AppRunner.idle(1500);
		AppRunner.next(); // 首次使用
		AppRunner.launch(SplashActivity.class);
		AppRunner.idle(1500);
		Activity screen = AppRunner.next();
		((EditText) screen.findViewById(R.id.login_accountno)).setText("doctor01");
		((EditText) screen.findViewById(R.id.login_password)).setText("123456");
		screen.findViewById(R.id.login_btn_submit).performClick();
		AppRunner.waitForNext(); // Loading
		index = AppRunner.waitForNext();
		// Loading 的各线程都发完成消息, 可能再开一次主页: 不算
		Thread.sleep(300);
		AppRunner.idle();
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
	}

	/** 把 from 的结果交给 to, 如同 from 关闭后 Android 所做 */
	private void back(Activity from, Activity to, Intent request) {
		// Robolectric matches the request intent to the request code that startActivityForResult
		// recorded, so request must be the very intent that started from.
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		AppRunner.idle();
	}

	/** 点上传格里的"+", 在底部菜单里选 type */
	private void addPicture(MakePrescriptionByPictureActivity make, String type) {
		RecyclerView grid = (RecyclerView) make.findViewById(R.id.prescription_rv_upload_container);
		// The "+" tile is the last child of the upload grid. For example, with two pictures added
		// the adapter holds 3 items and "+" is the third child.
		View add = grid.getChildAt(grid.getChildCount() - 1);
		add.findViewById(R.id.rl_upload_pic).performClick();
		// peek leaves the intent queued for AppRunner.next; the same intent is kept as the request
		// for back.
		Intent request = shadowOf(app).peekNextStartedActivity();
		Activity sheet = AppRunner.next();
		ListView items = (ListView) sheet.findViewById(R.id.listview);
		// The row position is found in the string list passed in the sheet's "list" extra. If type
		// is absent, indexOf gives -1 and getChildAt returns null.
		int i = ((List<?>) sheet.getIntent().getStringArrayListExtra("list")).indexOf(type);
		items.performItemClick(items.getChildAt(i), i, i);
		back(sheet, make, request);
	}

	private File picture(String name) throws Exception {
		// Writes a 40x60 ARGB PNG into the cache dir; the tests that call this run in NATIVE
		// graphics mode.
		File f = new File(app.getCacheDir(), name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private void submit(MakePrescriptionByPictureActivity make, String diagnosis) throws Exception {
		((EditText) make.findViewById(R.id.diagnosis)).setText(diagnosis);
		make.findViewById(R.id.btn_submit).performClick();
		// A successful submit must start PrescriptionFinishedActivity next.
		assertTrue(AppRunner.waitForNext() instanceof PrescriptionFinishedActivity);
	}

	private JsonObject lastPrescription() {
		// The newest prescription is taken to be the last element of the collection; on an empty
		// collection get throws.
		List<JsonObject> all = Backend.all("prescriptions");
		return all.get(all.size() - 1);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void twoPicturesFromGalleryMakeAPicturePrescription() throws Exception {
		index.findViewById(R.id.index_btn_picture).performClick();
		MakePrescriptionByPictureActivity make = AppRunner.next();

		// 没有图片不提交
		((EditText) make.findViewById(R.id.patient_name)).setText("张伟");
		((EditText) make.findViewById(R.id.patient_phone)).setText("13900002222");
		((EditText) make.findViewById(R.id.diagnosis)).setText("慢性胃炎");
		make.findViewById(R.id.btn_submit).performClick();
		// With patient fields filled but no picture, submit is refused with a toast.
		assertEquals("请添加至少一张图片", ShadowToast.getTextOfLatestToast());

		// 相册里选两张 (系统选图页返回两张图)
		addPicture(make, "相册");
		// Choosing the gallery makes the screen start a picker. The result carries ClipData with
		// two file Uris, so the grid then holds 3 items: two pictures plus the "+" tile.
		Intent pick = shadowOf(app).getNextStartedActivity();
		ClipData clip = ClipData.newRawUri("", Uri.fromFile(picture("a")));
		clip.addItem(new ClipData.Item(Uri.fromFile(picture("b"))));
		Intent picked = new Intent();
		picked.setClipData(clip);
		shadowOf(make).receiveResult(pick, Activity.RESULT_OK, picked);
		AppRunner.idle();
		assertEquals(3, ((RecyclerView) make.findViewById(R.id.prescription_rv_upload_container)).getAdapter().getItemCount());

		// 从患者列表选患者
		make.findViewById(R.id.pick_patient).performClick();
		Intent request = shadowOf(app).peekNextStartedActivity();
		Activity patients = AppRunner.next();
		final ListView list = (ListView) patients.findViewById(R.id.patient_list);
		AppRunner.waitFor(() -> list.getCount() > 3);
		for (int i = 3; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i - 1);
			if (item instanceof Patient && "李秀英".equals(((Patient) item).getFullName())) {
				list.performItemClick(null, i, i);
				break;
			}
		}
		back(patients, make, request);
		// Picking a patient overwrites the phone typed earlier with that patient's number.
		assertEquals("13900001111", ((EditText) make.findViewById(R.id.patient_phone)).getText().toString());

		submit(make, "高血压");
		JsonObject p = lastPrescription();
		// Saved as a PIC prescription with exactly two picture paths, and two uploads of type
		// prescription are recorded.
		assertEquals("PIC", p.get("drugType").getAsString());
		assertEquals("李秀英", p.get("fullName").getAsString());
		assertEquals("高血压", p.get("diagnosis").getAsString());
		assertTrue(p.get("picPath").getAsString().startsWith("/media/prescription/"));
		assertTrue(p.get("picPath2").getAsString().startsWith("/media/prescription/"));
		assertFalse(p.has("picPath3"));
		assertEquals(2, Backend.findAll("uploads", "picType", "prescription").size());

		// 处方记录里排在最前
		index.findViewById(R.id.index_tab_mine).performClick();
		AppRunner.idle();
		index.findViewById(R.id.prescription_rl).performClick();
		PrescriptionHistoryActivity history = AppRunner.next();
		final ListView rows = ((PullToRefreshListView) history.findViewById(R.id.listview)).getRefreshableView();
		// 22 rows are the 20 records of the first page plus the refresh rows above and below.
		// Child index subtracts the first visible position to turn adapter position 1, the first
		// record, into a child index.
		AppRunner.waitFor(() -> rows.getCount() == 22);
		View first = rows.getChildAt(1 - rows.getFirstVisiblePosition());
		assertEquals("李秀英", ((TextView) first.findViewById(R.id.result_tv)).getText().toString());
		assertEquals("拍照处方", ((TextView) first.findViewById(R.id.type_tv)).getText().toString());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoTakenWithCameraMakesAPicturePrescription() throws Exception {
		index.findViewById(R.id.index_btn_picture).performClick();
		MakePrescriptionByPictureActivity make = AppRunner.next();
		addPicture(make, "拍照");
		AppRunner.idle();
		Intent request = shadowOf(app).peekNextStartedActivity();
		final CameraActivity camera = AppRunner.next();
		// 预览开始后按快门
		AppRunner.waitFor(() -> {
			camera.findViewById(R.id.btn_shutter).performClick();
			return camera.isFinishing();
		});
		back(camera, make, request);
		((EditText) make.findViewById(R.id.patient_name)).setText("陈晓雯");
		((EditText) make.findViewById(R.id.patient_phone)).setText("13900003333");
		submit(make, "失眠");
		JsonObject p = lastPrescription();
		assertEquals("陈晓雯", p.get("fullName").getAsString());
		assertTrue(p.get("picPath").getAsString().startsWith("/media/prescription/"));
		// A single camera photo fills picPath only.
		assertFalse(p.has("picPath2"));
	}

	private void drag(View v, float fromY, float toY) {
		// A down event and an up event 50 ms later at x = 10, with no move events between them.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, toY, 0));
	}

	/** Scrolls the list to its last row and pulls up there */
	private void pullUp(PullToRefreshListView ptr) {
		ListView list = ptr.getRefreshableView();
		// count - 2 is the last data row, because the final row is the loading footer; with 22
		// rows the selection is 20.
		list.setSelection(list.getCount() - 2);
		AppRunner.idle(200);
		// Going from y 400 to y 100 is an upward pull.
		drag(ptr, 400, 100);
	}

	/** The "正在加载…" row at the list's end shows: a pull-up not yet completed */
	private boolean loadingMore(ListView list) {
		// Builds the last adapter row afresh and reports whether its first child is visible.
		ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list);
		return footer.getChildAt(0).getVisibility() == View.VISIBLE;
	}

	/** Nothing logged under tag contains text */
	private void notLogged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			// Each matching log item fails the test, with the logged message as the failure text.
			assertFalse(item.msg, item.msg.contains(text));
		}
	}

	/** Runs body with the backend's route name answering as failing does */
	private void withRoute(String name, Route failing, Callable<Void> body) throws Exception {
		// put returns the previous route, which is put back in finally even when body throws or an
		// assertion fails; if there was none, null is put back.
		Route real = Backend.routes().put(name, failing);
		try {
			body.call();
		} finally {
			Backend.routes().put(name, real);
		}
	}

	private PrescriptionHistoryActivity openHistory() {
		index.findViewById(R.id.index_tab_mine).performClick();
		AppRunner.idle();
		index.findViewById(R.id.prescription_rl).performClick();
		return AppRunner.next();
	}

	@Test
	public void historyPagesOnPullUpAndOpensDetailWithDrugs() throws Exception {
		index.findViewById(R.id.index_tab_mine).performClick();
		AppRunner.idle();
		index.findViewById(R.id.prescription_rl).performClick();
		PrescriptionHistoryActivity history = AppRunner.next();
		final PullToRefreshListView ptr = (PullToRefreshListView) history.findViewById(R.id.listview);
		final ListView list = ptr.getRefreshableView();
		// 每页 20 条 (另有上下两行刷新提示), 种子里共 21 条
		AppRunner.waitFor(() -> list.getCount() == 22);
		list.setSelection(list.getCount() - 2);
		AppRunner.idle(200);
		drag(ptr, 400, 100);
		AppRunner.waitFor(() -> list.getCount() == 23);
		// 最后一页之后不再加载, 上拉提示收起
		pullUp(ptr);
		assertTrue(loadingMore(list));
		AppRunner.idle(1500);
		assertEquals(23, list.getCount());
		assertFalse(loadingMore(list));

		// 最新的一条: 李秀英的中药处方, 三味药
		list.setSelection(1);
		AppRunner.idle(200);
		View first = list.getChildAt(1 - list.getFirstVisiblePosition());
		assertEquals("李秀英", ((TextView) first.findViewById(R.id.result_tv)).getText().toString());
		list.performItemClick(first, 1, 0);
		PrescribeHistoryDetailActivity detail = AppRunner.next();
		final GridView drugs = (GridView) detail.findViewById(R.id.gv_drugs);
		// The newest record's detail must list three drugs.
		AppRunner.waitFor(() -> drugs.getAdapter().getCount() == 3);
		assertTrue(((TextView) detail.findViewById(R.id.tv_patient_info)).getText().toString().startsWith("李秀英"));
		assertEquals("眩晕（肝阳上亢）", ((TextView) detail.findViewById(R.id.tv_diagnosis)).getText().toString());
		// 病历不写进设备日志
		notLogged("收到明细列表", "李秀英");
	}

	@Test
	public void pageIsAddedToTheListOnTheMainThread() throws Exception {
		PrescriptionHistoryActivity history = openHistory();
		final PullToRefreshListView ptr = (PullToRefreshListView) history.findViewById(R.id.listview);
		final ListView list = ptr.getRefreshableView();
		AppRunner.waitFor(() -> list.getCount() == 22);
		pullUp(ptr);
		// 第二页到达后、主线程处理之前: 列表的数据未变 (ListView 只许在主线程改动并随即通知)
		Thread.sleep(1000);
		assertEquals(list.getCount(), list.getAdapter().getCount());
		AppRunner.waitFor(() -> list.getCount() == 23);
	}

	@Test
	public void failedPageEndsThePullAndIsLoadedOnTheNext() throws Exception {
		PrescriptionHistoryActivity history = openHistory();
		final PullToRefreshListView ptr = (PullToRefreshListView) history.findViewById(R.id.listview);
		final ListView list = ptr.getRefreshableView();
		AppRunner.waitFor(() -> list.getCount() == 22);
		// 服务器报错、回空、回非 JSON: 上拉提示收起, 没有新行
		for (final String reply : new String[] {"{\"errorCode\":\"ERR_BUSY\",\"errorMsg\":\"系统繁忙\"}", "", "<html>"}) {
			withRoute("getDoctorPatientPrescriptions", req -> reply, () -> {
				pullUp(ptr);
				assertTrue(loadingMore(list));
				AppRunner.waitFor(() -> !loadingMore(list));
				return null;
			});
			assertEquals(22, list.getCount());
		}
		// 再上拉: 那一页照常加载
		pullUp(ptr);
		AppRunner.waitFor(() -> list.getCount() == 23);

		// 首页就失败: 加载框收起
		history.finish();
		// With an empty reply on the very first page, a freshly opened history must still hide its
		// loading dialog.
		withRoute("getDoctorPatientPrescriptions", req -> "", () -> {
			final PrescriptionHistoryActivity again = openHistory();
			AppRunner.waitFor(() -> !again.loadingDialog.isShowing());
			return null;
		});
	}

	@Test
	public void detailThatFailsToLoadHidesTheDialogAndSendDoesNothing() throws Exception {
		// 聊天里的处方消息只带处方号打开; 服务器回错误信息
		withRoute("getDoctorPatientPrescriptionDetail",
				req -> "{\"errorCode\":\"ERR_NO_PRESCRIPTION\",\"errorMsg\":\"处方不存在\"}", () -> {
			// Opened with only a prescription number; the error's errorMsg must show as the toast.
			final PrescribeHistoryDetailActivity detail = AppRunner.launch(new Intent(index,
					PrescribeHistoryDetailActivity.class).putExtra("prescriptionId", "999"));
			AppRunner.waitFor(() -> !detail.loadingDialog.isShowing());
			assertEquals("处方不存在", ShadowToast.getTextOfLatestToast());
			// 没有处方时开方按钮不动作
			detail.findViewById(R.id.rl_prescription_send).performClick();
			// With no prescription loaded, the send button starts nothing and does not close the
			// screen.
			assertNull(shadowOf(app).getNextStartedActivity());
			assertFalse(detail.isFinishing());
			return null;
		});

		// 服务器回空或出错: 提示并收起加载框
		for (final Route failing : new Route[] {req -> "", req -> { throw new IllegalStateException("down"); }}) {
			withRoute("getDoctorPatientPrescriptionDetail", failing, () -> {
				final PrescribeHistoryDetailActivity d = AppRunner.launch(new Intent(index,
						PrescribeHistoryDetailActivity.class).putExtra("prescriptionId", "2"));
				AppRunner.waitFor(() -> !d.loadingDialog.isShowing());
				assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
				return null;
			});
		}
	}

	@Test
	public void commonPrescriptionOpensAndIsDeleted() throws Exception {
		// 首版代码里没有打开它的常用方列表: 按列表的方式打开
		Intent intent = new Intent(index, PrescribeCommonDetailActivity.class).putExtra("drugType", "ZY")
				.putExtra("prescriptionId", "D1").putExtra("doctorAccountNo", "doctor01")
				.putExtra("position", 0).putExtra("name", "健脾益气方");
		// Extras match what the common prescription list passes. After the confirm dialog, the
		// record is gone from Backend and the result intent returns position 0.
		final PrescribeCommonDetailActivity detail = AppRunner.launch(intent);
		final ListView drugs = (ListView) detail.findViewById(R.id.listView);
		AppRunner.waitFor(() -> drugs.getAdapter().getCount() == 4);

		detail.findViewById(R.id.ll_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_confirm).performClick();
		AppRunner.waitFor(detail::isFinishing);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertNull(Backend.find("commonPrescriptions", "prescriptionId", "D1"));
		assertEquals(0, shadowOf(detail).getResultIntent().getIntExtra("position", -1));
	}

	@Test
	public void zyHistoryListsThePatientsRecordsAndOpensOne() throws Exception {
		// 首版代码里没有打开它的页面: 按开方页的方式打开
		Intent intent = new Intent(index, PrescribeZYHistoryActivity.class).putExtra("doctorAccountNo", "doctor01")
				.putExtra("patientAccountNo", "patient01").putExtra("drugType", "ZY").putExtra("processWay", "0");
		// patient01 has one ZY record. Clicking it starts the adjust screen for prescription "2",
		// and nothing logged under that tag holds the diagnosis text.
		PrescribeZYHistoryActivity history = AppRunner.launch(intent);
		final ListView list = (ListView) history.findViewById(R.id.lv_prescribe_history);
		AppRunner.waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getCount());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent adjust = shadowOf(app).getNextStartedActivity();
		assertEquals(PrescribeAdjustZYActivity.class.getName(), adjust.getComponent().getClassName());
		assertEquals("2", adjust.getStringExtra("prescriptionId"));
		notLogged("获取处方记录返回值", "肝阳上亢");
	}

	@Test
	public void zyHistoryThatFailsToLoadHidesTheLoadingView() throws Exception {
		// An error code without a message and an empty body must both end with the loading view
		// GONE.
		for (final String reply : new String[] {"{\"errorCode\":\"ERR_BUSY\"}", ""}) {
			withRoute("getPatientMedicalRecordsByDrugType", req -> reply, () -> {
				final PrescribeZYHistoryActivity history = AppRunner.launch(new Intent(index,
						PrescribeZYHistoryActivity.class).putExtra("doctorAccountNo", "doctor01")
						.putExtra("patientAccountNo", "patient01").putExtra("drugType", "ZY").putExtra("processWay", "0"));
				AppRunner.waitFor(() -> history.findViewById(R.id.rl_loading).getVisibility() == View.GONE);
				return null;
			});
		}
	}

	@Test
	public void picturePrescriptionScreenPostsAtOnce() throws Exception {
		// 首版代码里没有打开它的页面: 带医生和患者账号打开即提交
		int before = Backend.all("prescriptions").size();
		AppRunner.launch(new Intent(index, PicturePrescriptionActivity.class)
				.putExtra("doctorAccountNo", "doctor01").putExtra("patientAccountNo", "patient02"));
		AppRunner.waitFor(() -> Backend.all("prescriptions").size() == before + 1);
		JsonObject p = lastPrescription();
		assertEquals("patient02", p.get("patientAccountNo").getAsString());
		assertEquals("picture", p.get("picPath").getAsString());
	}
}
