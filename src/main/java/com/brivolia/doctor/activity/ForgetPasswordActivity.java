/*
 * Resets a doctor's password using a code sent to their mobile number. Requesting a code checks
 * the number, marks a request as in progress and posts it. An ACK starts a 60-step countdown
 * driven by delayed handler messages, and a failure lets the user request again. Submit checks the
 * number, the code and the password, then posts the reset. An ACK that carries an account number
 * makes the handler return that account and the new password to the caller. onDestroy drops any
 * queued handler messages.
 */
package com.brivolia.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.application.MyApplication;
import com.brivolia.model.Result;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class ForgetPasswordActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;
	@ViewInject(click = "click", id = R.id.get_validate_btn)
	private Button registerBtn;
	@ViewInject(click = "click", id = R.id.login_btn_submit)
	private Button login;
	@ViewInject(id = R.id.login_phone_no)
	private EditText mobileET;
	@ViewInject(id = R.id.login_validate_code)
	private EditText validateCodeET;
	@ViewInject(id = R.id.login_secret_code)
	private EditText passwordET;

	private String mobile;
	private String validateCode;
	private String passwordVal;
	/**
	 * Only "Y" is checked: it blocks new code requests while a request or countdown is in
	 * progress. It starts as "N" and is cleared to "" on failure or when the countdown ends.
	 */
	private String sended;
	/**
	 * Counts the seconds still to show on the code button; counting() decrements it once per tick.
	 */
	private int mCountdown;
	private String opt;
	private MyHandler handler;
	private String accountNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_forget_password);
		handler = new MyHandler(this);
		sended = "N";
		opt = "forgetPassword";
	}

	public void click(View v) {
		switch (v.getId()) {
		// 返回按钮
		case R.id.toback:
			finish();
			break;

		case R.id.login_btn_submit:
			passwordVal = passwordET.getText().toString().trim();
			// The check runs on the trimmed text, so "12345 " counts as 5 characters and is
			// rejected.
			if (passwordVal == null | passwordVal.length() < 6) {
				Toast.makeText(this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
				return;
			}
			updatePassword();
			break;

		// 获取验证码
		case R.id.get_validate_btn:
			getValidateCode();
			break;

		default:
			break;
		}
	}

	public void getValidateCode() {
		if (sended.equals("Y")) {
			Toast.makeText(this, "验证码已发送，请耐心等待", Toast.LENGTH_SHORT).show();
			return;
		}
		mobile = mobileET.getText().toString();
		if ((mobile == null) || ("".equals(mobile.trim()))) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only the length is checked; for example, a 10-character number is rejected, while any 11
		// characters pass.
		if (mobile.length() != 11) {
			Toast.makeText(this, "手机号输入不正确", Toast.LENGTH_SHORT).show();
			return;
		}

		// Without network, the request is silently skipped and sended keeps its value.
		if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			// Set before posting so a second tap during the request is rejected by the check at
			// the top.
			sended = "Y";
			Map<String, String> params = new HashMap<String, String>();
			params.put("mobile", mobile);
			params.put("opt", opt);
			params.put("requestFrom", "fromDoctor");
			params.put("fromAccountType", "doctor");

			WebRequestUtils.getInstance(getApplicationContext())
					.asynPost("https://m.clinic-app.example/gateway/sendMobileValidateCode.action", params, this);
		}
	}

	private void updatePassword() {
		mobile = mobileET.getText().toString().trim();
		if ((mobile == null || "".equals(mobile.trim()))) {
			Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		if (mobile.length() != 11) {
			Toast.makeText(this, "手机号输入不正确", Toast.LENGTH_SHORT).show();
			return;
		}
		validateCode = validateCodeET.getText().toString();
		if (validateCode == null || "".equals(validateCode.trim())) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		passwordVal = passwordET.getText().toString().trim();
		if (passwordVal == null | passwordVal.length() < 6) {
			Toast.makeText(this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
		}

		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			Toast.makeText(this, "请检查网络", Toast.LENGTH_SHORT).show();
			return;
		}

		showLoadingDialog("更新中");

		Map<String, String> params = new HashMap<String, String>();
		params.put("opt", "doctor");
		params.put("mobile", mobile);
		params.put("password", passwordVal);
		params.put("validateCode", validateCode);

		WebRequestUtils.getInstance(getApplicationContext())
				.asynPost("https://m.clinic-app.example/gateway/updatePasswordV2.action", params, this);
	}

	@Override
	public void onSuccess(String url, String result) {
		Gson gson = new Gson();
		// The body is parsed once for both URLs; a null response or a missing code is treated as
		// an error.
		Result response = gson.fromJson(result, Result.class);
		if (TextUtils.equals(url, "https://m.clinic-app.example/gateway/sendMobileValidateCode.action")) {
			if (response == null || response.getErrorCode() == null || !"ACK".equals(response.getErrorCode())) {
				// no countdown runs, so allow requesting the code again
				sended = "";
				if (response != null) {
					Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else {
				// The first tick shows 60 and stores 59, and the tick that shows 1 stores 0. The
				// next tick, about 60 seconds after the first, resets the button and clears
				// sended.
				mCountdown = 60;
				handler.sendEmptyMessage(MSG_COUNT_DOWN);
			}
		} else if (TextUtils.equals(url, "https://m.clinic-app.example/gateway/updatePasswordV2.action")) {
			Log.e("重置密码返回值", result);
			// Any failure closes the loading dialog and shows the server message when one was
			// parsed.
			if (response == null || response.getErrorCode() == null || !"ACK".equals(response.getErrorCode())) {
				hideLoadingDialog();
				if (response != null) {
					Log.e("验证失败", response.getMessage());
					Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
				}
				return;
			}
			// Only an ACK that carries an account number leads to updateSuccess.
			accountNo = response.getAccountNo();
			if (accountNo != null) {
				handler.sendEmptyMessage(MSG_UPDATE_SUCCESS);

				Log.e("accountNo!=null", accountNo);
			}
		}
	}

	@Override
	public void onFailure(String url) {
		if (TextUtils.equals(url, "https://m.clinic-app.example/gateway/sendMobileValidateCode.action")) {
			sended = "";
		} else if (TextUtils.equals(url, "https://m.clinic-app.example/gateway/updatePasswordV2.action")) {
			hideLoadingDialog();
		} else if (TextUtils.equals(url, "https://m.clinic-app.example/gateway/checkValiateCode.action")) {
			hideLoadingDialog();
		}
	}

	@Override
	public void onLoading(long count, long current) {

	}

	private void counting() {
		if (mCountdown > 0) {
			// The button text comes from a formatted string resource filled with the remaining
			// count.
			registerBtn.setText(getString(R.string.sendCodeAgainAfter, mCountdown));
			mCountdown--;
			Message msg = handler.obtainMessage(MSG_COUNT_DOWN);
			// Each step queues the next one 1000 ms later on the same handler, so the loop runs
			// until the count reaches zero or onDestroy clears the queue.
			handler.sendMessageDelayed(msg, 1000);
		} else {
			sended = "";
			registerBtn.setText("获取验证码");
		}
	}

	private void updateSuccess() {
		Toast.makeText(ForgetPasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
		// Returns the account number and the new password to the caller as the result.
		intent.putExtra("accountNo", accountNo);
		intent.putExtra("password", passwordVal);
		setResult(RESULT_OK, intent);
		finish();
	}

	static class MyHandler extends Handler {
		WeakReference<ForgetPasswordActivity> mActivity;

		MyHandler(ForgetPasswordActivity activity) {
			mActivity = new WeakReference<ForgetPasswordActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ForgetPasswordActivity theActivity = mActivity.get();
			// The activity may already have been collected, since only a weak reference is kept;
			// in that case the message is dropped.
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case MSG_COUNT_DOWN:
				theActivity.counting();
				break;
			case MSG_UPDATE_SUCCESS:
				theActivity.updateSuccess();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * These message codes connect the network callbacks to the handler; their values only need to
	 * differ from each other.
	 */
	private final static int MSG_COUNT_DOWN = 2;
	private final static int MSG_UPDATE_SUCCESS = 4;

	@Override
	protected void onDestroy() {
		if (handler != null) {
			// Removes any pending countdown tick so counting() does not run after the activity is
			// destroyed.
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

}
