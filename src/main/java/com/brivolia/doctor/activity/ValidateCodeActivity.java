/*
 * Collects a phone number, an SMS verification code and a password, and drives either a
 * registration or a password-reset flow chosen by the "opt" intent extra. Button clicks check the
 * fields, then post asynchronously through WebRequestUtils with this activity as the callback, and
 * onSuccess and onFailure pick their branch by comparing the request URL. Server results are
 * handed to the handler: message 2 runs a 60-second countdown on the send button, message 3
 * forwards the mobile and password to the register action, and message 4 saves the account and
 * moves on. The sended flag is set to "Y" when a code request goes out and is cleared on failure,
 * at the end of the countdown and on resume, which blocks duplicate requests.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.application.MyApplication;
import com.brivolia.doctor.R;
import com.brivolia.model.Result;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.SIMCardInfo;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.DialogLoading;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class ValidateCodeActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	@ViewInject(id = R.id.login_phone_no)
	private EditText mobileET;
	@ViewInject(id = R.id.login_validate_code)
	private EditText mValidateCodeET;
	@ViewInject(click = "click", id = R.id.get_validate_btn)
	private Button registerBtn;
	@ViewInject(id = R.id.login_secret_code)
	private EditText mSecretCodeET;
	@ViewInject(click = "click", id = R.id.register_btn_code_submit)
	private Button mBtnSubmit;

	@ViewInject(click = "click", id = R.id.login_tv_agreement)
	private TextView mAgreementTV;
	@ViewInject(click = "click", id = R.id.login_tv_policy)
	private TextView mPolicyTV;
	@ViewInject(id = R.id.title_tv)
	private TextView mTitleTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;
	// 发送验证码 成功标志
	private String sended;
	/**
	 * These fields are refreshed from the edit texts before each request, except opt, which is
	 * read from the intent once in onCreate.
	 */
	private String mobile, code, opt, mSecretCode;
	/**
	 * Seconds left before another code may be requested; set to 60 on a successful send and
	 * decremented once per message-2 tick.
	 */
	private int mCountdown;

	/**
	 * Created while the activity is constructed, so its messages run on the UI thread, and the
	 * network callbacks touch views only through it.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 2:
					// Starting at 60, each tick shows the count and re-posts itself one second
					// later; after the tick that shows 1 the count is 0, so the next tick restores
					// the label and colour, about 61 seconds in all.
					if (mCountdown > 0) {
						registerBtn.setText(getString(R.string.sendCodeAgainAfter, mCountdown));
						// Only the first tick changes the background, because the countdown always
						// starts at 60.
						if (mCountdown == 60) {
							registerBtn.setBackgroundResource(R.drawable.btn_shape_gray);
						}
						mCountdown--;
						android.os.Message m = handler.obtainMessage(2);
						handler.sendMessageDelayed(m, 1000);
					} else {
						// Clearing the flag lets the get-code button send a new request.
						sended = "";
						registerBtn.setText("获取验证码");
						registerBtn.setBackgroundResource(R.drawable.btn_shape_green);
					}
					break;
				case 3:
					// Message 3 arrives after the server accepted the code, so the password and
					// mobile are re-read before being handed on.
					mSecretCode = mSecretCodeET.getText().toString().trim();
					if (mSecretCode == null | mSecretCode.length() < 6) {
						Toast.makeText(ValidateCodeActivity.this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
						return;
					}
					Intent intent = new Intent();
					mobile = mobileET.getText().toString();
					if (mobile == null || "".equals(mobile.trim())) {
						Toast.makeText(ValidateCodeActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
						return;
					}
					intent.putExtra("mobile", mobile);
					intent.putExtra("secretcode", mSecretCode);
					// Implicit intent: the register screen is found by this action string, not by
					// class.
					intent.setAction("com.brivolia.doctor.activity.register");
					startActivity(intent);
					break;
				case 4:
					// Message 4 follows a successful password reset that returned an account
					// number.
					dialog_load.dismiss();
					gotoIndex();
					break;
			}

		}

		;
	};
	private DialogLoading dialog_load;
	private String accountNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_validate_code);
		// Pre-fills the device's own number; removing a leading "+86" turns "+86" plus 11 digits
		// into the 11 digits that the length check in click expects.
		mobile = new SIMCardInfo(this).getNativePhoneNumber();
		if (mobile == null) {
			mobile = "";
		} else {
			if (mobile.startsWith("+86")) {
				mobile = mobile.substring("+86".length());
			}
		}
		mobileET.setText(mobile);
		dialog_load = new DialogLoading(this);
		Intent intent = getIntent();
		// click calls opt.equals, so callers are expected to supply this extra; "register" and
		// "forgetPassword" are the two values acted on.
		opt = intent.getStringExtra("opt");
		if (opt != null) {
			if (opt.equals("forgetPassword")) {
				mTitleTV.setText("重置密码");
			}
		}

	}

	public void click(View v) {
		switch (v.getId()) {

			case R.id.get_validate_btn:
				// sended is "Y" from the moment a request is posted until it fails or the
				// countdown ends.
				if (sended.equals("Y")) {
					Toast.makeText(ValidateCodeActivity.this, "验证码已发送，请耐心等待", Toast.LENGTH_SHORT).show();
					return;
				}
				mobile = mobileET.getText().toString();
				if (mobile == null || "".equals(mobile.trim())) {
					Toast.makeText(ValidateCodeActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
				} else if (mobile.length() != 11) {
					Toast.makeText(ValidateCodeActivity.this, "手机号输入不正确", Toast.LENGTH_SHORT).show();
				} else {
					getValidateCode();
				}
				break;
			case R.id.register_btn_code_submit:
				mSecretCode = mSecretCodeET.getText().toString().trim();
				if (mSecretCode == null | mSecretCode.length() < 6) {
					Toast.makeText(ValidateCodeActivity.this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();
					return;
				}
				// Registration checks the code on the server first and sets the password later,
				// while a reset sends code and new password in one request; any other opt does
				// nothing.
				if (opt.equals("register")) {
					dialog_load.show();
					checkValidateCode();
				} else if (opt.equals("forgetPassword")) {
					dialog_load.show();
					updatePassword();
				}

				break;


			case R.id.login_tv_agreement:

				break;
			case R.id.login_tv_policy:
				break;
			case R.id.toback:
				finish();
				break;
		}
	}

	@Override
	protected void onResume() {
		// onResume runs before the user can tap anything, so this also gives sended a value before
		// click first reads it.
		sended = "";
		super.onResume();
	}

	public void getValidateCode() {
		mobile = mobileET.getText().toString();
		if (mobile == null || "".equals(mobile.trim())) {
			Toast.makeText(ValidateCodeActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		// Without a network this returns silently, and sended keeps its previous value.
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			return;
		}
		// Set before posting so a second tap while the request is in flight is refused; a non-ACK
		// reply or a failure clears it.
		sended = "Y";
		Map<String, String> myMap = new HashMap<String, String>();
		myMap.put("mobile", mobile);
		myMap.put("opt", opt);
		myMap.put("requestFrom", "fromDoctor");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.gateway-host.example/gateway/sendMobileValidateCode.action", myMap, this);
	}

	private void gotoIndex() {

		// Stores the account as the login name and drops any saved password, since it has just
		// changed; commit writes synchronously.
		SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("loginname", accountNo);
		editor.remove("loginpassword");
		editor.commit();

		// The per-account flag defaults to true, so an account with no stored flag goes through
		// LoadingActivity, otherwise straight to IndexActivity; either way this screen finishes.
		if (Boolean.valueOf(sp.getBoolean("emchatfirstuse" + accountNo, true))) {
			Intent intent = new Intent(this, LoadingActivity.class);
			intent.putExtra("USERID", accountNo);
			intent.putExtra("initChatListnerer", "Y");
			startActivity(intent);
			finish();
		} else {
			Intent intent = new Intent(this, IndexActivity.class);
			intent.putExtra("USERID", accountNo);
			intent.putExtra("initChatListnerer", "Y");
			startActivity(intent);
			finish();
		}


	}


	/**
	 * Sends the mobile field as last read in onCreate or on the get-code path, not the current
	 * text of the box.
	 */
	public void checkValidateCode() {
		code = mValidateCodeET.getText().toString();
		if (code == null || "".equals(code.trim())) {
			Toast.makeText(ValidateCodeActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			Toast.makeText(ValidateCodeActivity.this, "请确认网络已开启", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> myMap = new HashMap<String, String>();
		myMap.put("validateCode", code);
		myMap.put("mobile", mobile);
		myMap.put("opt", opt);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.gateway-host.example/gateway/checkValiateCode.action", myMap, this);
	}

	/**
	 * Re-reads and trims the mobile here, unlike checkValidateCode.
	 */
	private void updatePassword() {
		mobile = mobileET.getText().toString().trim();
		if (mobile == null || "".equals(mobile.trim())) {
			Toast.makeText(ValidateCodeActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		if (mobile.length() != 11) {
			Toast.makeText(ValidateCodeActivity.this, "手机号输入不正确", Toast.LENGTH_SHORT).show();
			return;
		}

		code = mValidateCodeET.getText().toString();
		if (code == null || "".equals(code.trim())) {
			Toast.makeText(ValidateCodeActivity.this, "请输入验证码", Toast.LENGTH_SHORT).show();
			return;
		}
		mSecretCode = mSecretCodeET.getText().toString().trim();

		if (mSecretCode == null | mSecretCode.length() < 6) {
			Toast.makeText(ValidateCodeActivity.this, "请设置不少于6位登录密码", Toast.LENGTH_SHORT).show();

		}

		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {

			Toast.makeText(ValidateCodeActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
			return;
		}

		Map<String, String> myMap = new HashMap<String, String>();
		// The server receives the literal "doctor" as opt here, not the opt field.
		myMap.put("opt", "doctor");
		Log.e("opt", "doctor");
		myMap.put("mobile", mobile);
		Log.e("mobile", mobile);
		myMap.put("password", mSecretCode);
		myMap.put("validateCode", code);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.gateway-host.example/gateway/updatePasswordV2.action", myMap, this);

	}

	@Override
	public void onSuccess(String url, String data) {
		// One callback serves all three requests, so the URL picks the branch; an errorCode of
		// "ACK" means success.
		if (TextUtils.equals(url, "https://m.gateway-host.example/gateway/sendMobileValidateCode.action")) {
			Result r = new Gson().fromJson(data, Result.class);
			if (r != null && r.getErrorCode() != null && "ACK".equals(r.getErrorCode())) {
				// Starts the countdown that keeps the send button disabled.
				mCountdown = 60;
				handler.sendEmptyMessage(2);
			} else {
				// Cleared so the user can request a code again at once.
				sended = "";
				if (r != null) {
					Toast.makeText(ValidateCodeActivity.this, r.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}

		} else if (TextUtils.equals(url, "https://m.gateway-host.example/gateway/updatePasswordV2.action")) {
			Log.e("重置密码返回值", data);
			Result r = new Gson().fromJson(data, Result.class);
			if (r != null && r.getErrorCode() != null && "ACK".equals(r.getErrorCode())) {
				// If no account number comes back, no message is sent.
				accountNo = r.getAccountNo();
				if (accountNo != null) {
					handler.sendEmptyMessage(4);
					Log.e("accountNo!=null", accountNo);
				}

			} else {
				dialog_load.dismiss();
				if (r != null) {
					Log.e("验证失败", r.getMessage());
					Toast.makeText(ValidateCodeActivity.this, r.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}


		} else if (TextUtils.equals(url, "https://m.gateway-host.example/gateway/checkValiateCode.action")) {
			// The loading dialog is closed whatever the reply says.
			dialog_load.dismiss();
			Result r = new Gson().fromJson(data, Result.class);
			if (r != null && r.getErrorCode() != null && "ACK".equals(r.getErrorCode())) {
				handler.sendEmptyMessage(3);
			} else if (r != null) {
				Toast.makeText(ValidateCodeActivity.this, r.getMessage(), Toast.LENGTH_SHORT).show();
			}


		}
	}

	@Override
	public void onLoading(long total, long current) {

	}

	@Override
	public void onFailure(String url) {
		// A failed send only clears the flag; the other two failures only close the loading
		// dialog.
		if (TextUtils.equals(url, "https://m.gateway-host.example/gateway/sendMobileValidateCode.action")) {
			sended = "";
		} else if (TextUtils.equals(url, "https://m.gateway-host.example/gateway/updatePasswordV2.action")) {
			if (dialog_load != null) {
				dialog_load.dismiss();
			}

		} else if (TextUtils.equals(url, "https://m.gateway-host.example/gateway/checkValiateCode.action")) {
			if (dialog_load != null) {
				dialog_load.dismiss();
			}

		}
	}
}
