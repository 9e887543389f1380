/*
 * Robolectric tests that drive the doctor app's prescription screens against the in-process
 * Backend, whose route table the tests read and patch. Most tests log in through the splash and
 * login screens and then move from screen to screen by clicking. Results are handed back by hand:
 * deliver() passes a finished child's result code and intent to its parent, using the request code
 * the parent opened it with. The replaced map is the shared state: serverFails stores each real
 * route before swapping in a failing handler, and serverBack, run after every test, puts those
 * routes back. Assertions check both widget text and the records Backend stores.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolia.doctor.adapter.DrugAdapter;
import com.brivolia.doctor.refactor.prescription.MakePrescriptionByPictureActivity;
import com.brivolia.model.ClassicPrescription;
import com.brivolia.model.Drug;
import com.brivolia.model.Medicine;
import com.brivolia.model.Patient;
import com.brivolia.model.Prescription;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.Route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrescribeTest {

	/**
	 * Home screen reached by login(). Tests that open screens directly through loginName() leave
	 * it unset.
	 */
	private IndexActivity index;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds the real handler for each route that serverFails has replaced. putIfAbsent keeps the
	 * first one stored, so calling serverFails twice on a route never stores a failing wrapper as
	 * the route to restore.
	 */
	private final Map<String, Route> replaced = new HashMap<String, Route>();

	@Before
	public void setUp() throws Exception {
		AppRunner.startHost();
	}

	/** 服务器处理该请求时出错（返回 500），直到 serverBack；只错第一次则 once */
	private void serverFails(String route, boolean once) {
		final Route real = Backend.routes().get(route);
		// A one-element array, because the lambda can only capture effectively final locals but
		// still has to record that it has already failed once.
		final boolean[] failed = {false};
		replaced.putIfAbsent(route, real);
		// With once false, every request throws. With once true, only the first request throws and
		// later ones go to the real handler. For example, serverFails("getPatient", true) makes
		// the first refresh fail and the second succeed.
		Backend.routes().put(route, req -> {
			if (once && failed[0]) {
				return real.handle(req);
			}
			failed[0] = true;
			throw new IllegalStateException("server error");
		});
	}

	private void serverFails(String route) {
		serverFails(route, false);
	}

	@After
	public void serverBack() {
		// replaced is never cleared, so calling this mid-test and again after the test only
		// re-puts the same real handlers.
		Backend.routes().putAll(replaced);
	}

	private void login() throws Exception {
		// The first splash run ends on the first-use screen, which next() takes off the queue. The
		// second launch leads to the login screen. idle(1500) waits out the splash before each
		// step.
		AppRunner.launch(SplashActivity.class);
		AppRunner.idle(1500);
		AppRunner.next(); // 首次使用
		AppRunner.launch(SplashActivity.class);
		AppRunner.idle(1500);
		LoginActivity login = AppRunner.next();
		((EditText) login.findViewById(R.id.login_accountno)).setText("doctor01");
		((EditText) login.findViewById(R.id.login_password)).setText("123456");
		login.findViewById(R.id.login_btn_submit).performClick();
		// The first screen started after submit is the loading screen; it is discarded.
		AppRunner.waitForNext(); // Loading
		index = AppRunner.waitForNext();
		// 载入页可能再次打开首页：只留第一个
		AppRunner.idle(500);
		Application app = RuntimeEnvironment.getApplication();
		// Drops every queued duplicate start of the home screen. peekNextStartedActivity looks
		// without removing, and getNextStartedActivity removes. Without this loop, later next()
		// calls would get a stale home start instead of the screen the test opened.
		while (shadowOf(app).peekNextStartedActivity() != null && shadowOf(app).peekNextStartedActivity()
				.getComponent().getClassName().equals(IndexActivity.class.getName())) {
			shadowOf(app).getNextStartedActivity();
		}
	}

	/** child 结束后把它的结果交给 parent（parent 以 requestCode 打开的它） */
	private static void deliver(Activity parent, final Activity child, int requestCode) throws Exception {
		// The child sets its result before finishing, so waiting for isFinishing means the result
		// code and intent are ready to read.
		AppRunner.waitFor(() -> child.isFinishing());
		shadowOf(parent).callOnActivityResult(requestCode, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		AppRunner.idle();
	}

	private static void clickItem(AdapterView<?> list, int position) {
		// Builds a fresh row (null convertView) and fires the list's item-click listener with id
		// 0, just as a tap on that position would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	private static void waitText(final Activity a, final int id, final String text) throws Exception {
		// When the wait times out, waitFor's AssertionError is replaced by assertEquals, so the
		// failure reports the expected and the actual text.
		try {
			AppRunner.waitFor(() -> text.equals(((TextView) a.findViewById(id)).getText().toString()));
		} catch (AssertionError e) {
			assertEquals(text, ((TextView) a.findViewById(id)).getText().toString());
		}
	}

	/** 首页开处方：选患者李秀英，再选药品类型，进入开方页 */
	private PrescriptionAddActivity startPrescription(int drugTypeIndex) throws Exception {
		index.findViewById(R.id.index_btn_prescribe).performClick();
		PrescribePatientPickActivity pick = AppRunner.next();
		final ListView patients = (ListView) pick.findViewById(R.id.patient_list);
		// Waits for the patient list to load before searching it.
		AppRunner.waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() > 5);
		for (int p = 3; p < patients.getAdapter().getCount(); p++) {
			// The name is checked on the item at p - 1 while position p is clicked.
			// writeTextPrescription relies on the same pairing, clicking position 3 and reading
			// item 2.
			if ("李秀英".equals(((Patient) patients.getItemAtPosition(p - 1)).getFullName())) {
				clickItem(patients, p);
				break;
			}
		}
		// Request codes 31 and 32 are the ones the home screen uses for patient pick and drug-type
		// pick.
		deliver(index, pick, 31);
		BottomSelectDialogActivity type = AppRunner.next();
		// drugTypeIndex selects a row of the type sheet: 0 gives western drugs and 3 gives Chinese
		// herbal pieces, as the callers note.
		clickItem((ListView) type.findViewById(R.id.listview), drugTypeIndex);
		deliver(index, type, 32);
		PrescriptionAddActivity add = AppRunner.next();
		// 默认就诊人
		AppRunner.waitFor(() -> "李秀英".equals(((EditText) add.findViewById(R.id.ev_fullname)).getText().toString()));
		return add;
	}

	/** 已选药品表里该药的一行 */
	private static View drugRow(GridView grid, int drugId) {
		// Linear search by drug id. Throwing AssertionError makes a missing drug fail the test
		// instead of returning null.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (((Drug) grid.getAdapter().getItem(i)).getDrugId() == drugId) {
				return grid.getAdapter().getView(i, null, grid);
			}
		}
		throw new AssertionError("no drug " + drugId);
	}

	private static JsonObject lastPrescription() {
		List<JsonObject> all = Backend.all("prescriptions");
		// The last stored prescription is the newest. An empty collection would throw
		// IndexOutOfBoundsException.
		return all.get(all.size() - 1);
	}

	@Test
	public void westernPrescription() throws Exception {
		login();
		PrescriptionAddActivity add = startPrescription(0); // 西药
		((EditText) add.findViewById(R.id.et_diagnosis)).setText("原发性高血压");

		// 选两种西药：氨氯地平两盒、奥美拉唑一盒
		add.findViewById(R.id.rl_drug_add).performClick();
		PrescribeXYActivity xy = AppRunner.next();
		// Switches tab before waiting, so the list that loads belongs to that tab.
		xy.findViewById(R.id.radio_3).performClick();
		final ListView xyList = (ListView) xy.findViewById(R.id.listview_xy);
		AppRunner.waitFor(() -> xyList.getAdapter().getCount() > 0);
		for (int i = 0; i < xyList.getAdapter().getCount(); i++) {
			Medicine m = (Medicine) xyList.getAdapter().getItem(i);
			// Two clicks for the first drug and one for the second give the 3 items asserted
			// below.
			int times = "苯磺酸氨氯地平片".equals(m.getName()) ? 2 : "奥美拉唑肠溶胶囊".equals(m.getName()) ? 1 : 0;
			View row = xyList.getAdapter().getView(i, null, xyList);
			for (int k = 0; k < times; k++) {
				// The same row view takes every click, and each plus click adds one to that
				// medicine.
				row.findViewById(R.id.plus_iv).performClick();
			}
		}
		assertEquals("已选择: 共计3件", ((TextView) xy.findViewById(R.id.total_tv)).getText().toString());
		xy.findViewById(R.id.done_btn).performClick();
		deliver(add, xy, 1);
		// 32.5×2 + 24.8 + 诊费30
		waitText(add, R.id.tv_total_price, "合计：119.80元");

		// 氨氯地平加一盒，再删掉奥美拉唑
		GridView grid = (GridView) add.findViewById(R.id.gv_drugs);
		// Drug 1001 is the 32.50 item: 119.80 + 32.50 = 152.30.
		drugRow(grid, 1001).findViewById(R.id.plus).performClick();
		waitText(add, R.id.tv_total_price, "合计：152.30元");
		// Minus on a drug with quantity 1 opens a dialog, and clicking rl_cancel there removes the
		// drug: 152.30 − 24.80 = 127.50, and one row is left.
		drugRow(grid, 1003).findViewById(R.id.minus).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.rl_cancel).performClick();
		waitText(add, R.id.tv_total_price, "合计：127.50元");
		assertEquals(1, grid.getAdapter().getCount());

		// 医嘱
		add.findViewById(R.id.tv_doctor_advice).performClick();
		DoctorAdviceActivity advice = AppRunner.next();
		clickItem((GridView) advice.findViewById(R.id.gv_advice), 0);
		// The advice text is read back from the screen after picking the first preset, so the test
		// does not hard-code it.
		String adviceText = ((EditText) advice.findViewById(R.id.et_other_advice)).getText().toString();
		advice.findViewById(R.id.login_btn_submit).performClick();
		deliver(add, advice, 3);
		assertEquals(adviceText, ((TextView) add.findViewById(R.id.tv_doctor_advice)).getText().toString());

		// 预览，未签名先签名，再提交
		add.findViewById(R.id.rl_prescription_confirm).performClick();
		PrescriptionPreviewActivity preview = AppRunner.next();
		// The preview shows the same 127.50 total as the form, without the prefix.
		assertEquals("127.50元", ((TextView) preview.findViewById(R.id.tv_totalPrice)).getText().toString());
		preview.findViewById(R.id.rl_prescription_send).performClick();
		SignatureActivity sign = AppRunner.next();
		View pad = sign.findViewById(R.id.signature_pad);
		// A synthetic down, move and up stroke gives the pad a drawing to save. downTime stays t
		// while eventTime advances 0, 50 and 100 ms.
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 50, 0));
		sign.findViewById(R.id.save_button).performClick();
		deliver(preview, sign, 5);
		// Saving the signature stores an uploaded signature path on the doctor's record.
		assertTrue(Backend.find("doctors", "accountNo", "doctor01").get("doctorSignPic").getAsString().startsWith("/upload/doctorSign/"));

		// After signing, the preview goes on to submit without another click.
		PrescriptionFinishedActivity finished = AppRunner.waitForNext();
		JsonObject p = lastPrescription();
		assertEquals("XY", p.get("drugType").getAsString());
		assertEquals("patient01", p.get("patientAccountNo").getAsString());
		assertEquals("127.50", p.get("totalPrice").getAsString());
		assertEquals(adviceText, p.get("doctorAdvice").getAsString());
		assertEquals(1, p.getAsJsonArray("items").size());
		// Quantity 3 is the two boxes chosen first plus the one added on the form.
		assertEquals(3, p.getAsJsonArray("items").get(0).getAsJsonObject().get("qty").getAsInt());
		assertEquals("提交时间：" + p.get("createdOn").getAsString(),
				((TextView) finished.findViewById(R.id.tv_handle_time)).getText().toString());

		// 返回首页
		finished.findViewById(R.id.btn_send_kf).performClick();
		Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void chinesePrescriptionFromClassic() throws Exception {
		// Pre-setting a signature path lets the preview submit straight away, skipping the
		// signature screen.
		Backend.find("doctors", "accountNo", "doctor01").addProperty("doctorSignPic", "/upload/doctorSign/s.png");
		login();
		final PrescriptionAddActivity add = startPrescription(3); // 中药饮片
		((EditText) add.findViewById(R.id.et_diagnosis)).setText("脾胃气虚");
		((EditText) add.findViewById(R.id.et_prescription_name)).setText("健脾四君方");

		add.findViewById(R.id.rl_drug_add).performClick();
		final PrescribeAdjustZYActivity adjust = AppRunner.next();
		// 调用模板：经典方 四君子汤
		adjust.findViewById(R.id.ll_prescribe_call).performClick();
		PrescribeZYActivity zy = AppRunner.next();
		zy.findViewById(R.id.radio_3).performClick();
		final ListView classics = (ListView) zy.findViewById(R.id.listview);
		// Also checks the item type, because the list can still hold the previous tab's items when
		// the count first turns positive.
		AppRunner.waitFor(() -> classics.getAdapter().getCount() > 0 && classics.getItemAtPosition(0) instanceof ClassicPrescription);
		// No break, so every row with a matching name is clicked.
		for (int i = 0; i < classics.getAdapter().getCount(); i++) {
			if ("四君子汤".equals(((ClassicPrescription) classics.getItemAtPosition(i)).getName())) {
				clickItem(classics, i);
			}
		}
		deliver(adjust, zy, 27);
		final ListView herbs = (ListView) adjust.findViewById(R.id.listview);
		// The template fills in its four herbs.
		AppRunner.waitFor(() -> herbs.getAdapter().getCount() == 4);

		// 加黄芪15g，甘草改为3g
		((EditText) adjust.findViewById(R.id.search_edittext)).setText("黄芪");
		final AdapterView<?> found = (AdapterView<?>) adjust.findViewById(R.id.h_listview);
		// Searching the name leaves exactly one match. It is selected, given 15, and added as the
		// fifth herb.
		AppRunner.waitFor(() -> found.getAdapter().getCount() == 1);
		clickItem(found, 0);
		((EditText) adjust.findViewById(R.id.amount_et)).setText("15");
		adjust.findViewById(R.id.add).performClick();
		// Clicking a herb already in the list selects it. Setting 3 and pressing add then changes
		// that herb instead of appending one, so the count stays 5.
		for (int i = 0; i < herbs.getAdapter().getCount(); i++) {
			if ("甘草".equals(((Drug) herbs.getItemAtPosition(i)).getDrugName())) {
				clickItem(herbs, i);
			}
		}
		((EditText) adjust.findViewById(R.id.amount_et)).setText("3");
		adjust.findViewById(R.id.add).performClick();
		assertEquals(5, herbs.getAdapter().getCount());
		adjust.findViewById(R.id.save).performClick();
		deliver(add, adjust, 1);
		// 每剂 2.7+1.62+0.9+0.24+1.8 = 7.26，7剂 + 诊费30
		waitText(add, R.id.tv_total_price, "合计：80.82元");

		// 用量
		AppRunner.waitFor(() -> {
			add.findViewById(R.id.tv_dosage).performClick();
			return shadowOf((Application) RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
		});
		BottomSelectDialogActivity dosage = AppRunner.next();
		clickItem((ListView) dosage.findViewById(R.id.listview), 0);
		// Request code 6. The first option is the 150 ml dosage asserted below.
		deliver(add, dosage, 6);

		add.findViewById(R.id.rl_prescription_confirm).performClick();
		PrescriptionPreviewActivity preview = AppRunner.next();
		assertEquals("（共计5味药，每剂7.26元）", ((TextView) preview.findViewById(R.id.tv_prescription_sumary)).getText().toString());
		preview.findViewById(R.id.rl_prescription_send).performClick(); // 已有签名，直接提交
		PrescriptionFinishedActivity finished = AppRunner.waitForNext();
		assertNotNull(finished);
		JsonObject p = lastPrescription();
		assertEquals("ZY", p.get("drugType").getAsString());
		assertEquals("7", p.get("qty").getAsString());
		assertEquals("一次150毫升", p.get("dosage").getAsString());
		assertEquals("80.82", p.get("totalPrice").getAsString());
		assertEquals(5, p.getAsJsonArray("items").size());
		// Submitting also saves the entered prescription name as a common prescription.
		assertNotNull(Backend.find("commonPrescriptions", "name", "健脾四君方"));

		// 再开一方：选类型后回到开方页，患者带入
		finished.findViewById(R.id.btn_send_wx).performClick();
		BottomSelectDialogActivity type = AppRunner.next();
		clickItem((ListView) type.findViewById(R.id.listview), 0);
		// Request code 11. The next form already carries the same patient.
		deliver(finished, type, 11);
		PrescriptionAddActivity again = AppRunner.next();
		assertEquals("李秀英", ((EditText) again.findViewById(R.id.ev_fullname)).getText().toString());
	}

	@Test
	public void prescriptionWithoutDrugIsRefused() throws Exception {
		login();
		PrescriptionAddActivity add = startPrescription(0);
		((EditText) add.findViewById(R.id.et_diagnosis)).setText("感冒");
		add.findViewById(R.id.rl_prescription_confirm).performClick();
		// The form refuses to preview with no drugs, and no screen is started.
		assertEquals("请添加药方", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf((Application) RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void writeTextPrescription() throws Exception {
		login();
		index.findViewById(R.id.index_btn_write).performClick();
		PrescribePatientPickActivity pick = AppRunner.next();
		final ListView patients = (ListView) pick.findViewById(R.id.patient_list);
		AppRunner.waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() > 5);
		clickItem(patients, 3);
		deliver(index, pick, 33);
		WritePrescriptionActivity write = AppRunner.next();
		write.findViewById(R.id.btn_submit).performClick();
		// Submitting with empty content still asks for confirmation first, and only then shows the
		// empty-content toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		assertEquals("处方内容不可以为空", ShadowToast.getTextOfLatestToast());

		((EditText) write.findViewById(R.id.et_writeprescription_content)).setText("阿莫西林胶囊 0.25g×24粒 一盒");
		write.findViewById(R.id.btn_submit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idle();
		// Waiting for the screen to finish ensures the post has been stored before the record is
		// read.
		AppRunner.waitFor(() -> write.isFinishing());
		assertEquals("阿莫西林胶囊 0.25g×24粒 一盒", lastPrescription().get("content").getAsString());
		assertEquals(((Patient) patients.getItemAtPosition(2)).getAccountNo(), lastPrescription().get("patientAccountNo").getAsString());
	}

	private static void loginName() {
		// Stores the login name in shared preferences. Tests that launch a screen directly use
		// this instead of the full login.
		RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit()
				.putString("loginname", "doctor01").commit();
	}

	@Test
	public void adjustNeedsADrugAndAnAmount() throws Exception {
		loginName();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrescribeAdjustZYActivity.class)
				.putExtra("drugType", "ZY").putExtra("isNew", true);
		final PrescribeAdjustZYActivity adjust = AppRunner.launch(intent);
		// Add with nothing selected is refused. Once a herb is selected, add with no amount is
		// refused. Save with an empty list is refused too, and the screen stays open.
		adjust.findViewById(R.id.add).performClick();
		assertEquals("请选择要添加的药品", ShadowToast.getTextOfLatestToast());
		final AdapterView<?> found = (AdapterView<?>) adjust.findViewById(R.id.h_listview);
		// Before any search the picker lists 15 herbs.
		AppRunner.waitFor(() -> found.getAdapter().getCount() == 15);
		clickItem(found, 0);
		adjust.findViewById(R.id.add).performClick();
		assertEquals("请输入正确的药品数量", ShadowToast.getTextOfLatestToast());
		adjust.findViewById(R.id.save).performClick();
		assertEquals("请添加至少一味药", ShadowToast.getTextOfLatestToast());
		assertTrue(!adjust.isFinishing());
	}

	@Test
	public void newPatientIsAddedAndFillsThePrescriptionForm() throws Exception {
		login();
		index.findViewById(R.id.index_btn_prescribe).performClick();
		PrescribePatientPickActivity pick = AppRunner.next();
		// 选择页的新增患者入口按它的方式打开
		final NewPatientActivity add = AppRunner.launch(new Intent(pick, NewPatientActivity.class).putExtra("broadcastID", 2));
		((EditText) add.findViewById(R.id.et_fullname)).setText("周敏");
		add.findViewById(R.id.btn_submit).performClick();
		// A name alone is not enough; the mobile number is required.
		assertEquals("请输入患者手机号", ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.et_mobile)).setText("13900004444");
		add.findViewById(R.id.btn_submit).performClick();
		// Request code 1. The new patient is linked to the logged-in doctor, and the patient
		// record screen opens next.
		deliver(pick, add, 1);
		assertEquals("doctor01", Backend.find("patients", "mobile", "13900004444").get("doctorAccountNo").getAsString());

		// 新患者的病历页开处方: 就诊人即是本人
		PatientRecordActivity record = AppRunner.next();
		record.findViewById(R.id.prescribe_ll).performClick();
		BottomSelectDialogActivity type = AppRunner.next();
		clickItem((ListView) type.findViewById(R.id.listview), 0);
		deliver(record, type, 11);
		final PrescriptionAddActivity form = AppRunner.next();
		// The form fills name and mobile from the new patient.
		AppRunner.waitFor(() -> "周敏".equals(((EditText) form.findViewById(R.id.ev_fullname)).getText().toString()));
		assertEquals("13900004444", ((EditText) form.findViewById(R.id.et_mobile)).getText().toString());
	}

	@Test
	public void defaultPatientWithoutAgeLeavesTheAgeEmpty() throws Exception {
		// Removes age from the stored patient so the form has no age to fill.
		Backend.find("actualPatients", "fullName", "李秀英").remove("age");
		login();
		PrescriptionAddActivity add = startPrescription(0);
		assertEquals("", ((EditText) add.findViewById(R.id.et_age)).getText().toString());
	}

	@Test
	public void textPrescriptionGoesToThePatientAndAFailureIsShown() throws Exception {
		loginName();
		Intent intent = new Intent(app, WritePrescriptionActivity.class).putExtra("patientAccountNo", "patient01");
		final WritePrescriptionActivity write = AppRunner.launch(intent);
		((EditText) write.findViewById(R.id.et_writeprescription_content)).setText("阿莫西林胶囊 一盒");
		write.findViewById(R.id.btn_submit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.waitFor(write::isFinishing);
		assertEquals("patient01", lastPrescription().get("patientAccountNo").getAsString());

		// Every later submit fails, so the second screen shows the failure toast.
		serverFails("addPicturePrescription");
		WritePrescriptionActivity again = AppRunner.launch(intent);
		((EditText) again.findViewById(R.id.et_writeprescription_content)).setText("阿莫西林胶囊 一盒");
		again.findViewById(R.id.btn_submit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.waitFor(() -> "处方提交失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void pictureScreenTellsAFailureAndPostsOnceAcrossRotation() throws Exception {
		Intent intent = new Intent(app, PicturePrescriptionActivity.class)
				.putExtra("doctorAccountNo", "doctor01").putExtra("patientAccountNo", "patient02");
		// 医生未签名：服务器拒绝
		AppRunner.launch(intent);
		// With no signature on the doctor's record, the first launch is refused.
		AppRunner.waitFor(() -> "处方提交失败".equals(ShadowToast.getTextOfLatestToast()));

		Backend.find("doctors", "accountNo", "doctor01").addProperty("doctorSignPic", "/upload/doctorSign/s.png");
		final int before = Backend.all("prescriptions").size();
		// setup() runs the screen through resume, and recreate() rebuilds it as a rotation would.
		ActivityController<PicturePrescriptionActivity> screen = Robolectric.buildActivity(PicturePrescriptionActivity.class, intent).setup();
		screen.recreate();
		AppRunner.waitFor(() -> Backend.all("prescriptions").size() > before);
		// After the first new record appears, the extra 500 ms gives any second post time to
		// arrive before the count is checked.
		Thread.sleep(500);
		assertEquals(before + 1, Backend.all("prescriptions").size());
	}

	@Test
	public void backHomeAfterAPrescriptionPickedFromThePatientList() throws Exception {
		Intent intent = new Intent(app, PrescriptionFinishedActivity.class)
				.putExtra("latestPrescription", new Prescription()).putExtra("entryClass", "PrescribePatientPickActivity");
		PrescriptionFinishedActivity finished = AppRunner.launch(intent);
		finished.findViewById(R.id.btn_send_kf).performClick();
		assertEquals(IndexActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void commonPrescriptionKeepsItsNewNameAndShowsUnnamedDrugsEmpty() throws Exception {
		loginName();
		Intent intent = new Intent(app, PrescribeCommonDetailActivity.class).putExtra("drugType", "ZY")
				.putExtra("prescriptionId", "D1").putExtra("doctorAccountNo", "doctor01").putExtra("name", "健脾益气方");
		PrescribeCommonDetailActivity detail = AppRunner.launch(intent);
		detail.findViewById(R.id.detail_tv).performClick();
		Intent adjust = shadowOf(app).getNextStartedActivity();
		// 调整页里改名后保存
		shadowOf(detail).receiveResult(adjust, Activity.RESULT_OK, new Intent().putExtra("name", "健脾和胃方"));
		detail.findViewById(R.id.detail_tv).performClick();
		assertEquals("健脾和胃方", shadowOf(app).getNextStartedActivity().getStringExtra("name"));

		List<Drug> drugs = new ArrayList<Drug>();
		// The null second name checks that a reused row does not keep the first drug's text.
		for (String name : new String[] {"党参", null}) {
			Drug d = new Drug();
			d.setDrugName(name);
			d.setUnit("g");
			drugs.add(d);
		}
		DrugAdapter adapter = new DrugAdapter(detail, drugs);
		View row = adapter.getView(0, null, null);
		// Passing the first row back as convertView puts the second drug into the same views, so
		// the stale name must be cleared to empty.
		row = adapter.getView(1, row, null);
		assertEquals("", ((TextView) row.findViewById(R.id.drug_name)).getText().toString());
	}

	@Test
	public void templateScreenHidesItsDialogOnFailureAndReturnsTheProcessWay() throws Exception {
		loginName();
		// Both list requests fail. The loading dialog must still close, on the first tab and again
		// after switching to radio_2.
		serverFails("getPatientMedicalRecordsByDrugType");
		serverFails("getDoctorPrescriptions");
		Intent intent = new Intent(app, PrescribeZYActivity.class).putExtra("drugType", "ZY")
				.putExtra("patientAccountNo", "patient01").putExtra("processWay", "1");
		PrescribeZYActivity zy = AppRunner.launch(intent);
		AppRunner.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		zy.findViewById(R.id.radio_2).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		AppRunner.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		zy.findViewById(R.id.radio_3).performClick();
		final ListView classics = (ListView) zy.findViewById(R.id.listview);
		AppRunner.waitFor(() -> classics.getAdapter().getCount() > 1);
		clickItem(classics, 1);
		// Choosing a classic template returns the processWay extra the screen was opened with.
		assertEquals("1", shadowOf(zy).getResultIntent().getStringExtra("processWay"));
	}

	@Test
	public void failedPatientRefreshKeepsThePatientInThePickList() throws Exception {
		login();
		index.findViewById(R.id.index_btn_prescribe).performClick();
		PrescribePatientPickActivity pick = AppRunner.next();
		final ListView patients = (ListView) pick.findViewById(R.id.patient_list);
		AppRunner.waitFor(() -> patients.getAdapter() != null && patients.getAdapter().getCount() > 5);
		int count = patients.getAdapter().getCount();
		// 李秀英的资料取不到，张伟的取到后刷新列表
		serverFails("getPatient", true);
		pick.sendBroadcast(new Intent("action.updatePatient").putExtra("patient", "patient01"));
		AppRunner.idle();
		Thread.sleep(500);
		pick.sendBroadcast(new Intent("action.updatePatient").putExtra("patient", "patient02"));
		AppRunner.idle();
		Thread.sleep(500);
		// A final idle after the sleep runs the UI work posted when the second refresh completes.
		AppRunner.idle();
		assertEquals(count, patients.getAdapter().getCount());
		boolean found = false;
		for (int p = 3; p < count; p++) {
			found |= "李秀英".equals(((Patient) patients.getItemAtPosition(p - 1)).getFullName());
		}
		assertTrue(found);
	}

	private File picture(String name) throws Exception {
		File f = new File(app.getCacheDir(), name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Writes only the first four bytes of the PNG signature, which is enough for a local
			// file with content to upload.
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		}
		return f;
	}

	@Test
	public void picturePrescriptionNeedsEveryUploadAndKeepsTheMemo() throws Exception {
		Backend.find("doctors", "accountNo", "doctor01").addProperty("doctorSignPic", "/upload/doctorSign/s.png");
		login();
		index.findViewById(R.id.index_btn_picture).performClick();
		final MakePrescriptionByPictureActivity make = AppRunner.next();
		((EditText) make.findViewById(R.id.patient_name)).setText("张伟");
		((EditText) make.findViewById(R.id.patient_phone)).setText("13900002222");
		((EditText) make.findViewById(R.id.diagnosis)).setText("慢性胃炎");

		make.findViewById(R.id.memo_rl).performClick();
		// Peeked before next() takes it, so the request intent is still at hand for receiveResult.
		Intent request = shadowOf(app).peekNextStartedActivity();
		NameEditActivity memo = AppRunner.next();
		((EditText) memo.findViewById(R.id.register_et_validate_code)).setText("饭后服用");
		memo.findViewById(R.id.register_btn_code_submit).performClick();
		shadowOf(make).receiveResult(request, shadowOf(memo).getResultCode(), shadowOf(memo).getResultIntent());

		// 相册里选三张
		make.onAddPictureClickedEvent();
		request = shadowOf(app).peekNextStartedActivity();
		BottomSelectDialogActivity sheet = AppRunner.next();
		// Option 1 is the album choice. The picker intent it starts is taken off the queue, and
		// three local files are returned in it.
		clickItem((ListView) sheet.findViewById(R.id.listview), 1);
		shadowOf(make).receiveResult(request, shadowOf(sheet).getResultCode(), shadowOf(sheet).getResultIntent());
		Intent pick = shadowOf(app).getNextStartedActivity();
		// ClipData carries several URIs in one result; the label is left empty.
		ClipData clip = ClipData.newRawUri("", Uri.fromFile(picture("a")));
		clip.addItem(new ClipData.Item(Uri.fromFile(picture("b"))));
		clip.addItem(new ClipData.Item(Uri.fromFile(picture("c"))));
		Intent picked = new Intent();
		picked.setClipData(clip);
		shadowOf(make).receiveResult(pick, Activity.RESULT_OK, picked);
		AppRunner.idle();

		// 一张图片上传失败：不提交
		final int before = Backend.all("prescriptions").size();
		// Only one upload fails. The submit is abandoned, nothing is stored, and the button is
		// enabled again.
		serverFails("uploadServlet", true);
		make.findViewById(R.id.btn_submit).performClick();
		AppRunner.waitFor(() -> make.findViewById(R.id.btn_submit).isEnabled());
		assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertEquals(before, Backend.all("prescriptions").size());
		// Restores the upload route so the next attempt only meets the prescription-post failure.
		serverBack();

		// 提交处方失败，删掉第三张再提交
		serverFails("addPicturePrescription");
		make.findViewById(R.id.btn_submit).performClick();
		AppRunner.waitFor(() -> make.findViewById(R.id.btn_submit).isEnabled());
		serverBack();
		// Deletes the third picture. With two pictures left, the record has picPath2 but no
		// picPath3.
		make.onDeletePictureClickedEvent(2);
		make.findViewById(R.id.btn_submit).performClick();
		assertTrue(AppRunner.waitForNext() instanceof PrescriptionFinishedActivity);
		JsonObject p = lastPrescription();
		assertEquals("饭后服用", p.get("memo").getAsString());
		assertTrue(p.has("picPath2"));
		assertFalse(p.has("picPath3"));
	}
}
