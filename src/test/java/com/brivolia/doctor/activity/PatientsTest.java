/*
 * Exercises patient management from a logged-in home screen: lists, search, groups, records, edits
 * and invitations. Screens are opened by clicks and taken with next, which also keeps the intent
 * that started them; results between screens are passed back by hand with back. answerNext makes
 * one backend call give a chosen answer, and the replaced routes are kept in replaced and restored
 * after every test. waitAnswered waits until that one-off answer has been used. ContactsProvider
 * supplies two fixed contacts for the two invitation tests that register it.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.doctor.refactor.patient.edit.PatientInfoEditActivity;
import com.brivolia.model.Patient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;
import backend.PatientRoutes;
import backend.Route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PatientsTest {

	private IndexActivity index;
	/**
	 * Intent of the screen most recently taken with next; only
	 * detailShowsRecordsAndMemoEditIsSaved reads it.
	 */
	private Intent lastRequest;
	/** answerNext 换下的接口 */
	private final Map<String, Route> replaced = new HashMap<String, Route>();

	/** 从启动页登录, 经 Loading 进入主页 */
	@Before
	public void setUp() throws Exception {
		AppRunner.startHost();
		AppRunner.launch(SplashActivity.class);
		AppRunner.idle(1500);
		AppRunner.next(); // 首次使用
		AppRunner.launch(SplashActivity.class);
		AppRunner.idle(1500);
		Activity login = AppRunner.next();
		((EditText) login.findViewById(R.id.login_accountno)).setText("doctor01");
		((EditText) login.findViewById(R.id.login_password)).setText("123456");
		login.findViewById(R.id.login_btn_submit).performClick();
		AppRunner.waitForNext(); // Loading
		index = AppRunner.waitForNext();
		// Loading 的各线程都发完成消息, 可能再开一次主页: 不算
		Thread.sleep(300);
		AppRunner.idle();
		// Drains every queued started-activity intent, so later calls see only the screens the
		// test itself starts.
		while (shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
	}

	@After
	public void restoreRoutes() {
		// Puts back every route answerNext replaced, including any whose one-off answer was never
		// used.
		Backend.routes().putAll(replaced);
	}

	/** 接口 name 的下一次调用由 answer 回答（抛出即服务器出错），之后照常 */
	private void answerNext(final String name, final Route answer) {
		// The wrapper restores the original route before it delegates. So the answer covers
		// exactly one call, even when it throws, and later calls reach the original route.
		final Route route = Backend.routes().get(name);
		replaced.put(name, route);
		Backend.routes().put(name, req -> {
			Backend.routes().put(name, route);
			return answer.handle(req);
		});
	}

	/** 等 answerNext 的那次回答给出，app 的后台线程也处理完 */
	private void waitAnswered(final String name) throws Exception {
		// The map holds the original route again only after the wrapper has run. The 200 ms sleep
		// and the idle then let the app handle the reply on its own threads and on the main
		// looper.
		AppRunner.waitFor(() -> Backend.routes().get(name) == replaced.get(name));
		Thread.sleep(200);
		AppRunner.idle();
	}

	/**
	 * 后台线程取到新列表后: 主线程接手之前 adapter 不变（ListView 没被告知的改动会让它出错），
	 * 接手后显示新列表
	 */
	private static void assertListChangesOnMainThread(ListView list, int before, int after) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// Queued work on the main looper means the background fetch has posted its result; the
		// wait gives up after 20 s.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		Thread.sleep(100);
		// Checked before the queued work runs, so the adapter count must not have changed yet.
		assertEquals(before, list.getAdapter().getCount());
		AppRunner.idle(100);
		assertEquals(after, list.getAdapter().getCount());
	}

	private static JsonObject tag(String tagName) {
		// A patientTags record for doctor01 with an empty member array.
		JsonObject t = new JsonObject();
		t.addProperty("doctorAccountNo", "doctor01");
		t.addProperty("tagName", tagName);
		t.add("patientAccountNos", new JsonArray());
		return t;
	}

	/** 下一个被启动的页面（记下它的 intent 以便回传结果） */
	private <T extends Activity> T next() {
		// 复制一份: 启动时会给它补上组件名
		lastRequest = new Intent(shadowOf((Application) RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		return AppRunner.next();
	}

	/** 把 from 的结果交回 to（to 以 requestCode 启动了 from） */
	private static void back(Activity from, Activity to, int requestCode) {
		shadowOf(to).callOnActivityResult(requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		AppRunner.idle();
	}

	/** 主页进入患者管理，等列表从后台刷新完 */
	private ListView openPatientList() throws Exception {
		// Removing the update-date key makes the list refresh from the backend. The key coming
		// back marks the refresh as stored, and the 300 ms idle lets the list redraw.
		index.getSharedPreferences("data", 0).edit().remove("patientlistupdatedate2doctor01").commit();
		index.findViewById(R.id.index_btn_patients).performClick();
		final PatientListActivity patients = next();
		AppRunner.waitFor(() -> patients.getSharedPreferences("data", 0).contains("patientlistupdatedate2doctor01"));
		AppRunner.idle(300);
		return (ListView) patients.findViewById(R.id.patient_list);
	}

	private static String nameAt(ListView list, int position) {
		// Uses the on-screen child index, which equals the adapter position only while the list is
		// scrolled to the top.
		return ((TextView) list.getChildAt(position).findViewById(R.id.opencity_tv_cityname)).getText().toString();
	}

	private static void click(ListView list, int position) {
		// Passes position both as the position and as the id.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static int rowOf(ListView list, int id, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = (TextView) list.getChildAt(i).findViewById(id);
			// startsWith also matches rows whose text adds a memo in parentheses after the name.
			if (tv != null && tv.getText().toString().startsWith(text)) {
				return i;
			}
		}
		// Only rows currently on screen are searched.
		throw new AssertionError("no row " + text);
	}

	private static JsonArray tagMembers(String tagName) {
		return PatientRoutes.tagMembers("doctor01", tagName);
	}

	private static JsonObject guest(String accountNo, String name, String pingyin, String mobile) {
		// A guest patient (guest = 1) of doctor01 with fixed details; mobile may be empty, which
		// the contacts invitation test relies on.
		JsonObject p = new JsonObject();
		p.addProperty("accountNo", accountNo);
		p.addProperty("doctorAccountNo", "doctor01");
		p.addProperty("fullName", name);
		p.addProperty("pingyin", pingyin);
		p.addProperty("sex", "女");
		p.addProperty("birthday", "1985-05-05");
		p.addProperty("marriage", "已婚");
		p.addProperty("cityName", "杭州");
		p.addProperty("mobile", mobile);
		p.addProperty("guest", 1);
		return p;
	}

	@Test
	public void listShowsSeededPatientsAndFiltersBySearch() throws Exception {
		final ListView list = openPatientList();
		Activity patients = (Activity) list.getContext();
		// Three seeded patients. Row 0 is search, row 1 the group entry, and rows 2 to 4 the
		// patients.
		assertEquals("患者管理(3人)", ((TextView) patients.findViewById(R.id.title_tv)).getText().toString());
		assertEquals("患者分组", nameAt(list, 1));
		assertEquals("陈晓雯  ( 失眠 )", nameAt(list, 2));
		assertEquals("李秀英  ( 高血压病史十年 )", nameAt(list, 3));
		assertEquals("张伟", nameAt(list, 4));

		// 按拼音搜索
		((EditText) list.getChildAt(0).findViewById(R.id.search_edittext)).setText("zw");
		// The pinyin initials narrow the list to the search row, the group entry and one patient,
		// 3 in all.
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 3);
		AppRunner.idle(100);
		assertEquals("张伟", nameAt(list, 2));
		((EditText) list.getChildAt(0).findViewById(R.id.search_edittext)).setText("");
		// Clearing the search brings back all five rows.
		AppRunner.waitFor(() -> list.getAdapter().getCount() == 5);

		// 右侧字母索引: 按住 L 显示字母
		View sideBar = patients.findViewById(R.id.sideBar);
		// 12.5/28 of the bar's height is the centre of the 13th of 28 equal bands, which the test
		// expects to be L.
		float y = sideBar.getHeight() * 12.5f / 28;
		long t = SystemClock.uptimeMillis();
		sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		TextView selector = (TextView) patients.findViewById(R.id.selector_tv);
		assertEquals("L", selector.getText().toString());
		assertEquals(View.VISIBLE, selector.getVisibility());
		// Releasing the touch hides the letter overlay again.
		sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
		assertEquals(View.INVISIBLE, selector.getVisibility());
	}

	@Test
	public void searchFiltersOncePerKeyAndReusedRowShowsPatientDetail() throws Exception {
		// A guest whose pinyin is AA sorts first, so it shows at row 2 with its info line hidden.
		Backend.add("patients", guest("patient06", "安安", "AA", "13900006666"));
		final ListView list = openPatientList();
		assertEquals("安安", nameAt(list, 2));
		assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.patientlist_tv_patient_info).getVisibility());

		// Counts the onChanged calls on the list's adapter.
		final int[] changes = {0};
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		EditText search = (EditText) list.getChildAt(0).findViewById(R.id.search_edittext);
		search.setText("z");
		AppRunner.idle(100); // 重新布局, 搜索行再绑定一次
		// The counter is reset after that rebind, so only the second key is measured, and it must
		// cause exactly one change.
		changes[0] = 0;
		search.setText("zw");
		assertEquals(1, changes[0]);

		// 安安（游客）那一行的视图换给张伟: 显示他的资料
		AppRunner.idle(100);
		assertEquals("张伟", nameAt(list, 2));
		TextView detail = (TextView) list.getChildAt(2).findViewById(R.id.patientlist_tv_patient_info);
		assertEquals(View.VISIBLE, detail.getVisibility());
		// The reused row must switch its info line on and fill it, starting with sex and marriage.
		assertTrue(detail.getText().toString().startsWith("男 已婚 "));
	}

	@Test
	public void emptyPatientSummaryLeavesListAsIs() throws Exception {
		// The summary fetch gets one empty reply; the list must keep its seeded rows.
		answerNext("getDoctorPatientsSummary", req -> "");
		ListView list = openPatientList();
		waitAnswered("getDoctorPatientsSummary");
		assertEquals("张伟", nameAt(list, 4));
	}

	@Test
	public void pickModeKeepsItsRowsWhenAPatientIsDeleted() throws Exception {
		index.getSharedPreferences("data", 0).edit().remove("patientlistupdatedate2doctor01").commit();
		// Pick mode (second argument true) places two entry rows after the search row, ahead of
		// the patients.
		final PatientListActivity pick = AppRunner.launch(PatientListActivity.newIntent(index, true));
		AppRunner.waitFor(() -> pick.getSharedPreferences("data", 0).contains("patientlistupdatedate2doctor01"));
		AppRunner.idle(300);
		ListView list = (ListView) pick.findViewById(R.id.patient_list);
		assertEquals("从手机通讯录选择患者", nameAt(list, 2));

		// Deleting patient02 by broadcast rebuilds the list, so the view is fetched again. The
		// entry rows must survive, leaving search, two entries and two patients.
		pick.sendBroadcast(new Intent("action.deletePatient").putExtra("patient", "patient02"));
		AppRunner.idle(100);
		list = (ListView) pick.findViewById(R.id.patient_list);
		assertEquals("手动添加患者", nameAt(list, 1));
		assertEquals("从手机通讯录选择患者", nameAt(list, 2));
		assertEquals("陈晓雯  ( 失眠 )", nameAt(list, 3));
		assertEquals(5, list.getAdapter().getCount()); // 搜索、两个入口、两位患者
	}

	@Test
	public void detailShowsRecordsAndMemoEditIsSaved() throws Exception {
		ListView list = openPatientList();
		// Row 3 opens the record screen of patient01, which is expected to show two records and
		// its group.
		click(list, 3);
		final PatientRecordActivity record = next();
		final ListView records = (ListView) record.findViewById(R.id.listview);
		final TextView group = (TextView) record.findViewById(R.id.patient_group);
		AppRunner.waitFor(() -> records.getAdapter().getCount() == 2 && group.getText().toString().contains("高血压"));
		AppRunner.idle(100);
		// Position 0 holds the latest record.
		View latest = records.getAdapter().getView(0, null, records);
		assertEquals("诊断：眩晕（肝阳上亢）", ((TextView) latest.findViewById(R.id.record_diagnosis_tv)).getText());
		View first = records.getAdapter().getView(1, null, records);
		assertEquals("西药  苯磺酸氨氯地平片 5mg×28片", ((TextView) first.findViewById(R.id.record_drug_tv)).getText().toString());
		assertEquals("患者分组：高血压; ", group.getText().toString());
		assertEquals("患者病案：高血压", ((TextView) record.findViewById(R.id.patient_history_info)).getText().toString());

		// 患者资料
		record.findViewById(R.id.account_rl).performClick();
		PatientActivity detail = next();
		// The detail screen was started by an action, not by class name.
		assertEquals("com.brivolia.doctor.activity.patient", lastRequest.getAction());
		assertEquals("李秀英", ((TextView) detail.findViewById(R.id.account_tv_name)).getText());
		assertEquals("13900001111", ((TextView) detail.findViewById(R.id.account_tv_mobile)).getText());
		assertEquals(View.GONE, detail.findViewById(R.id.rl_edit_patient).getVisibility());
		assertEquals("高血压病史十年", ((TextView) detail.findViewById(R.id.account_tv_memo)).getText().toString());
		assertEquals("高血压", ((TextView) detail.findViewById(R.id.patient_history_info)).getText().toString());

		// 改备注
		detail.findViewById(R.id.rl_memo).performClick();
		PatientInfoEditActivity edit = next();
		EditText memo = (EditText) edit.findViewById(R.id.patient_info_edittext);
		assertEquals("高血压病史十年", memo.getText().toString());
		memo.setText("血压控制良好");
		edit.findViewById(R.id.submit).performClick();
		AppRunner.waitFor(edit::isFinishing);
		assertEquals("血压控制良好", Backend.find("patients", "accountNo", "patient01").get("memo").getAsString());
		// requestCode 2 hands the memo result to the detail screen; later, 1 hands the detail
		// result to the record screen.
		back(edit, detail, 2);
		assertEquals("血压控制良好", ((TextView) detail.findViewById(R.id.account_tv_memo)).getText().toString());

		// 返回病历页, 新备注显示出来
		detail.findViewById(R.id.toback).performClick();
		back(detail, record, 1);
		assertEquals("患者备注：血压控制良好", ((TextView) record.findViewById(R.id.patient_memo)).getText().toString());
	}

	@Test
	public void guestPatientInfoEditIsSavedAndShownAgain() throws Exception {
		Backend.add("patients", guest("patient04", "赵敏", "ZM", "13900004444"));
		ListView list = openPatientList();
		// A guest shows an invite label in the list and an invite button on its record screen.
		assertEquals("赵敏", nameAt(list, 4));
		assertEquals(View.VISIBLE, list.getChildAt(4).findViewById(R.id.invite_tv).getVisibility());
		click(list, 4);
		PatientRecordActivity record = next();
		assertEquals("邀请患者", ((TextView) record.findViewById(R.id.chat_tv)).getText().toString());
		record.findViewById(R.id.account_rl).performClick();
		PatientActivity detail = next();

		detail.findViewById(R.id.rl_edit_patient).performClick();
		UpdatePatientInfoActivity update = next();
		EditText name = (EditText) update.findViewById(R.id.fullname_et);
		assertEquals("赵敏", name.getText().toString());
		name.setText("");
		// An empty name is refused with a toast.
		update.findViewById(R.id.tst_updateInfo).performClick();
		AppRunner.idle();
		assertEquals("姓名不可以为空", ShadowToast.getTextOfLatestToast());
		// 居住地: 取省市列表后选宁波
		update.findViewById(R.id.rl_location).performClick();
		Activity location = AppRunner.waitForNext();
		assertTrue(location instanceof LocationPickActivity);
		// The picker's reply is faked with province 0 and city 1, which set both the shown
		// location and the stored cityId checked below.
		shadowOf(update).callOnActivityResult(8, Activity.RESULT_OK, new Intent().putExtra("province", 0).putExtra("city", 1));
		assertEquals("浙江 , 宁波", ((TextView) update.findViewById(R.id.account_tv_location)).getText().toString());
		name.setText("赵晓敏");
		((EditText) update.findViewById(R.id.memo_et)).setText("待复诊");
		update.findViewById(R.id.tst_updateInfo).performClick();
		AppRunner.waitFor(update::isFinishing);
		JsonObject stored = Backend.find("patients", "accountNo", "patient04");
		assertEquals("赵晓敏", stored.get("fullName").getAsString());
		assertEquals("待复诊", stored.get("memo").getAsString());
		assertEquals("330200", stored.get("cityId").getAsString());

		// Results travel back to the detail screen and then to the record screen, and each shows
		// the new name.
		back(update, detail, 1);
		assertEquals("赵晓敏", ((TextView) detail.findViewById(R.id.account_tv_name)).getText());
		detail.findViewById(R.id.toback).performClick();
		back(detail, record, 1);
		assertEquals("赵晓敏", ((TextView) record.findViewById(R.id.doctor_detail_tv_fullname)).getText());
	}

	@Test
	public void patientInfoSavedAfterCancelledChoicesKeepsCity() throws Exception {
		// Starts the edit screen directly, with patient01 rebuilt from its backend record by Gson.
		Patient patient = new Gson().fromJson(Backend.find("patients", "accountNo", "patient01"), Patient.class);
		UpdatePatientInfoActivity update = AppRunner.launch(new Intent(index, UpdatePatientInfoActivity.class)
				.putExtra("patient", patient).putExtra("account", "patient01"));

		// 换头像: 选择框取消, 不带结果返回
		update.findViewById(R.id.account_iv_pic).performClick();
		BottomSelectDialogActivity chooser = next();
		chooser.findViewById(R.id.cancel_btn).performClick();
		// A cancelled chooser finishes without a result intent, and back still delivers its result
		// code.
		back(chooser, update, BaseActivity.ACTIVITY_REQUEST_TAKE_PICTRUE);

		// 省市列表取不到: 加载框收起, 居住地可以再点
		answerNext("getProvincesWithCities", req -> {
			throw new IOException("断网");
		});
		update.findViewById(R.id.rl_location).performClick();
		waitAnswered("getProvincesWithCities");
		// After the failed province fetch, the loading overlay is hidden and the location row can
		// be tapped again.
		assertEquals(View.GONE, update.findViewById(R.id.rl_loading).getVisibility());
		assertTrue(update.findViewById(R.id.rl_location).isEnabled());

		((EditText) update.findViewById(R.id.memo_et)).setText("按时服药");
		update.findViewById(R.id.tst_updateInfo).performClick();
		AppRunner.waitFor(update::isFinishing);
		JsonObject stored = Backend.find("patients", "accountNo", "patient01");
		assertEquals("按时服药", stored.get("memo").getAsString());
		// Saving after these cancelled choices keeps the original city.
		assertEquals("杭州", stored.get("cityName").getAsString());
	}

	@Test
	public void groupIsCreatedRenamedEditedAndDeleted() throws Exception {
		ListView list = openPatientList();
		click(list, 1);
		final PatientGroupActivity groups = next();
		final ListView groupList = (ListView) groups.findViewById(R.id.listview);
		// Two seeded groups.
		AppRunner.waitFor(() -> groupList.getAdapter().getCount() == 2);
		AppRunner.idle(100);

		// 新建"失眠", 加入陈晓雯和张伟
		groups.findViewById(R.id.add_group_iv).performClick();
		PatientGroupMembersActivity members = next();
		((EditText) members.findViewById(R.id.group_name_et)).setText("失眠");
		members.findViewById(R.id.add_member_rl).performClick();
		EditPatientGroupActivity choose = next();
		ListView chooseList = (ListView) choose.findViewById(R.id.patient_listview);
		// Rows are found by name prefix rather than by a fixed position.
		click(chooseList, rowOf(chooseList, R.id.opencity_tv_cityname, "陈晓雯"));
		click(chooseList, rowOf(chooseList, R.id.opencity_tv_cityname, "张伟"));
		choose.findViewById(R.id.save_tv).performClick();
		// The chooser's result reaches the members screen with requestCode 1; after saving, the
		// new group holds two members in the backend.
		back(choose, members, 1);
		assertEquals(2, ((ListView) members.findViewById(R.id.member_listview)).getAdapter().getCount());
		members.findViewById(R.id.save_tv).performClick();
		AppRunner.waitFor(members::isFinishing);
		JsonArray in = tagMembers("失眠");
		assertEquals(2, in.size());
		back(members, groups, 1);
		// Back on the group list, the new group is the third row and shows its member count as
		// (2).
		AppRunner.waitFor(() -> groupList.getAdapter().getCount() == 3);
		AppRunner.idle(100);
		assertEquals("(2)", ((TextView) groupList.getChildAt(2).findViewById(R.id.group_number_tv)).getText());

		// 改名为"睡眠障碍", 移出张伟
		click(groupList, 2);
		members = next();
		final ListView memberList = (ListView) members.findViewById(R.id.member_listview);
		AppRunner.waitFor(() -> memberList.getAdapter().getCount() == 2);
		AppRunner.idle(100);
		// One save both removes a member and renames the group: the old name has no entry left,
		// and the new name keeps only patient03.
		memberList.getChildAt(rowOf(memberList, R.id.member_name_tv, "张伟")).findViewById(R.id.remove_tv).performClick();
		((EditText) members.findViewById(R.id.group_name_et)).setText("睡眠障碍");
		members.findViewById(R.id.save_tv).performClick();
		AppRunner.waitFor(members::isFinishing);
		assertNull(tagMembers("失眠"));
		in = tagMembers("睡眠障碍");
		assertEquals(1, in.size());
		assertEquals("patient03", in.get(0).getAsString());
		back(members, groups, 1);
		AppRunner.waitFor(() -> "睡眠障碍".equals(((TextView) groupList.getChildAt(2).findViewById(R.id.group_name_tv)).getText()));

		// 左滑删除
		groupList.getChildAt(2).findViewById(R.id.group_delete_tv).performClick();
		// Deleting the group removes the tag from the backend and leaves two groups.
		AppRunner.waitFor(() -> "删除分组成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(tagMembers("睡眠障碍"));
		assertEquals(2, groupList.getAdapter().getCount());
	}

	@Test
	public void groupListReloadsAfterFailedFetchAndChangesOnMainThread() throws Exception {
		ListView list = openPatientList();
		// One busy-error reply leaves the group list empty.
		answerNext("getDoctorPatientTagNum", req -> Backend.fail("ERR_BUSY", "系统繁忙"));
		click(list, 1);
		PatientGroupActivity groups = next();
		ListView groupList = (ListView) groups.findViewById(R.id.listview);
		waitAnswered("getDoctorPatientTagNum");
		assertEquals(0, groupList.getAdapter().getCount());

		// 在分组成员页建了新分组, 返回: 重新取列表
		Backend.add("patientTags", tag("失眠"));
		// A result with requestCode 1 makes the screen fetch again, and the new tag raises the
		// count from 0 to 3 only on the main thread.
		shadowOf(groups).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertListChangesOnMainThread(groupList, 0, 3);
	}

	@Test
	public void memberChoiceListsPatientsWithoutPinyin() throws Exception {
		// Loading 存完患者之后, 换成下面这些
		AppRunner.waitFor(() -> index.getSharedPreferences("data", 0).contains("patientlistupdatedate2doctor01"));
		// Replaces this doctor's patients in the local database directly, without going through
		// the backend.
		FinalDb db = MotherFuckerSqlTools.getDB();
		db.deleteByWhere(Patient.class, "doctorAccountNo='doctor01'");
		String pinyins = "M-ISM----BL---Q-ODCX-J-M--HV-PZS"; // -: 没有拼音
		for (int i = 0; i < pinyins.length(); i++) {
			Patient p = new Patient();
			p.setAccountNo("p" + i);
			p.setDoctorAccountNo("doctor01");
			p.setFullName("患者" + i);
			// '-' stores a null pinyin; any other character is stored as the pinyin.
			p.setPingyin(pinyins.charAt(i) == '-' ? null : pinyins.substring(i, i + 1));
			db.save(p);
		}
		EditPatientGroupActivity choose = AppRunner.launch(new Intent(index, EditPatientGroupActivity.class));
		// One row per patient plus one more, so patients without a pinyin are listed too.
		assertEquals(1 + pinyins.length(), ((ListView) choose.findViewById(R.id.patient_listview)).getAdapter().getCount());
	}

	@Test
	public void joiningAndLeavingGroupsNotSavedStayOnScreen() throws Exception {
		ListView list = openPatientList();
		click(list, 3);
		PatientRecordActivity record = next();
		record.findViewById(R.id.account_rl).performClick();
		PatientActivity detail = next();
		// The first tag fetch fails, so the screen stays empty until a result makes it fetch
		// again.
		answerNext("getPatientToDoctorTags", req -> Backend.fail("ERR_BUSY", "系统繁忙"));
		detail.findViewById(R.id.rl_group_patient).performClick();
		PatientToGroupActivity toGroup = next();
		ListView tags = (ListView) toGroup.findViewById(R.id.listview);
		waitAnswered("getPatientToDoctorTags");
		assertEquals(0, tags.getAdapter().getCount());

		// 新建分组后返回: 重新取分组
		Backend.add("patientTags", tag("失眠"));
		shadowOf(toGroup).callOnActivityResult(1, Activity.RESULT_OK, null);
		assertListChangesOnMainThread(tags, 0, 3);

		// 入组被拒: 留在本页, 再保存
		click(tags, 1); // 脾胃病
		// A rejected join shows a toast, keeps the screen open and leaves the backend unchanged;
		// the second save reaches the real route and succeeds.
		answerNext("addDoctorPatientTag", req -> Backend.fail("ERR_BUSY", "系统繁忙"));
		toGroup.findViewById(R.id.save_tv).performClick();
		AppRunner.waitFor(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(toGroup.isFinishing());
		assertFalse(tagMembers("脾胃病").toString().contains("patient01"));
		toGroup.findViewById(R.id.save_tv).performClick();
		AppRunner.waitFor(toGroup::isFinishing);
		assertTrue(tagMembers("脾胃病").toString().contains("patient01"));

		// 出组时断网: 同样
		detail.findViewById(R.id.rl_group_patient).performClick();
		final PatientToGroupActivity again = next();
		final ListView tags2 = (ListView) again.findViewById(R.id.listview);
		AppRunner.waitFor(() -> tags2.getAdapter().getCount() == 3);
		AppRunner.idle(100);
		click(tags2, 1);
		// Leaving the group while a thrown IOException stands in for a lost network must behave
		// the same way.
		answerNext("batchDeleteDoctorPatientTag", req -> {
			throw new IOException("断网");
		});
		// Clears the earlier failure toast, so the wait below sees the new one.
		ShadowToast.reset();
		again.findViewById(R.id.save_tv).performClick();
		AppRunner.waitFor(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
		assertTrue(tagMembers("脾胃病").toString().contains("patient01"));
		again.findViewById(R.id.save_tv).performClick();
		AppRunner.waitFor(again::isFinishing);
		assertFalse(tagMembers("脾胃病").toString().contains("patient01"));
	}

	@Test
	public void patientJoinsGroupFromDetail() throws Exception {
		ListView list = openPatientList();
		click(list, 3);
		PatientRecordActivity record = next();
		record.findViewById(R.id.account_rl).performClick();
		PatientActivity detail = next();
		final TextView group = (TextView) detail.findViewById(R.id.patient_group);
		// The detail page lists groups as names, each followed by "; ".
		AppRunner.waitFor(() -> "高血压; ".equals(group.getText().toString()));

		detail.findViewById(R.id.rl_group_patient).performClick();
		final PatientToGroupActivity toGroup = next();
		final ListView tags = (ListView) toGroup.findViewById(R.id.listview);
		AppRunner.waitFor(() -> tags.getAdapter().getCount() == 2);
		AppRunner.idle(100);
		click(tags, 1); // 脾胃病
		// Picking a group makes the save button visible.
		assertEquals(View.VISIBLE, toGroup.findViewById(R.id.save_tv).getVisibility());
		toGroup.findViewById(R.id.save_tv).performClick();
		AppRunner.waitFor(toGroup::isFinishing);
		assertTrue(tagMembers("脾胃病").toString().contains("patient01"));

		// 回到资料页, 分组刷新
		new android.app.Instrumentation().callActivityOnResume(detail);
		AppRunner.waitFor(() -> "高血压; 脾胃病; ".equals(group.getText().toString()));
	}

	@Test
	public void invitePatientByMobile() throws Exception {
		index.findViewById(R.id.index_btn_invite).performClick();
		InviteActivity invite = next();
		final TextView content = (TextView) invite.findViewById(R.id.content_et);
		// The invite text is filled in once the doctor's profile has loaded.
		AppRunner.waitFor(() -> content.getText().toString().contains("王建国医生"));

		// 没填手机号不发送
		invite.findViewById(R.id.btn_submit).performClick();
		// An empty mobile number is refused before anything is sent.
		assertEquals("请输入患者手机号", ShadowToast.getTextOfLatestToast());

		// 少一位, 服务器拒绝: 改正后可以再发
		((EditText) invite.findViewById(R.id.mobile_et)).setText("1390000999");
		invite.findViewById(R.id.btn_submit).performClick();
		// The reply log entry shows the server has answered for the ten-digit number, and the
		// screen must still be open.
		AppRunner.waitFor(() -> !ShadowLog.getLogsForTag("提交邀请返回值").isEmpty());
		Thread.sleep(100);
		assertFalse(invite.isFinishing());
		((EditText) invite.findViewById(R.id.mobile_et)).setText("13900009999");
		invite.findViewById(R.id.btn_submit).performClick();
		AppRunner.waitFor(invite::isFinishing);
		assertEquals("邀请短信已发送", ShadowToast.getTextOfLatestToast());
		// Exactly one invitation is stored for the corrected number, and it belongs to doctor01.
		List<JsonObject> sent = Backend.findAll("invitations", "mobile", "13900009999");
		assertEquals(1, sent.size());
		assertEquals("doctor01", sent.get(0).get("doctorAccountNo").getAsString());
	}

	/** 通讯录里的两个联系人 */
	public static class ContactsProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Ignores uri, selection and sort order, and returns the same two rows for every
			// query. Values are positional: the caller's projection must have four columns, taking
			// a name, a number string and two longs. Otherwise MatrixCursor rejects the row.
			MatrixCursor c = new MatrixCursor(projection);
			// The spaced number "139 0000 5555" must reach the SMS intent as 13900005555, which
			// smsGoesToChosenContact asserts.
			c.addRow(new Object[]{"王芳", "139 0000 5555", 0L, 1L});
			c.addRow(new Object[]{"Alice", "13900006666", 0L, 2L});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void invitationGoesToChosenContact() throws Exception {
		// Registers the provider under the contacts authority, so the contact picker reads these
		// two rows.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// 未注册、没有手机号的患者: 邀请要从通讯录选人
		Backend.add("patients", guest("patient05", "钱多多", "QDD", ""));
		ListView list = openPatientList();
		int row = rowOf(list, R.id.opencity_tv_cityname, "钱多多");
		TextView inviteTV = (TextView) list.getChildAt(row).findViewById(R.id.invite_tv);
		// A guest without a mobile number gets an invite label, which leads to the share board.
		assertEquals("邀请", inviteTV.getText().toString());
		inviteTV.performClick();
		AppRunner.idle();
		smsGoesToChosenContact();
	}

	@Test
	public void doctorInvitedFromMineTabThroughContacts() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		index.findViewById(R.id.index_tab_mine).performClick();
		AppRunner.idle();
		index.findViewById(R.id.share_rl).performClick();
		InviteDoctorActivity inviteDoctor = next();
		inviteDoctor.findViewById(R.id.btn_invite_doctor).performClick();
		smsGoesToChosenContact();
	}

	/** 分享板上选短信, 在通讯录里搜索并选中王芳, 短信发给她 */
	private void smsGoesToChosenContact() throws Exception {
		// Both callers must have the share board as the next screen.
		CustomShareBoard board = next();
		board.findViewById(R.id.sms).performClick();
		InviteContactActivity contacts = next();
		AppRunner.next(); // 权限已给（Dexter 的页面，若有）
		final ListView contactList = (ListView) contacts.findViewById(R.id.patient_list);
		// Three positions: the search row and two contacts; the adapter can be null until the
		// contacts load.
		AppRunner.waitFor(() -> contactList.getAdapter() != null && contactList.getAdapter().getCount() == 3);
		AppRunner.idle(100);

		((EditText) contactList.getChildAt(0).findViewById(R.id.search_edittext)).setText("王");
		// Searching leaves the search row and one contact.
		AppRunner.waitFor(() -> contactList.getAdapter().getCount() == 2);
		AppRunner.idle(100);
		click(contactList, 1);
		// The SMS goes through ACTION_SENDTO with the contact's number, spaces removed, and a body
		// that carries doctor01's link.
		Intent sms = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13900005555", sms.getData().toString());
		assertTrue(sms.getStringExtra("sms_body").contains("http://m.app.example/id/doctor01"));
	}
}
