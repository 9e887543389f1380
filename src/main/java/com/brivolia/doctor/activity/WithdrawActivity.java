/*
 * Lets the doctor withdraw an amount from the balance passed to newIntent into a default payout
 * account looked up on the server. Each onResume clears bankcard and starts a lookup thread, which
 * stores any account it finds in bankcard and posts message 3 or 4; the handler then refreshes the
 * account label on the main thread. A tap on the withdraw button needs that bankcard, sets
 * isClicked and starts WithdrawThread, and its message 1 or 2 clears isClicked again, so taps in
 * between are ignored. The worker threads read and write bankcard, priceString and accountNo
 * directly on the activity.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolia.doctor.refactor.core.util.LogUtils;
import com.brivolia.doctor.refactor.setting.withdraw.WithdrawWayManageActivity;
import com.brivolia.model.Bankcard;
import com.brivolia.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawActivity extends BaseActivity{

	@ViewInject(id=R.id.price_et)
	private EditText priceET;
	
	@ViewInject(id=R.id.balance_tv, click="click")
	private TextView balanceTV;
	
	@ViewInject(id=R.id.withdraw_btn, click="click")
	private Button withdrawBtn;
	
	@ViewInject(id=R.id.toback, click="click")
	private ImageView backIV;

	@ViewInject(id=R.id.bankcard_tv, click="click")
	private TextView bankcardTV;
	private MyHandler handler;

	private String balance;
	private String priceString;
	private String bankAccounts;
	private String accountNo;
	/**
	 * The chosen payout account: null until the lookup started in onResume finds one, and the
	 * withdraw button refuses to submit while it is null.
	 */
	private Bankcard bankcard;
	/**
	 * Set when a withdrawal thread starts and cleared by afterWithdrawSuccess or
	 * afterWithdrawFail.
	 */
	private boolean isClicked = false;
	private static final String TAG=WithdrawActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_withdraw);
		handler=new MyHandler(this);
		SharedPreferences data = this
				.getSharedPreferences("data", Context.MODE_PRIVATE);
		// The login name stored under loginname is sent as fromAccountNo by both requests, and is
		// "" when nothing is stored.
		accountNo=data.getString("loginname", "");
		// Shown exactly as passed to newIntent, and never parsed or compared with the amount.
		balance=getIntent().getStringExtra("balance");
		balanceTV.setText(balance);
		priceET.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				String ret = s.toString();
				if(ret.startsWith("00")){  
					priceET.setText("");  
				}else if(ret.equals(".")){  
					priceET.setText("0.");  
					priceET.setSelection(2);  
				}else if (ret.contains(".") && ret.lastIndexOf(".") < ret.length() - 3) {  
					ret = ret.substring(0, ret.lastIndexOf(".") + 3);  
					priceET.setText(ret);  
					priceET.setSelection(ret.lastIndexOf(".")+3);  
				}  
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				
			}
			
		});
	}

	/**初始化银行账号信息*/
	private void initBankAccounts(){
		// Both name and number must be present; otherwise, including when no account was found,
		// the label invites the user to set a withdrawal method.
		if(bankcard!=null&&bankcard.getBankName()!=null&&bankcard.getBankNo()!=null){
			LogUtils.LOGD(TAG, String.format("当前提现账号信息 %s",bankcard.toString()));
			bankcardTV.setText(bankcard.getBankName()+"("+bankcard.getBankNo()+")");
		}else{
			bankcardTV.setText("设置提现方式");
		}
	}
	private void afterWithdrawSuccess(){
		isClicked = false;
		Toast.makeText(WithdrawActivity.this, "取现成功", Toast.LENGTH_SHORT).show();
		setResult(Activity.RESULT_OK);
		this.finish();
	}
	/**
	 * Message 2 sent after no reply or an exception has a null obj, so this only clears isClicked
	 * and shows no toast.
	 */
	private void afterWithdrawFail(String errorMsg){
		isClicked = false;
		if(errorMsg!=null&&errorMsg.length()>0){
			Toast.makeText(WithdrawActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
		}
	
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Cleared so the withdraw button is refused until the fresh lookup ends, which also picks
		// up an account changed in WithdrawWayManageActivity on return.
		bankcard = null;
		new getBankAccountsInfoThread().start();
	}
	public static Intent newIntent(Context packageContext,String balance) {
		Intent i = new Intent();
		i.setClass(packageContext,WithdrawActivity.class);
		i.putExtra("balance", balance);
		return i;
	}
	/**
	 * Returns the first entry whose latest and status are both 1, copied into a Bankcard, or null
	 * for an empty array or no match. If a matching entry lacks bankAccountId, bankName, bankNo or
	 * fullName, getInt or getString throws JSONException, which the lookup thread catches.
	 */
	private Bankcard findDefaultWithdrawType(JSONArray arr) throws JSONException{
		int size=arr.length();
		for(int i=0;i<size;i++){
			JSONObject json=arr.getJSONObject(i);
			if(json.has("latest")&&json.getInt("latest")==1&&json.has("status")&&json.getInt("status")==1){
				Bankcard card=new Bankcard();
				card.setBankAccountId(json.getInt("bankAccountId"));
				card.setBankName(json.getString("bankName"));
				card.setBankNo(json.getString("bankNo"));
				card.setFullName(json.getString("fullName"));
				card.setLatest(json.getInt("latest"));
				card.setStatus(json.getInt("status"));
				return card;
			}
		}
		return null;
	}
	public void click(View v) {
	    int id=v.getId();
		switch (id) {
		case R.id.toback:
			this.finish();
			break;
		case R.id.withdraw_btn:
			if(bankcard==null){
				Toast.makeText(WithdrawActivity.this, "请先添加提现银行卡", Toast.LENGTH_SHORT).show();
				isClicked = false;
				return;
			}
			if(isClicked==true){
				return;
			}
			// Copied into priceString because WithdrawThread reads that field, not the view; an
			// empty amount is ignored without a message.
			priceString=priceET.getText().toString().trim();
			if(priceString==null||priceString.length()<=0){
				return ;
			}
			if(bankcard == null){
				return;
			}
			// Set before the thread starts, so a second tap during the request returns at the
			// isClicked check above.
			isClicked = true;
			new WithdrawThread().start();
			break;
		case R.id.bankcard_tv:
			startActivity(WithdrawWayManageActivity.newIntent(this));
			break;
		default:
			break;
		}
	}
	static class MyHandler extends Handler {
		WeakReference<WithdrawActivity> mActivity;

		MyHandler(WithdrawActivity activity) {
			mActivity = new WeakReference<WithdrawActivity>(activity);
		}

		public void handleMessage(Message msg) {
			// A weak reference lets the activity be collected while a worker thread still holds
			// this handler; a message that arrives after that is dropped.
			WithdrawActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
			case 1:// 取现成功
				theActivity.afterWithdrawSuccess();
				break;
			case 2:// 取现失败返回
				theActivity.afterWithdrawFail((String)msg.obj);
				break;
			// Both outcomes just redraw the label from bankcard, which the lookup thread has
			// already set or left null.
			case 3:// 成功获取银行账号信息
			case 4:
				theActivity.initBankAccounts();
				break;
			default:
		        break; 
			
			}
		}
	}
	private class getBankAccountsInfoThread extends Thread {

		/**
		 * Tries wechatAccounts, then aliAccounts, then bankAccounts, and stops with message 3 at
		 * the first default found. No reply, no match, or an exception, including any of the three
		 * arrays missing, ends in message 4.
		 */
		public void run() {
			super.run();
			String message = "更新失败";
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				params.put("fromAccountType", "doctor");
				String ret = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.app.example/gateway/getBankAccountsInfoV2.action", params);
				if (ret != null) {// 请求成功
					JSONObject obj = new JSONObject(ret);
					JSONArray bankArr = obj.getJSONArray("bankAccounts");
					JSONArray aliArr = obj.getJSONArray("aliAccounts");
					JSONArray wechatArr = obj.getJSONArray("wechatAccounts");
					// 依次查找微信、支付宝、银行卡中的默认提现方式
					bankcard=findDefaultWithdrawType(wechatArr);
					if(bankcard!=null){
						handler.sendEmptyMessage(3);
						return;
					}
					bankcard=findDefaultWithdrawType(aliArr);
					if(bankcard!=null){
						handler.sendEmptyMessage(3);
						return;
					}
					bankcard=findDefaultWithdrawType(bankArr);
					if(bankcard!=null){
						handler.sendEmptyMessage(3);
						return;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				message = "网络异常，请稍后重试";// 请求失败返回提示
			}
			Message msg = handler.obtainMessage(4);
			msg.getData().putString("errorMsg", message);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Posts the withdrawal for the amount captured in click. A result of 1 means success. A result
	 * of 2 is a failure, with the server's errorMsg, if any, in msg.obj.
	 */
	private class WithdrawThread extends Thread {
		@Override
		public void run() {
			String message = null;
			try {
				String result = "";
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", accountNo);
				params.put("password","");
				// The amount is already capped at two decimals by the text watcher; the card
				// fields come from the account picked by the lookup.
				params.put("price", priceString);
				params.put("bankAccountId", bankcard.getBankAccountId()+"");
				params.put("bankName", bankcard.getBankName());
				params.put("bankNo", bankcard.getBankNo());
				params.put("fullName", bankcard.getFullName());
				result = WebRequestUtils.getInstance(getApplicationContext())
						.synPost("https://m.app.example/gateway/saveWithdraw.action", params);

				if (result != null) {// 请求成功
					Log.e("收到提现返回值", result);
					JSONObject resultJson = new JSONObject(result);
					
					// Any reply other than ACK sends 2, with the errorMsg if there is one ("" if
					// not); no reply or an exception sends 2 without one. Each clears isClicked.
					if (resultJson!=null&&resultJson.getString("errorCode")!=null
							&& resultJson.getString("errorCode").equals("ACK")) {// 取现成功
						handler.sendEmptyMessage(1);
					} else if (resultJson != null) {// 取现失败返回提示
						// optString gives "" when errorMsg is absent, and afterWithdrawFail then
						// shows no toast.
						message = resultJson.optString("errorMsg");
						Message msg = handler.obtainMessage(2);
						msg.obj = message;
						msg.sendToTarget();
					}
				} else {
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(2);
			}
			super.run();
		}
	}

}
