/*
 * Form that adds a patient for the logged-in doctor. Submit requires a non-empty name and mobile,
 * then posts asynchronously. onSuccess parses the body twice: once as a Result to check errorCode
 * "ACK", then as a Patient. On success it broadcasts the new account number under action
 * "chat.newpatientDoctor" with the caller's broadcastID and returns the Patient as the "patient"
 * extra.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.model.Patient;
import com.brivolia.util.WebRequestUtils;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 新增患者：填姓名和手机号提交，成功后广播新患者（chat.newpatientDoctor，带调用方的 broadcastID）
 * 并把患者返回给调用方
 */
public class NewPatientActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

	private static final String URL = "https://m.clinic.example/gateway/addPatient.action";

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backIV;
	@ViewInject(id = R.id.et_fullname)
	private EditText fullnameET;
	@ViewInject(id = R.id.et_mobile)
	private EditText mobileET;
	@ViewInject(click = "click", id = R.id.btn_submit)
	private Button submitBtn;

	private String doctorAccountNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_patient);
		// Doctor account from the "data" preferences, "" if absent.
		doctorAccountNo = getSharedPreferences("data", Context.MODE_PRIVATE).getString("loginname", "");
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.btn_submit:
			String fullName = fullnameET.getText().toString().trim();
			String mobile = mobileET.getText().toString().trim();
			// Both fields are trimmed first, so whitespace-only input is rejected with a toast.
			if (TextUtils.isEmpty(fullName)) {
				Toast.makeText(this, "请输入患者姓名", Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(mobile)) {
				Toast.makeText(this, "请输入患者手机号", Toast.LENGTH_SHORT).show();
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("doctorAccountNo", doctorAccountNo);
			params.put("fullName", fullName);
			params.put("mobile", mobile);
			// The submit button stays enabled, so repeated taps send repeated requests.
			showLoadingDialog();
			WebRequestUtils.getInstance(getApplicationContext()).asynPost(URL, params, this);
			break;
		}
	}

	@Override
	public void onSuccess(String url, String data) {
		hideLoadingDialog();
		com.brivolia.model.Result result = new Gson().fromJson(data, com.brivolia.model.Result.class);
		// A null parse, as from an empty body, or any errorCode other than "ACK" fails, showing
		// the server message when there is one.
		if (result == null || !"ACK".equals(result.getErrorCode())) {
			Toast.makeText(this, result != null && result.getMessage() != null ? result.getMessage() : "新增患者失败",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// The same response body is read as a Patient, so the patient fields are taken from the
		// top level of the JSON.
		Patient patient = new Gson().fromJson(data, Patient.class);
		Intent broadcast = new Intent("chat.newpatientDoctor");
		// Defaults to -1 when the caller passed no broadcastID.
		broadcast.putExtra("broadcastID", getIntent().getIntExtra("broadcastID", -1));
		broadcast.putExtra("patient", patient.getAccountNo());
		sendBroadcast(broadcast);
		Intent intent = new Intent();
		intent.putExtra("patient", patient);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onFailure(String error) {
		hideLoadingDialog();
		// Every transport failure shows the same fixed text.
		Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onLoading(long count, long current) {
	}
}
