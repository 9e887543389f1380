/*
 * Robolectric tests that drive the picker and edit screens, either alone or from the patient-info
 * screen, and check the value each returns in its result intent. Each test launches an activity
 * through AppRunner with extras, acts on its widgets, then reads the result intent from the
 * activity's shadow. When a parent screen started the picker, the test passes the result back with
 * receiveResult and then checks the parent's text.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolia.model.Patient;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import backend.Backend;
import kankan.wheel.widget.WheelView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsPickersTest {

	@Before
	public void setUp() {
		// Runs before every test, ahead of any AppRunner.launch or next call.
		AppRunner.startHost();
	}

	/** 患者资料页用位置和日期选择器 */
	@Test
	public void patientInfoPicksLocationAndBirthday() throws Exception {
		// The patient is read from the backend store as JSON and parsed with Gson, so the screen
		// starts from the stored record.
		Patient patient = new Gson().fromJson(Backend.find("patients", "accountNo", "patient01"), Patient.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdatePatientInfoActivity.class);
		intent.putExtra("patient", patient);
		intent.putExtra("account", patient.getAccountNo());
		UpdatePatientInfoActivity update = AppRunner.launch(intent);

		// The location row starts the picker from the click, so the test waits for it and then
		// sets both wheels to index 1.
		update.findViewById(R.id.rl_location).performClick();
		LocationPickActivity location = AppRunner.waitForNext();
		((WheelView) location.findViewById(R.id.id_province)).setCurrentItem(1);
		((WheelView) location.findViewById(R.id.id_city)).setCurrentItem(1);
		location.findViewById(R.id.btn_confirm).performClick();
		// Robolectric does not pass results between activities here on its own, so the picker's
		// result intent is handed to the parent, with the picker's launching intent as the
		// request.
		shadowOf(update).receiveResult(location.getIntent(), Activity.RESULT_OK,
				shadowOf(location).getResultIntent());
		// Index 1 on the province wheel and index 1 on the city wheel give the pair shown, joined
		// by " , ".
		assertEquals("江苏 , 苏州", ((TextView) update.findViewById(R.id.account_tv_location)).getText().toString());

		update.findViewById(R.id.rl_birthday).performClick();
		// The date picker is confirmed without touching its wheels, so the field should show the
		// birthday carried in from the patient record.
		DatePickActivity date = AppRunner.next();
		date.findViewById(R.id.btn_confirm).performClick();
		shadowOf(update).receiveResult(date.getIntent(), Activity.RESULT_OK, shadowOf(date).getResultIntent());
		assertEquals("1968-03-12", ((TextView) update.findViewById(R.id.account_tv_birthday)).getText().toString());
	}

	@Test
	public void datePickClampsDayToShorterMonth() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DatePickActivity.class);
		intent.putExtra("birthday", "1990-01-31");
		DatePickActivity pick = AppRunner.launch(intent);
		// 1990 年不是闰年: 1 月 31 日改到 2 月变为 28 日
		((WheelView) pick.findViewById(R.id.id_month)).setCurrentItem(1);
		// No parent activity is involved, so the result is read straight from the picker's shadow.
		pick.findViewById(R.id.btn_confirm).performClick();
		assertEquals("1990-02-28", shadowOf(pick).getResultIntent().getStringExtra("birthday"));
	}

	@Test
	public void datePickInCurrentYearGoesNoLaterThanToday() {
		// One Calendar supplies both the start extra and the expected date, so they come from the
		// same moment.
		Calendar now = Calendar.getInstance();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DatePickActivity.class);
		// Starting from December 31 of last year means that rolling to the current year must pull
		// both the month and the day back to today's.
		intent.putExtra("birthday", (now.get(Calendar.YEAR) - 1) + "-12-31");
		DatePickActivity pick = AppRunner.launch(intent);
		// 年份滚到今年（列表最后一项）: 月份和日期退到今天为止
		((WheelView) pick.findViewById(R.id.id_year)).setCurrentItem(100);
		pick.findViewById(R.id.btn_confirm).performClick();
		// The expected value is today's date formatted the same way the picker writes the birthday
		// extra.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(now.getTime()),
				shadowOf(pick).getResultIntent().getStringExtra("birthday"));
	}

	@Test
	public void wideEditReturnsChangedTextOnly() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class);
		// isWide selects the wide layout, and the hint checked below belongs to that layout.
		intent.putExtra("isWide", true);
		intent.putExtra("title", "处方备注");
		intent.putExtra("content", "饭后服");
		EditActivity edit = AppRunner.launch(intent);
		EditText text = (EditText) edit.findViewById(R.id.register_et_validate_code);
		assertEquals("如：中药加工注意事项，患者邮寄地址等", text.getHint().toString());
		// Submitting the content unchanged sets no result intent at all, hence the null.
		edit.findViewById(R.id.register_btn_code_submit).performClick();
		assertEquals(null, shadowOf(edit).getResultIntent());

		// A fresh launch of the same intent starts the second case from the original content.
		edit = AppRunner.launch(intent);
		((EditText) edit.findViewById(R.id.register_et_validate_code)).setText("饭后服，寄到单位");
		edit.findViewById(R.id.register_btn_code_submit).performClick();
		assertEquals("饭后服，寄到单位", shadowOf(edit).getResultIntent().getStringExtra("content"));
	}

	@Test
	public void bottomSelectReturnsPickedItem() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BottomSelectDialogActivity.class);
		// The list extra supplies the rows, so index 1 is the second entry.
		intent.putStringArrayListExtra("list", new ArrayList<String>(Arrays.asList("男", "女")));
		BottomSelectDialogActivity pick = AppRunner.launch(intent);
		ListView list = (ListView) pick.findViewById(R.id.listview);
		// performItemClick needs a row view, so the adapter builds one for position 1 and it is
		// passed with position 1 and id 1.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		// obtainResult reads the picked entry back out of the result intent.
		assertEquals("女", BottomSelectDialogActivity.obtainResult(shadowOf(pick).getResultIntent()));
	}
}
