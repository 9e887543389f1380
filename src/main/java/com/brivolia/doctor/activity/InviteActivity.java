/*
 * Lets a doctor send a registration invitation to a patient by phone number. On creation it reads
 * the logged-in account from the "data" preferences and the patient account and mobile from the
 * launching intent. A background thread then fetches the invitation text, which the handler
 * displays. Pressing submit starts a second thread that posts the doctor account, patient account
 * and mobile. An ACK reply makes the handler toast, return the patient account with RESULT_OK and
 * finish.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolia.util.WebRequestUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class InviteActivity extends Activity implements View.OnClickListener {

	private EditText mobileET;
	private TextView contentTV;
	private Button sendBtn;
	private ImageView backIV;

	private String mAccountNo;
	private String patientAccountNo;
	private String mobile;
	/**
	 * 0 means idle and 1 means an invite request is running. It is set on the UI thread in onClick
	 * and cleared by InviteThread when its run ends, whatever the outcome.
	 */
	private int sending = 0;

	private Intent intent;

	/**
	 * Worker threads reach the views only through this main-thread handler. What 1 carries the
	 * invitation text as a String, and what 2 signals a confirmed send.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				String content = (String)msg.obj;
				contentTV.setText(content);
				break;
			case 2:
				Toast.makeText(InviteActivity.this, "邀请短信已发送", Toast.LENGTH_SHORT).show();
				// The launching intent is reused as the result, so the caller gets its own extras
				// back along with the patient account.
				intent.putExtra("patientAccountNo", patientAccountNo);
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_invite);
		intent = getIntent();
		mAccountNo = getSharedPreferences("data", MODE_PRIVATE).getString("loginname", "");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		mobile = intent.getStringExtra("mobile");

		backIV = (ImageView)findViewById(R.id.toback);
		sendBtn = (Button)findViewById(R.id.btn_submit);
		contentTV = (TextView)findViewById(R.id.content_et);
		mobileET = (EditText)findViewById(R.id.mobile_et);

		backIV.setOnClickListener(this);
		sendBtn.setOnClickListener(this);

		// A mobile passed in by the caller is fixed by disabling the field. onClick checks that
		// state to keep the passed value instead of rereading the text.
		if(mobile != null && mobile.length() > 0) {
			mobileET.setText(mobile);
			mobileET.setEnabled(false);
		}

		new GetInviteContentThread().start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			if(mobileET.isEnabled()) {
				mobile = mobileET.getText().toString().trim();
			}

			// An empty mobile after trimming only shows a prompt, and no request is started.
			if(mobile.length() == 0) {
				Toast.makeText(InviteActivity.this, "请输入患者手机号", Toast.LENGTH_SHORT).show();
			} else {
				if(sending == 0) {
					sending = 1;
					new InviteThread().start();
				} else {
					Toast.makeText(InviteActivity.this, "邀请发送中...", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.toback:
			finish();
			break;
		}
	}

	private class InviteThread extends Thread {
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("doctorAccountNo", mAccountNo);
				Log.e("doctorAccountNo", mAccountNo);
				param.put("patientAccountNo", patientAccountNo);
				Log.e("patientAccountNo", String.valueOf(patientAccountNo));
				param.put("mobile", mobile);
				Log.e("mobile", mobile);
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.app.example/gateway/inviteRegister.action",
						param);

				// Only a reply whose errorCode is exactly ACK counts as sent. Any other code, an
				// empty reply or a parse exception leaves the screen open without a message.
				if(result != null && result.length() > 0) {
					Log.e("提交邀请返回值", result);
					JSONObject jsonObject = new JSONObject(result);
					String errorCode = jsonObject.getString("errorCode");
					if(errorCode != null && errorCode.equals("ACK")) {
						handler.sendEmptyMessage(2);
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			// 发送结束（成功、空返回或出错）都可以再发
			sending = 0;

			super.run();
		}
	}

	private class GetInviteContentThread extends Thread {
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("doctorAccountNo", mAccountNo);
				Log.e("doctorAccountNo", mAccountNo);
				param.put("patientAccountNo", patientAccountNo);
				Log.e("patientAccountNo", String.valueOf(patientAccountNo));
				String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.app.example/gateway/loadInviteContent.action", param);

				if(result != null && result.length() > 0) {
					Log.e("提交处方返回值", result);
					JSONObject jsonObject = new JSONObject(result);
					String errorCode = jsonObject.getString("errorCode");
					// Only on ACK is inviteContent handed to the handler as message 1; otherwise
					// the content view keeps whatever text the layout gave it.
					if(errorCode != null && errorCode.equals("ACK")) {
						String content = jsonObject.getString("inviteContent");
						Message msg = handler.obtainMessage(1);
						msg.obj = content;
						msg.sendToTarget();
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			super.run();
		}
	}
}
