/*
 * Provides a single-field text editor that another screen opens and reads back through the
 * activity result. The "number" and "isWide" extras choose the layout, and the default layout
 * turns on memo mode. In memo mode, submit posts the whole patient record with the new memo to the
 * server. On success, a handler message saves the memo locally, broadcasts the account number and
 * returns the memo. In the other modes, submit returns the trimmed text, plus the position when it
 * is above zero, and unchanged text closes the screen with no result.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolia.application.MyApplication;
import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.model.Patient;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.TitleSideTextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class EditActivity extends BaseActivity implements View.OnClickListener, WebRequestUtils.CallBack<String> {

	private TextView mtitleTV;
	private TitleSideTextView tvCancel, tvSubmit;
	private EditText mEditText;
	private Button mConfirmBtn;
	private ImageView mBackIV;
	/**
	 * Holds -1 when the caller passes no position; any value of 0 or more limits input to 3
	 * characters.
	 */
	private int position;
	/**
	 * Holds the caller's original text; it prefills the field and is the baseline for the
	 * no-change check on submit.
	 */
	private String content;
	private MyHandler handler;
	private Patient patient;
	/**
	 * Set to true only when neither the "number" nor the "isWide" extra is true; it sends submit
	 * down the server memo-update path.
	 */
	private Boolean isUpdateMemo = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new MyHandler(this);
		// If both extras are true, the number layout wins, and memo mode stays off because only
		// the final branch sets isUpdateMemo.
		boolean number = getIntent().getBooleanExtra("number", false);
		boolean isWide = getIntent().getBooleanExtra("isWide", false);
		if (number) {
			setContentView(R.layout.activity_edit_number);
		} else if (isWide) {
			setContentView(R.layout.activity_edit_wide);
		} else {
			setContentView(R.layout.activity_edit);
			isUpdateMemo = true;
		}
		mtitleTV = (TextView) findViewById(R.id.title_tv);
		mEditText = (EditText) findViewById(R.id.register_et_validate_code);
		mConfirmBtn = (Button) findViewById(R.id.register_btn_code_submit);
		mBackIV = (ImageView) findViewById(R.id.toback);
		String title = getIntent().getStringExtra("title");
		mtitleTV.setText(title);
		content = getIntent().getStringExtra("content");
		// This patient must be non-null for memo mode to reach the server; updatePatientMemo
		// checks for null before building the request.
		patient = (Patient) getIntent().getSerializableExtra("patient");
		position = getIntent().getIntExtra("position", -1);

		if (title != null && title.equals("处方备注")) {
			mEditText.setHint("如：中药加工注意事项，患者邮寄地址等");
		}
		// For example, position 0 still gets the 3-character filter, but onClick leaves it out of
		// the result because that check needs a value above 0.
		if (position > -1) {
			mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
		}
		if (isUpdateMemo) {
			mtitleTV.setText("修改备注");
			mBackIV.setVisibility(View.VISIBLE);
			mConfirmBtn.setVisibility(View.VISIBLE);
			mConfirmBtn.setOnClickListener(this);
			mBackIV.setOnClickListener(this);
			// Only memo mode opens the soft keyboard automatically, through the base-class helper,
			// with the handler created above.
			openKeyboard(handler, 500);
		} else {
			mConfirmBtn.setOnClickListener(this);
			mBackIV.setOnClickListener(this);
		}
		if (content != null) {
			mEditText.setText(content);
			// Puts the cursor at the end of the prefilled text so typing appends to it.
			mEditText.setSelection(content.length());
		}
	}

	/**
	 * Runs through MyHandler after the server accepts the update. It writes the memo into the
	 * shared Patient, updates the local row with the same account number and broadcasts that
	 * account so listening screens reload. It then hands the memo back as the result and closes
	 * the screen.
	 */
	private void afterUpdatePatientInfo(String memo) {
		patient.setMemo(memo);
		MotherFuckerSqlTools.getDB().update(patient, "accountNo='" + patient.getAccountNo() + "'");

		// 发广播刷新
		Intent intent = new Intent();
		intent.putExtra("patient", patient.getAccountNo());
		intent.setAction("action.updatePatient");
		sendBroadcast(intent);

		Intent intent2 = new Intent(EditActivity.this, PatientActivity.class);
		intent2.putExtra("memo", memo);
		setResult(RESULT_OK, intent2);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_tv:
			finish();
			break;
		case R.id.register_btn_code_submit:
			if (isUpdateMemo) {
				updatePatientMemo();
			} else {
				String value = mEditText.getText().toString().trim();
				Intent intent = new Intent();
				// The comparison uses the trimmed value. With original "abc" and typed " abc ",
				// the texts match, so the screen finishes without setResult and the caller sees
				// the default result.
				if (value.equals(content)) {
					finish();
				} else {
					if (position > 0) {
						intent.putExtra("position", position);
					}
					intent.putExtra("content", value);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
			break;
		case R.id.submit_tv:

			break;
		case R.id.toback:
			try {
				InputMethodManager inputMethodManager = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Kept in a field because onSuccess only receives the URL and the body, so the memo being sent
	 * must be stored for the handler message.
	 */
	private String memo;

	private void updatePatientMemo() {
		memo = mEditText.getText().toString().trim();
		// When the network is unavailable, nothing is sent and the screen stays open.
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			if (tvSubmit != null) {
				tvSubmit.setEnabled(true);
			}
			return;
		}
		if (patient == null) {
			Toast.makeText(this, "出现异常,请重试", Toast.LENGTH_SHORT).show();
			if (tvSubmit != null) {
				tvSubmit.setEnabled(true);
			}
			return;
		}

		// Every stored patient field is sent along with the new memo, so the update request
		// carries the full record rather than just the changed value.
		Map<String, String> params = new HashMap<String, String>();
		params.put("patientAccountNo", patient.getAccountNo());
		params.put("fullName", patient.getFullName());
		params.put("mobile", patient.getMobile());
		params.put("sex", patient.getSex());
		params.put("marriage", patient.getMarriage());
		params.put("birthday", patient.getBirthday());
		params.put("memo", memo);
		params.put("cityName", patient.getCityName());
		params.put("doctorAccountNo", patient.getDoctorAccountNo());
		params.put("pic", patient.getPic());

		WebRequestUtils.getInstance(getApplicationContext())
				.asynPost("https://m.clinic-app.example/gateway/updatePatientInfo.action", params, this);
	}

	@Override
	public void onSuccess(String url, String result) {
		// The response body is not inspected: any success callback for this URL counts as a saved
		// memo.
		if (TextUtils.equals(url, "https://m.clinic-app.example/gateway/updatePatientInfo.action")) {
			// Message 1 carries the memo to the handler, which calls afterUpdatePatientInfo with
			// it.
			handler.obtainMessage(1, memo).sendToTarget();
		}
	}

	@Override
	public void onFailure(String url) {
		if (TextUtils.equals(url, "https://m.clinic-app.example/gateway/updatePatientInfo.action")) {
			if (tvSubmit != null) {
				tvSubmit.setEnabled(true);
			}
		}
	}

	@Override
	public void onLoading(long count, long current) {

	}

	/**
	 * Holds the activity only through a WeakReference, so queued messages do not keep a finished
	 * activity reachable.
	 */
	static class MyHandler extends Handler {
		WeakReference<EditActivity> mActivity;

		MyHandler(EditActivity activity) {
			mActivity = new WeakReference<EditActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			EditActivity theActivity = mActivity.get();
			switch (msg.what) {
			case 1:
				theActivity.afterUpdatePatientInfo((String) msg.obj);
				break;
			default:
				break;
			}
		}
	}
}
