/*
 * Form for adding a withdrawal bank card. Submit validates three fields, disables the button and
 * starts SaveBankThread, which posts synchronously off the main thread. The thread hands the
 * outcome to MyHandler as message 1 with a Bankcard or message 2 with an error text. The handler
 * calls afterSaveSuccess, which returns the card under "bankcard" with RESULT_OK, or
 * afterSaveFail, which re-enables submit. The thread reads the bankName, bankNo and fullName
 * fields that are set just before it starts.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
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
import android.widget.Toast;

import com.brivolia.model.Bankcard;
import com.brivolia.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 添加提现银行卡，成功后以 "bankcard" 返回新卡
 */
public class NewBankActivity extends BaseActivity {

	@ViewInject(id = R.id.toback, click = "click")
	private ImageView backIV;
	@ViewInject(id = R.id.bank_name_et)
	private EditText bankNameET;
	@ViewInject(id = R.id.bank_no_et)
	private EditText bankNoET;
	@ViewInject(id = R.id.full_name_et)
	private EditText fullNameET;
	@ViewInject(id = R.id.btn_submit, click = "click")
	private Button submitBtn;

	/**
	 * Created in onCreate on the main thread, so handleMessage runs there and may touch views.
	 */
	private MyHandler handler;
	private String accountNo;
	private String bankName, bankNo, fullName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_bank);
		handler = new MyHandler(this);
		accountNo = getSharedPreferences("data", Context.MODE_PRIVATE).getString("loginname", "");
	}

	public void click(View v) {
		switch (v.getId()) {
			case R.id.toback:
				finish();
				break;
			case R.id.btn_submit:
				bankName = bankNameET.getText().toString().trim();
				// Removes spaces anywhere in the card number, so "1234 5678" becomes "12345678";
				// the other fields are only trimmed at the ends.
				bankNo = bankNoET.getText().toString().replace(" ", "");
				fullName = fullNameET.getText().toString().trim();
				if (TextUtils.isEmpty(bankName)) {
					Toast.makeText(this, "请填写开户银行", Toast.LENGTH_SHORT).show();
					return;
				}
				if (TextUtils.isEmpty(bankNo)) {
					Toast.makeText(this, "请填写银行卡号", Toast.LENGTH_SHORT).show();
					return;
				}
				if (TextUtils.isEmpty(fullName)) {
					Toast.makeText(this, "请填写持卡人姓名", Toast.LENGTH_SHORT).show();
					return;
				}
				// Stays disabled while the thread runs; only the failure path enables it again.
				submitBtn.setEnabled(false);
				showLoadingDialog();
				new SaveBankThread().start();
				break;
			default:
				break;
		}
	}

	/**
	 * Runs on the main thread through MyHandler message 1.
	 */
	private void afterSaveSuccess(Bankcard bankcard) {
		hideLoadingDialog();
		Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
		Intent data = new Intent();
		data.putExtra("bankcard", bankcard);
		setResult(RESULT_OK, data);
		finish();
	}

	private void afterSaveFail(String errorMsg) {
		hideLoadingDialog();
		submitBtn.setEnabled(true);
		Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Static and holding a weak reference, so queued messages don't keep the activity alive;
	 * messages that arrive after the activity is collected are dropped.
	 */
	static class MyHandler extends Handler {
		WeakReference<NewBankActivity> mActivity;

		MyHandler(NewBankActivity activity) {
			mActivity = new WeakReference<NewBankActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			NewBankActivity activity = mActivity.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				case 1:// 成功
					activity.afterSaveSuccess((Bankcard) msg.obj);
					break;
				case 2:// 失败
					activity.afterSaveFail((String) msg.obj);
					break;
				default:
					break;
			}
		}
	}

	private class SaveBankThread extends Thread {
		@Override
		public void run() {
			// The default text is kept when the server sends no message or when parsing throws.
			String errorMsg = "保存失败";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				params.put("fromAccountType", "doctor");
				params.put("bankName", bankName);
				params.put("bankNo", bankNo);
				params.put("fullName", fullName);
				String ret = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.clinic.example/gateway/saveBankAccount.action", params);
				// A null response is treated as a network error.
				if (ret != null) {
					JSONObject obj = new JSONObject(ret);
					if ("ACK".equals(obj.optString("errorCode"))) {
						// A missing key in "bankAccount" throws JSONException, which is caught
						// below and reported with the default text.
						JSONObject json = obj.getJSONObject("bankAccount");
						Bankcard card = new Bankcard();
						card.setBankAccountId(json.getInt("bankAccountId"));
						card.setBankName(json.getString("bankName"));
						card.setBankNo(json.getString("bankNo"));
						card.setFullName(json.getString("fullName"));
						card.setLatest(json.getInt("latest"));
						card.setStatus(json.getInt("status"));
						// The return skips the failure message at the end.
						handler.obtainMessage(1, card).sendToTarget();
						return;
					}
					if (!TextUtils.isEmpty(obj.optString("message"))) {
						errorMsg = obj.optString("message");
					}
				} else {
					errorMsg = "网络异常，请稍后重试";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on a non-ACK reply, a null response or any exception.
			handler.obtainMessage(2, errorMsg).sendToTarget();
		}
	}
}
