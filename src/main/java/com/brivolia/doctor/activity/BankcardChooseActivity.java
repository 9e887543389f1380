/*
 * Shows the bank cards passed in as a JSON string extra and lets the user either pick one to hand
 * back to the caller, add a new one on another screen, or switch to an edit mode that removes
 * cards and sends the removals to the server. Three lists are kept: the loaded cards, a working
 * copy edited in place, and the cards marked for removal. optType ("list" or "edit") drives the
 * layout, the edit button and item clicks, and each mode change builds a fresh adapter. Delete
 * taps and the background request's outcome both come back as messages through MyHandler, so list
 * changes run on the main thread.
 */
package com.brivolia.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.model.Bankcard;
import com.brivolia.model.Result;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.MyTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 银行卡选择与编辑入口.
 *
 */
public class BankcardChooseActivity extends BaseActivity implements
		View.OnClickListener {

	// 系统控件变量 开始
	private Context context;
	private ImageView backIV;
	private TextView editBanckTV;
	// --界面变量
	@ViewInject(id = R.id.listview)
	private ListView mListView;
	@ViewInject(id = R.id.empty_rl)
	private RelativeLayout emptyRL;
	@ViewInject(id = R.id.empty_tv)
	private MyTextView emptyTV;
	// --数据变量 LIST
	private BankcardEditAdapter mAdapter;
	/**
	 * Replaced by the contents of editList only after the server confirms a deletion, in
	 * returnToList.
	 */
	private List<Bankcard> bankcardList; // 原始银行卡列表
	/**
	 * Filled from bankcardList each time edit mode starts, then shrunk by deleteBankIndex.
	 */
	private List<Bankcard> editList; // 操作后银行卡列表
	private List<Bankcard> delList; // 删除银行卡列表

	// 处理函数变量
	private MyHandler handler;

	// 业务逻辑变量
	private String optType; // 操作方式，主要用于记录当前列表的状态
	private String bankString; // 获取的银行账号列表
	private String accountNo; // 当前登录医生的用户名
	private SharedPreferences sharedata;

	/**
	 * Comma-joined ids built by deleteSelectedBanks and read by DeleteBankAccountsThread.
	 */
	private String bankAccountIds; // 删除的银行账号ID列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_bankcard_list);

		context = this;
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Sent as fromAccountNo in the delete request.
		accountNo = sharedata.getString("loginname", "");

		mListView = (ListView) findViewById(R.id.listview);
		// 返回按钮设置
		backIV = (ImageView) findViewById(R.id.toback);
		backIV.setOnClickListener(this);
		editBanckTV = (TextView) findViewById(R.id.tv_edit_bank);
		editBanckTV.setOnClickListener(this);

		bankcardList = new ArrayList<Bankcard>();
		editList = new ArrayList<Bankcard>();
		delList = new ArrayList<Bankcard>();
		// 获取传进来的bankAccount
		bankString = getIntent().getStringExtra("bankAccounts");
		JSONArray mJSONArray;
		// Every element must have all six keys; a missing key or malformed text throws
		// JSONException, which is only printed, so cards parsed before the failure stay in the
		// list.
		try {
			mJSONArray = new JSONArray(bankString);
			int len = mJSONArray.length();
			JSONObject jsonObject;
			for (int i = 0; i < len; i++) {
				jsonObject = mJSONArray.getJSONObject(i);
				Bankcard bankcard = new Bankcard();
				bankcard.setBankAccountId(jsonObject.getInt("bankAccountId"));
				bankcard.setBankName(jsonObject.getString("bankName"));
				bankcard.setBankNo(jsonObject.getString("bankNo"));
				bankcard.setFullName(jsonObject.getString("fullName"));
				bankcard.setLatest(jsonObject.getInt("latest"));
				bankcard.setStatus(jsonObject.getInt("status"));
				bankcardList.add(bankcard);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		optType = "list";
		// 设置适配器
		mAdapter = new BankcardEditAdapter(context, handler, optType,
				bankcardList);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
				Intent mIntent = new Intent();
				// In list mode the adapter adds one trailing "add" row, so with 2 cards position 2
				// opens NewBankActivity under request code 1.
				if (position == bankcardList.size()) {
					mIntent.setClass(BankcardChooseActivity.this, NewBankActivity.class);
					BankcardChooseActivity.this.startActivityForResult(mIntent, 1);
				}else{
					// Taps on card rows in edit mode do nothing; removal happens through the row's
					// delete area.
					if (optType.equals("list")) {
						mIntent.putExtra(
								"bankcard", bankcardList.get(position)
						);

						BankcardChooseActivity.this.setResult(RESULT_OK, mIntent);
						BankcardChooseActivity.this.finish();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// 返回按钮
			case R.id.toback:
				finish();
				break;
			case R.id.tv_edit_bank:
				// From list mode, starts editing over a fresh copy with no pending removals; in
				// edit mode, pending removals are sent to the server, otherwise it returns to list
				// mode over editList.
				if (optType.equals("list")) {
					delList.clear();
					editList.clear();
					editList.addAll(bankcardList);
					optType = "edit";
					mAdapter = new BankcardEditAdapter(context, handler, optType, editList);
					mListView.setAdapter(mAdapter);
					editBanckTV.setText("保存");
				} else if (delList != null && delList.size() > 0) {
					// Stays in edit mode until the handler reports the outcome; returnToList runs
					// only on success.
					deleteSelectedBanks();
				} else {
					optType = "list";
					mAdapter = new BankcardEditAdapter(context, handler, optType, editList);
					mListView.setAdapter(mAdapter);
					editBanckTV.setText("编辑");
				}
				break;
		}
	}

	/**
	 * 删除选择的银行卡
	 */
	private void deleteSelectedBanks() {
		if (delList != null && delList.size() > 0) {
			// Joins ids with commas, e.g. ids 12 and 7 give "12,7".
			bankAccountIds = "";
			for (Bankcard delData : delList) {
				if (bankAccountIds.equals("")) {
					bankAccountIds += delData.getBankAccountId();
				} else {
					bankAccountIds += "," + delData.getBankAccountId();
				}
			}
			// Hidden again by handler case 1 or 2.
			showLoadingDialog();
			// 请求网络数据
			new DeleteBankAccountsThread().start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A card added on NewBankActivity goes straight back to this screen's caller, as if it had
		// been chosen here.
		if (resultCode == RESULT_OK && requestCode == 1) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	// 从编辑列表中移除银行卡，并记入删除列表
	private void deleteBankIndex(int index) {
		// The index is the row position captured when that row was bound; a new adapter is set
		// afterwards so every row rebinds with positions matching the shortened list.
		if (index < editList.size()) {
			delList.add(editList.get(index));
			List<Bankcard> tmpList = new ArrayList<Bankcard>();
			editList.remove(index);
			tmpList.addAll(editList);
			editList.clear();
			editList.addAll(tmpList);
			mAdapter = new BankcardEditAdapter(context, handler, optType, editList);
			mListView.setAdapter(mAdapter);
		}
	}

	// 列表更新，主要是删除后列表更新
	private void returnToList() {
		// delList is left as is here; it is cleared the next time edit mode starts.
		bankcardList.clear();
		if (editList != null && editList.size() > 0) {
			bankcardList.addAll(editList);
		}
		optType = "list";
		mAdapter = new BankcardEditAdapter(context, handler, optType, bankcardList);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity in memory.
	 */
	static class MyHandler extends Handler {
		WeakReference<BankcardChooseActivity> mActivity;

		MyHandler(BankcardChooseActivity activity) {
			mActivity = new WeakReference<BankcardChooseActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final BankcardChooseActivity activity = mActivity.get();
			// 1 and 2 come from DeleteBankAccountsThread (2 carries "errorMsg"); 6 comes from a
			// delete tap in the adapter and carries "delBankIndex".
			switch (msg.what) {
				case 1:// 成功
					activity.hideLoadingDialog();
					Toast.makeText(activity, "保存成功", Toast.LENGTH_SHORT).show();
					activity.returnToList();
					break;
				case 2:// 失败
					activity.hideLoadingDialog();
					Toast.makeText(activity, msg.getData().getString("errorMsg"), Toast.LENGTH_SHORT).show();
					break;
				case 6:// 从编辑列表移除点击的列表项
					activity.deleteBankIndex(msg.getData().getInt("delBankIndex"));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 数据适配器.
	 */
	@SuppressLint("InflateParams")
	private class BankcardEditAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<Bankcard> bankcardList;
		private Handler handler;
		/**
		 * Captured once, which is why the activity creates a new adapter whenever it changes mode.
		 */
		private String optType;

		// 初始化
		BankcardEditAdapter(Context context, Handler handler, String optType,
                            List<Bankcard> bankcardList) {
			inflater = LayoutInflater.from(context);
			this.bankcardList = bankcardList;
			this.handler = handler;
			this.optType = optType;
		}

		@Override
		public int getCount() {
			// List mode has one extra position for the "add" row.
			if (optType.equals("list")) {
				return bankcardList.size() + 1;
			} else {
				return bankcardList.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int currentPosition, View view, ViewGroup group) {
			// Each call inflates a new row, so the layout always fits the position and mode.
			if (optType.equals("list")) {
				if (currentPosition == bankcardList.size()) {
					view = inflater.inflate(R.layout.adapter_add_bank, null);
				} else {
					view = inflater.inflate(R.layout.adapter_check, null);
				}
			} else if (currentPosition != bankcardList.size()) {
				view = inflater.inflate(R.layout.adapter_edit_bank, null);
			}
			// The "add" row has no card to bind.
			if (currentPosition != bankcardList.size()) {
				Bankcard bankcard = bankcardList.get(currentPosition);
				TextView nameTV = (TextView) view.findViewById(R.id.text);
				if (optType.equals("list")) {
					ImageView iconIV = (ImageView) view.findViewById(R.id.icon);
					if (bankcard.getLatest() == 1) {
						iconIV.setVisibility(View.VISIBLE);
					} else {
						iconIV.setVisibility(View.INVISIBLE);
					}
				} else {
					LinearLayout deleteLL = (LinearLayout) view.findViewById(R.id.ll_delete);
					getCount();
					deleteLL.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The message is handled on the main thread by MyHandler case 6.
							Message msg = handler.obtainMessage(6);
							msg.getData().putInt("delBankIndex",
                                    currentPosition);
							handler.sendMessage(msg);
						}
					});
				}
				if (bankcard != null) {
					// Shows the last four digits, e.g. bankNo "1234567890" gives "(7890)";
					// Math.max keeps a shorter number whole, so "123" gives "(123)".
					nameTV.setText(bankcard.getBankName()
							+ "("
							+ bankcard.getBankNo().substring(
                            Math.max(0, bankcard.getBankNo().length() - 4)) + ")");
				}
			}
			return view;
		}
	}

	/**
	 * Runs the blocking request off the main thread and reports back only through handler
	 * messages.
	 */
	private class DeleteBankAccountsThread extends Thread {
		@Override
		public void run() {
			super.run();
			String errorMsg = "更新失败";
			String response = "";
			Map<String, String> params;
			try {
				params = new HashMap<String, String>();
				params.put("fromAccountNo", accountNo);
				params.put("fromAccountType", "doctor");
				params.put("bankAccountIds", bankAccountIds);
				response = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/deleteBankAccounts.action", params);
				if (response != null) {
					Gson gson = new Gson();
					Result result = gson.fromJson(response, Result.class);
					// Only errorCode "ACK" counts as success; any other reply reports the server
					// message, or the default text if that is empty.
					if (result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())) {
						handler.sendEmptyMessage(1);
						return;
					} else {
						errorMsg = result.getMessage();
						if (TextUtils.isEmpty(errorMsg)) {
							errorMsg = "更新失败";
						}
					}
				}
			} catch (Exception e) {
				// Any exception, including network errors or unparseable replies, is reported with
				// this network error text.
				errorMsg = "网络异常，请稍后重试";
				e.printStackTrace();
			}
			Message msg = handler.obtainMessage(2);
			msg.getData().putString("errorMsg", errorMsg);
			handler.sendMessage(msg);
		}
	}
}
