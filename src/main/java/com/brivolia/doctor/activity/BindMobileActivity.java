/*
 * Binds a phone number and a new login password to the account passed in as "accountNo". Asking
 * for an SMS code starts a once-a-second countdown on the request button, driven by messages to
 * MyHandler. Submitting the code, number and password posts the bind request. Both requests return
 * through onSuccess or onFailure, which tell them apart by URL. The sended flag is reset in
 * onResume and blocks repeat code requests while one is pending or counting down. A successful
 * bind saves the number and account to shared preferences and opens the next screen.
 */
package com.brivolia.doctor.activity;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.application.MyApplication;
import com.brivolia.model.Result;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.SIMCardInfo;
import com.brivolia.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class BindMobileActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
	/**
	 * Holds "Y" from the moment a code request is sent until it fails or the countdown ends, and
	 * "" otherwise.
	 */
	private String sended;
	
	@ViewInject(id = R.id.login_phone_no)
	private EditText mobileET;
	@ViewInject(id = R.id.login_secret_code)
	private EditText mSecretCodeET; 
	@ViewInject(id = R.id.login_validate_code)
	private EditText mValidateCodeET;
	@ViewInject(click = "click", id = R.id.get_validate_btn)
	private Button registerBtn;
	@ViewInject(click = "click", id = R.id.login_btn_submit)
	private Button submitBtn;
	
	@ViewInject(id = R.id.title_tv)
	private TextView mTitleTV;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;
	@ViewInject(click = "click", id = R.id.login_tv_agreement)
    private TextView mAgreementTV;
	@ViewInject(click = "click", id = R.id.login_tv_policy)
	private TextView policyTV;
	@ViewInject(click = "click", id = R.id.register_btn_code_submit)
	private Button mBtnSubmit;
	@ViewInject(click = "click", id = R.id.rl_privacy)
	private LinearLayout mPolicyLL;

	/**
	 * Seconds left before another code may be requested; a successful send sets it to 60 and
	 * countDown lowers it.
	 */
	private int mCountdown;
	/**
	 * Always "bindMobile"; it is sent as "opt" with both the code request and the bind request.
	 */
	private String opt;
	private MyHandler handler;
	private String mSecretCode;
	private String mobile;
	private String code;
	private String accountNo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bind_mobile);
		// Prefills the number from the SIM when one is available. A "+86" prefix is cut off, so
		// "+86" followed by 11 digits becomes exactly the 11 characters the length checks require.
		mobile = new SIMCardInfo(this).getNativePhoneNumber();
		if(mobile == null) {
			mobile = "";
		} else {
			if(mobile.startsWith("+86")) {
				mobile = mobile.substring(3);
			}
		}
		mobileET.setText(mobile);
		Intent intent = getIntent();
		opt = "bindMobile";
		accountNo = intent.getStringExtra("accountNo");
		handler = new MyHandler(this);
	}
	
	public void click(final View v) {
		switch (v.getId()) {
		case R.id.login_btn_submit:
			bindMobile();
			break;
		case R.id.get_validate_btn: //获取验证码
			getValidateCode();
			break;
		case R.id.toback:
			this.finish();
			break;
		case R.id.login_tv_policy: //隐私政策
			Intent intent = new Intent();
			intent.setClass(this, WebViewActivity.class);
			intent.putExtra("pageUrl", "https://m.doctorapp.example/service-agreement.jsp");
			startActivity(intent);
			break;
		case R.id.login_tv_agreement: //用户协议
			Intent intent1 = new Intent();
			intent1.setClass(this, WebViewActivity.class);
			intent1.putExtra("pageUrl", "https://m.doctorapp.example//user-agreement.jsp");
			startActivity(intent1);
			break;
		}
	}
	
	/**
	 * 获取验证码
	 */
	static final String URL_SEND_VALIDATE_CODE = "https://m.doctorapp.example/gateway/sendMobileValidateCode.action";
	public void getValidateCode() {
		// While a code is pending or the countdown runs, a second request is refused with a
		// "please wait" toast.
		if(sended.equals("Y")) {
			sendToast(handler, 1, Toast.LENGTH_SHORT, "验证码已发送，请耐心等待");
			handler.sendEmptyMessage(1);
			return;
		}
		mobile = mobileET.getText().toString();
		if (mobile == null || "".equals(mobile.trim())) {
			sendToast(handler, 1, Toast.LENGTH_SHORT, "请输入手机号");
		} else {
			if(mobile.length() != 11) {
				sendToast(handler, 1, Toast.LENGTH_SHORT, "手机号输入不正确");
			} else {
				// With no network nothing is sent and no message is shown, and sended stays "" so
				// the user can try again.
				if (NetworkUtil.isNetworkAvail((MyApplication.getInstance()))) {
					//已发送验证码
					sended = "Y";
					// The flag is set just above, before the request leaves, so a tap while the
					// request is in flight is already refused. onSuccess or onFailure clears it if
					// the send does not succeed.
					Map<String, String> param = new HashMap<String, String>();
					param.put("mobile", mobile);
					param.put("opt", opt);
					param.put("requestFrom", "fromDoctor");
					WebRequestUtils.getInstance(getApplicationContext()).asynPost(URL_SEND_VALIDATE_CODE, param, this);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// onResume runs before any click can reach getValidateCode, so the flag is always set by
		// the time it is compared there.
		sended = ""; //重置短信发送状态标记
		super.onResume();
	}
	
	/**
	 * Handles three message codes: 1 shows the pending toast through showToast, 2 runs one
	 * countdown step, and 3 finishes a successful bind. It holds the activity weakly, so delayed
	 * countdown messages do not keep a closed screen alive.
	 */
	static class MyHandler extends Handler {
		WeakReference<BindMobileActivity> mActivity;

		MyHandler(BindMobileActivity activity) {
			mActivity = new WeakReference<BindMobileActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			BindMobileActivity theActivity = mActivity.get();
			switch (msg.what) {
			case 1:
				theActivity.showToast();
				break;
			case 2:
				if(theActivity != null) {
					theActivity.countDown();
				}
				break;
			case 3:
				theActivity.afterBindMobileSuccess();
				break;
			}
		}
	}
	
	/**
	 * Each call shows the remaining seconds on the button, decrements the counter and reposts
	 * itself one second later. Starting from 60, the button shows 60 down to 1. On the next tick,
	 * about 60 seconds after the first, the flag is cleared and the button label restored so a new
	 * code can be requested.
	 */
	private void countDown() {
		try {
			if(mCountdown > 0) {
				registerBtn.setText(getString(R.string.sendCodeAgainAfter, mCountdown));
				mCountdown--;
				Message msg2 = handler.obtainMessage(2);
				handler.sendMessageDelayed(msg2, 1000);
			} else {
				sended = "";
				registerBtn.setText("获取验证码");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void afterBindMobileSuccess() {
		// Zeroing the counter makes any pending tick take the else branch and stop instead of
		// rescheduling.
		mCountdown = 0;
		SharedPreferences sharedata = getSharedPreferences();
		SharedPreferences.Editor editor = sharedata.edit();
		editor.putString("IMUserMobile", mobile);
		editor.putString("loginname", accountNo);
		// The saved password is dropped because the bind request carried a new one as newPassword.
		editor.remove("loginpassword");
		editor.commit();
		
		// The flag defaults to true, so an account with no stored value goes to LoadingActivity.
		// Only an explicit false for this account goes straight to IndexActivity.
		if (Boolean.valueOf(sharedata.getBoolean("emchatfirstuse"+accountNo, true))) {
			Intent intent = new Intent(this, LoadingActivity.class);
			intent.putExtra("USERID", accountNo);
			intent.putExtra("initChatListnerer", "Y");
			startActivity(intent);
			this.finish();
		} else {
			Intent intent = new Intent(this, IndexActivity.class);
			intent.putExtra("USERID", accountNo);
			intent.putExtra("initChatListnerer", "Y");
			startActivity(intent);
			this.finish();
		}
	}
	
	/**
	 * 绑定手机号
	 */
	static final String URL_BIND_MOBILE = "https://m.doctorapp.example/im/bindMobile.action";
	private void bindMobile() {
		// Here the number is trimmed before the length check and the request, so surrounding
		// spaces do not count toward the 11 characters.
		mobile = mobileET.getText().toString().trim();
		if(mobile == null || "".equals(mobile.trim())) {
			sendToast(handler, 1, Toast.LENGTH_SHORT, "请输入手机号");
			return;
		} else {
			if(mobile.length() != 11) {
				sendToast(handler, 1, Toast.LENGTH_SHORT, "手机号输入不正确");
				return;
			}
		}
		
	    code = mValidateCodeET.getText().toString();
		if (code == null || "".equals(code.trim())) {
			sendToast(handler, 1, Toast.LENGTH_SHORT, "请输入验证码");
			return;
		}
		
		mSecretCode = mSecretCodeET.getText().toString().trim();
		// The password must have at least 6 characters after trimming; for example "abc12" is
		// refused and "abc123" passes.
		if (mSecretCode == null | mSecretCode.length() < 6) {
			sendToast(handler, 1, Toast.LENGTH_SHORT, "请设置不少于6位登录密码");
			return;
		}
		
		if (!NetworkUtil.isNetworkAvail((MyApplication.getInstance()))) {
			sendToast(handler, 1, Toast.LENGTH_SHORT, "请检查网络");
			return;
		}
		
		Map<String, String> param = new HashMap<String, String>();
		param.put("fromAccountType", "doctor");
		param.put("mobile", mobile);
		param.put("newPassword", mSecretCode);
		param.put("validateCode", code);
		param.put("accountNo", accountNo);
		param.put("opt", opt);
		showLoadingDialog("处理中");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(URL_BIND_MOBILE, param, this);
	}
	
	@Override
	public void onLoading(long count, long current) {
		
	}

	@Override
	public void onSuccess(String url, String t) {
		hideLoadingDialog();
		
		// Gson returns null for an empty body, so mResult can be null. A missing error code
		// becomes "", so the "ACK" comparisons below simply fail.
		Result mResult = new Gson().fromJson(t, Result.class);
		String result = null;
		if (mResult != null) {
			result = mResult.getErrorCode();
		}
		if (result == null) {
			result = "";
		}
		
		if (TextUtils.equals(url, URL_SEND_VALIDATE_CODE)) {
			if (mResult!=null && "ACK".equals(result)) {
				mCountdown = 60;
				handler.sendEmptyMessage(2);
			} else {
				// A failed send clears the flag so the user can ask for a code again at once.
				sended = "";
				sendToast(handler, 1, Toast.LENGTH_SHORT, mResult == null ? "网络异常" : mResult.getMessage());
			}
		} else if(TextUtils.equals(url, URL_BIND_MOBILE)) {
			if(mResult!=null && "ACK".equals(result)) {
				handler.sendEmptyMessage(3);
			} else if (mResult == null) {
				sendToast(handler, 1, Toast.LENGTH_SHORT, "网络异常");
			} else {
				Log.d("绑定手机号失败", mResult.getMessage());
				sendToast(handler, 1, Toast.LENGTH_SHORT, mResult.getMessage());
			}
		}
	}

	@Override
	public void onFailure(String url) {
		hideLoadingDialog();
		
		// A failure on the code request also frees the flag, while a failed bind needs no state
		// reset. Every failure ends with the same network-error toast.
		if(TextUtils.equals(url, URL_SEND_VALIDATE_CODE)) {
			sended = "";
		} else if(TextUtils.equals(url, URL_BIND_MOBILE)) {
			//nothing
		}
		
		sendToast(handler, 1, Toast.LENGTH_SHORT, "网络异常");
	}
}
