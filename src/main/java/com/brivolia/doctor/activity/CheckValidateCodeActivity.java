/*
 * Checks an SMS verification code for a mobile number passed in the intent, then sends the user on
 * to registration or password reset. The entered code, mobile and the "opt" extra are posted
 * asynchronously, and onSuccess parses the reply with Gson. On an "ACK" error code, onSuccess
 * posts message 1 to the handler, which starts the next screen by intent action. Any other reply
 * shows the server's message in a toast.
 */
package com.brivolia.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.model.Result;
import com.brivolia.util.WebRequestUtils;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 短信校验页面
 */
public class CheckValidateCodeActivity extends BaseActivity implements
		WebRequestUtils.CallBack<String> {
	/**
	 * The afinal annotation binds each field to its view id. Fields with a click value send taps
	 * to click(View).
	 */
	@ViewInject(id = R.id.register_tv_not_receive, click = "click")
	private TextView notReceiveTV;
	@ViewInject(id = R.id.register_tv_mobile)
	private TextView mobileTV;
	@ViewInject(id = R.id.register_et_validate_code)
	private EditText codeET;
	@ViewInject(id = R.id.register_btn_code_submit, click = "click")
	private Button registerBtn;

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView tobackIV;

	private String mobile;
	private String code;
	private String opt;

	/**
	 * Clears the field when it gains focus while still holding the placeholder text, so the user
	 * does not type after it.
	 */
	View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				switch (v.getId()) {
				case R.id.register_et_validate_code:
					if (codeET.getText().toString().equals("请输入验证码")) {
						codeET.setText("");
					}
					break;
				}
			}
		}
	};

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // 凭证验证通过，进行下一步
				Intent newIntent = new Intent();
				// opt must be non-null here. "register" goes to the registration action, and any
				// other value goes to forget-password. The mobile number is carried along in both
				// cases.
				if (opt.equals("register")) {
					newIntent.setAction("com.brivolia.doctor.activity.register");
				} else {
					newIntent
							.setAction("com.brivolia.doctor.activity.forgetPassword");
				}
				newIntent.putExtra("mobile", mobile);
				startActivity(newIntent);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_check_validate_code);

		mobile = getIntent().getStringExtra("mobile");
		// The number is shown with a fixed +86 prefix. The raw value is what gets posted.
		mobileTV.setText("+86 " + mobile);
		codeET.setOnFocusChangeListener(focusListener);

		opt = getIntent().getStringExtra("opt");

	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.register_btn_code_submit:
			checkValidateCode();
			break;
		// The "not received" link just closes the screen, the same as the back button.
		case R.id.register_tv_not_receive:
			finish();
			break;
		}
	}

	/**
	 * 检验短信验证码
	 */
	public void checkValidateCode() {
		try {
			code = codeET.getText().toString();
			// A blank or whitespace-only code is rejected locally with a toast before any request
			// is made.
			if (code == null || "".equals(code.trim())) {
				Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
				return;
			}

			Map<String, String> map = new HashMap<String, String>();
			map.put("validateCode", code);
			map.put("mobile", mobile);
			map.put("opt", opt);

			// The reply arrives through onSuccess with this activity as the callback. Exceptions
			// during setup are only printed.
			WebRequestUtils.getInstance(getApplicationContext()).asynPost(
					"https://m.clinic.example/gateway/checkValiateCode.action", map, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoading(long count, long current) {

	}

	@Override
	public void onSuccess(String url, String result) {
		// The URL is compared so that only the reply to the verification request is handled.
		if (TextUtils.equals(url, "https://m.clinic.example/gateway/checkValiateCode.action")) {
			Gson gson = new Gson();
			Result myResult = gson.fromJson(result, Result.class);

			// Only the exact error code "ACK" passes. A null parse result is ignored silently.
			if (myResult != null && myResult.getErrorCode() != null
					&& "ACK".equals(myResult.getErrorCode())) {
				handler.sendEmptyMessage(1); // 凭证验证通过，进行下一步
			} else if (myResult != null) {
				Toast.makeText(CheckValidateCodeActivity.this,
						myResult.getMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onFailure(String result) {

	}
}
