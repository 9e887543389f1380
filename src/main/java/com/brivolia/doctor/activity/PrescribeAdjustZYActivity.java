/*
 * Lets a user build a list of drugs with quantities, either for a prescription that is returned to
 * the caller or for a named common prescription that is stored on the server. Worker threads call
 * the search, detail, add and edit endpoints and post their results to a main-thread handler. The
 * handler then refills the search strip, replaces the prescription list, or finishes the screen.
 * Tapping a drug in either list switches the input row from search mode to amount mode. The add
 * button writes the amount into the list, and save either returns the list or opens the naming
 * dialog.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolia.doctor.adapter.DrugSearchAdapter;
import com.brivolia.doctor.adapter.PrescribeAdapterZY;
import com.brivolia.model.Drug;
import com.brivolia.util.JsonUtil;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.DialogInput;
import com.brivolia.view.HorizontalListView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The worker threads read drugType, doctorAccountNo, prescriptionId, prescriptionName and
 * mPrescribeList from this instance and send their results back only through handler, so any UI
 * change happens in MyHandler's callbacks.
 */
public class PrescribeAdjustZYActivity extends BaseActivity implements View.OnClickListener {

	private Context context;

	@ViewInject(id=R.id.title_tv)
	private TextView titleTV; //标题

	@ViewInject(click="click", id=R.id.ll_prescribe_call)
	private LinearLayout llMoudle; //模板
	@ViewInject(click="click",id=R.id.toback)
	private ImageView goBackIv;

	@ViewInject(click="click", id=R.id.save)
	private TextView saveTV; //保存

	@ViewInject(id=R.id.ll_select)
	private LinearLayout llSelect; //选择模块

	@ViewInject(id=R.id.search_edittext)
	private EditText mSearchET; //搜索框

	@ViewInject(id=R.id.h_listview)
	private HorizontalListView mListViewDrug;  //搜索列表

	@ViewInject(id=R.id.drug_name)
	private TextView mNameTV; //药品名

	@ViewInject(id=R.id.unit_tv)
	private TextView unitTV; //单位

	@ViewInject(click="click", id=R.id.add)
	private TextView mAddTV;  //添加

	@ViewInject(id=R.id.amount_et)
	private EditText mAmountET; //数量输入框

	@ViewInject(id=R.id.listview)
	private ListView mListViewPrescribe; //药品处方列表

	private DrugSearchAdapter mDrugAdapter; //药品列表适配器
	private PrescribeAdapterZY mPrescribeAdapter; //处方列表适配器

	private List<Drug> mDrugList;  //药品列表
	private List<Drug> mPrescribeList;  //处方列表

	private Drug selectedDrug; //选择的药品

	private SharedPreferences sharedata;

	private MyHandler handler;
	/**
	 * Set from the launching intent and replaced when a template is picked with request 27; the
	 * detail loaders and EditPrescriptionThread all read whatever value it holds when they run.
	 */
	private String prescriptionId; //处方ID
	/**
	 * Starts empty and changes only when a template result arrives for request 27; the plain save
	 * branch returns it as the "diagnosis" extra.
	 */
	private String diagnosis = "";
	// 自定义常用处方对话框
	private DialogInput dialogInput;
	private String prescriptionName; // 处方名称 

	/**
	 * Set to 1 whenever a drug is picked from either list. The delete key listener consumes it the
	 * first time it sees an empty amount field, so that call leaves amount mode in place.
	 */
	private int amountEditFlag = 0;  // 1代表刚选中药品，数量框为空时的第一次删除键不退出编辑

	private boolean isCommonPrescribe;// 是否处于常用处方页面

	/**
	 * The launching intent is reused for two jobs: it is the intent that starts the template
	 * screen, and it is the result intent on the plain save path, so extras put on it earlier
	 * travel along.
	 */
	private Intent intent;
	private String doctorAccountNo; // 系統醫生帳號
	private String patientAccountNo; // 患者ID
	private String drugType; // 藥品類型
	private boolean isNew; //是否是新病历
	private boolean addCommon; //是否添加成常用藥方

	/**
	 * emptyDrug sets this to false, and the next tap in the search strip reads it and then sets it
	 * back to true, so the suppression covers one tap.
	 */
	private boolean showInput = true; //为false时不延时弹出输入法
	private boolean isUpdatePrescribe; //是否是修改常用处方
	private String processWay;
	private int inquiryFee;//问诊费

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		context = PrescribeAdjustZYActivity.this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_adjust);

		// Created in onCreate on the main thread, so its no-argument Handler constructor binds it
		// to the main looper; it must exist before the first worker thread starts, because every
		// thread posts through it.
		handler = new MyHandler(this);

		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");

		intent = getIntent();
		isCommonPrescribe = intent.getBooleanExtra("isCommonPrescribe", false);
		isUpdatePrescribe = intent.getBooleanExtra("isUpdatePrescribe", false);
		prescriptionId = intent.getStringExtra("prescriptionId");

		drugType = intent.getStringExtra("drugType");
		patientAccountNo = intent.getStringExtra("patientAccountNo");

		isNew = intent.getBooleanExtra("isNew", false);

		addCommon = intent.getBooleanExtra("addCommon", false);
		processWay = intent.getStringExtra("processWay");
		inquiryFee =  intent.getIntExtra("inquiryFee", 0);
		// Only common-prescription mode changes the title and the save label; in update mode a
		// missing "name" extra becomes an empty title.
		if (isCommonPrescribe) {
			if (isUpdatePrescribe) {
				prescriptionName = intent.getStringExtra("name");
				if (prescriptionName == null) {
					prescriptionName = "";
				}
				titleTV.setText(prescriptionName);
			} else {
				titleTV.setText("新增常用方");
			}
			saveTV.setText("保存");
		} 
		// An absent "list" extra gives null, which is replaced by an empty list so both the
		// adapter and the save checks always have a list to work on.
		mPrescribeList = (List<Drug>) intent.getSerializableExtra("list"); //跳转时传过来的处方信息
		if (mPrescribeList == null) {
			mPrescribeList = new ArrayList<Drug>();
		}
		// Detail is fetched only for a prescription that is not new and has a non-empty id; the
		// isHistory extra picks the endpoint, and either thread replaces the list through message
		// 1.
		if (!isNew) {
			if (prescriptionId != null && prescriptionId.length() > 0) { //如果是不是新建处方新需要获取处方明细
				boolean isHistory = intent.getBooleanExtra("isHistory",
						false);
				if (isHistory) { //是否是打开问诊时历史，如果是历史则按照历史的方式获取
					new GetDoctorPatientPrescriptionThread().start();
				} else {
					new GetPrescriptionDetailThread().start();
				}
			} else {
				if (mDrugAdapter != null && mDrugList != null) {
					mDrugList.clear();
					mDrugAdapter.notifyDataSetChanged();
				}
			}
		}

		// Created just before initView so the search adapter binds this same instance;
		// afterSearchDrugs refills it in place and never swaps the reference.
		mDrugList = new ArrayList<Drug>();
		initView();

		// An empty search fills the strip at start-up; the search text watcher itself never sends
		// a blank query.
		new SearchDrugThread("").start();
	}

	/**
	 * Binds both adapters to the list objects held in fields and installs the listeners that
	 * switch the input row. Search mode shows mSearchET; amount mode shows mNameTV and mAmountET.
	 */
	private void initView() {
		mDrugAdapter = new DrugSearchAdapter(PrescribeAdjustZYActivity.this,
				mDrugList);
		mListViewDrug.setAdapter(mDrugAdapter);

		//药品列表点击事件
		mListViewDrug.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				amountEditFlag = 1;
				Drug drug = mDrugList.get(position);
				// This is the very object held in mDrugList; pressing add sets its qty and may
				// append this same object to mPrescribeList.
				selectedDrug = drug;

				mSearchET.setVisibility(View.GONE);
				mNameTV.setVisibility(View.VISIBLE);
				mNameTV.setText(selectedDrug.getDrugName());

				mAmountET.setVisibility(View.VISIBLE);
				mAmountET.requestFocus();

				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mAmountET, InputMethodManager.SHOW_FORCED); 
				//若处方为空，则延时弹出输入法
				if(mPrescribeList.size() == 0 && showInput && !TextUtils.isEmpty(mAmountET.getText().toString())){
					openKeyboard(new Handler(), 500);
				}
				// Reset after the check, so a suppression set by emptyDrug affects just this one
				// tap.
				showInput = true;
				String strUnit = "";
				// For "KLJ" the unit label shows the drug's opt, which the loaders fill from
				// "spec", with null turned into "". For any other type, opt is forced to "常规" and
				// the label shows the unit.
				if(drugType != null && drugType.equals("KLJ")) {
					strUnit = selectedDrug.getOpt() != null ? selectedDrug.getOpt():"";
					selectedDrug.setOpt(strUnit);
				}else {
					selectedDrug.setOpt("常规");
					strUnit = selectedDrug.getUnit() != null ? selectedDrug.getUnit():"";
				}
				unitTV.setText(strUnit);
			}
		});

		// The third adapter argument is true only when drugType equals "ZY".
		if (drugType != null && drugType.equals("ZY")) {
			mPrescribeAdapter = new PrescribeAdapterZY(PrescribeAdjustZYActivity.this, mPrescribeList, true);
		}else {
			mPrescribeAdapter = new PrescribeAdapterZY(PrescribeAdjustZYActivity.this, mPrescribeList, false);
		}
		// The adapter calls this back; the keyboard is hidden and showInput cleared only when the
		// window's decor view already exists.
		mPrescribeAdapter.setListener(new PrescribeAdapterZY.EmptyDrugListener() {

			@Override
			public void emptyDrug() {
				View view = getWindow().peekDecorView();//用于强制隐藏android软键盘 
				if (view != null) {  
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);  
					showInput = false;
				}  
			}
		});
		mListViewPrescribe.setAdapter(mPrescribeAdapter);
		//处方列表点击事件
		mListViewPrescribe.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The drug is taken from the adapter view rather than by index, and it is an entry
				// already in mPrescribeList, so pressing add afterwards updates it in place.
				Object obj = parent.getItemAtPosition(position);
				if (obj != null && obj instanceof Drug) {
					amountEditFlag = 1;
					selectedDrug = (Drug) obj;

					mSearchET.setVisibility(View.GONE);
					mNameTV.setVisibility(View.VISIBLE);
					mNameTV.setText(selectedDrug.getDrugName());

					mAmountET.setVisibility(View.VISIBLE);
					mAmountET.setText(selectedDrug.getQty() + "");
					mAmountET.requestFocus();
					// The cursor moves to the end and then the whole text is selected; with qty 12
					// the field shows "12" fully selected, so the next digit typed replaces it.
					mAmountET.setSelection((selectedDrug.getQty() + "").length());
					Selection.selectAll(mAmountET.getText());
					String unit = selectedDrug.getUnit();
					if (unit == null) {
						unit = "";
					}
					unitTV.setText(unit);

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(mAmountET, InputMethodManager.SHOW_FORCED);  
				}
			}
		});

		//添加最后一个删除的事件监听
		mAmountET.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// The action of the key event is not checked. The first call that finds the field
				// empty while the flag is 1 only clears the flag; a later call with the field
				// still empty returns to search mode and drops selectedDrug. Returning false lets
				// the EditText still handle the key.
				if (keyCode == KeyEvent.KEYCODE_DEL && mAmountET.getText().toString().equals("")) {
					//若删除前的值为空，则回到编辑药品的状态
					if(amountEditFlag == 1) {
						amountEditFlag = 0;
						return false;
					}
					mNameTV.setVisibility(View.GONE);
					mAmountET.setVisibility(View.GONE);
					mAmountET.clearFocus();
					selectedDrug = null;
					mSearchET.setVisibility(View.VISIBLE);
					mSearchET.setText("");
					mSearchET.requestFocus();
				}
				return false;
			}
		});

		//为输入框添加文字监听
		mAmountET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The add button turns green once the trimmed amount is non-empty and back to gray
				// when it is blank.
				if(s.toString().trim().length()>0){
					mAddTV.setBackground(context.getResources().getDrawable(R.drawable.button_corner20_green_no_border));
				}else if(s.toString().trim().length()==0){
					mAddTV.setBackground(context.getResources().getDrawable(R.drawable.button_corner20_gray_no_border));
				}
			}
		});

		//搜索文字输入事件监听
		mSearchET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each non-blank change starts its own search thread. Clearing the box to blank
				// starts none, so the strip keeps the last results it received.
				String search_v = s.toString().trim();
				if (search_v.length() >= 1) {
					new SearchDrugThread(search_v).start();
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Refreshes only the prescription list; the buttons are routed to click through the
		// ViewInject click attribute instead.
		mPrescribeAdapter.notifyDataSetChanged();
	}

	/**
	 * Handles the template row, add, save and back buttons, which are bound by their ids.
	 */
	public void click(View v){
		switch (v.getId()) {
		case R.id.ll_prescribe_call: { //选择模板
			// Reuses the launching intent, so its original extras go to the template screen
			// together with these overrides; request code 27 is handled in onActivityResult.
			intent.setClass(PrescribeAdjustZYActivity.this, PrescribeZYActivity.class);
			intent.putExtra("patientAccountNo", patientAccountNo);
			intent.putExtra("drugType", drugType);
			intent.putExtra("processingWay", processWay);
			intent.putExtra("isCommonPrescribe", isCommonPrescribe);
			startActivityForResult(intent, 27);
		}
		break;
		case R.id.add: {//添加药品到处方中
			if (selectedDrug == null) {
				Toast.makeText(PrescribeAdjustZYActivity.this, "请选择要添加的药品", Toast.LENGTH_SHORT).show();
				return;
			}

			String amount_s = mAmountET.getText().toString().trim();  //药品数量
			// A blank amount or one equal to zero stops here with a centred toast.
			if (amount_s == null || amount_s.length() == 0 || Integer.valueOf(amount_s) == 0) {
				Toast toast = Toast.makeText(PrescribeAdjustZYActivity.this, 
						"请输入正确的药品数量", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
			Integer amount = Integer.parseInt(amount_s);
			selectedDrug.setQty(amount);
			boolean isOld = false; //标识mPrescribeList中是否添加有当前点击的数据
			// Merges by drugId and drugName together: every matching entry gets the new qty, and
			// selectedDrug is appended only when nothing matches. For example, if the list holds
			// drug 7 "X" with qty 3 and the user enters 5 for the same drug, the entry becomes 5
			// and the list size stays the same.
			for (int i = mPrescribeList.size() - 1; i >= 0; i--) {
				int drugId = mPrescribeList.get(i).getDrugId();   
				if (drugId == selectedDrug.getDrugId() && mPrescribeList.get(i).getDrugName().equals(selectedDrug.getDrugName())) { //如果从mDrugList被选择的drug在mPrescribeList中有了数据
					isOld = true;
					mPrescribeList.get(i).setQty(amount);
				}
			}
			if (!isOld) {
				mPrescribeList.add(selectedDrug);
			}
			// Returns the row to search mode and clears the amount, which also turns the add
			// button gray through the text watcher.
			selectedDrug = null;
			mSearchET.setVisibility(View.VISIBLE);
			mSearchET.setText("");
			mSearchET.requestFocus();
			mNameTV.setVisibility(View.GONE);
			mAmountET.setText("");
			mAmountET.setVisibility(View.GONE);

			mPrescribeAdapter.notifyDataSetChanged();
			// Scrolls only when the new last row is below the visible area; with 8 rows and the
			// last visible position at 5, the selection moves to 7.
			if(mListViewPrescribe.getLastVisiblePosition()<(mPrescribeList.size()-1)){
				mListViewPrescribe.setSelection(mPrescribeList.size()-1); //设置列表选择到最后一项
			}
		}
		break;
		case R.id.save: {
			// A saved list may not contain any drug whose qty is 0.
			for (Drug drug : mPrescribeList) {
				if (drug.getQty() == 0) {
					Toast.makeText(PrescribeAdjustZYActivity.this, "请输入每一味药的数量", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			// Only a new prescription that is marked to be added as common goes to the naming
			// dialog; every other save returns the list to the caller.
			if (isNew && addCommon) {
				if (mPrescribeList.size() == 0) {
					Toast.makeText(PrescribeAdjustZYActivity.this, "请添加至少一味药",
							Toast.LENGTH_SHORT).show();
					return;
				}
				for (Drug d : mPrescribeList) {
					if (d.getQty() == 0) {
						Toast.makeText(PrescribeAdjustZYActivity.this, "请输入每一味药的数量",
								Toast.LENGTH_SHORT).show();
						return;
					}
				}
				//弹出新建常用处方窗口
				final EditText et = new EditText(this);
				et.setBackgroundResource(R.color.dialog_gray);
				if (isUpdatePrescribe) {
					String editName = titleTV.getText().toString().trim();
					et.setText(editName);
					et.setSelection(editName.length());
				}
				et.requestFocus();
				// The keyboard request goes through the activity handler with a 300 delay.
				openKeyboard(handler, 300);
				// The dialog is prefilled with prescriptionName, which is set only in update mode
				// or after an earlier confirm, so it may be null here.
				showPrescriptionNameInputDialog("请输入处方名称",prescriptionName);
			} else {
				if (mPrescribeList.size() == 0) {
					Toast.makeText(PrescribeAdjustZYActivity.this, "请添加至少一味药",
							Toast.LENGTH_SHORT).show();
					return;
				}
				//输入完数据按提交后，关闭输入法面板
				InputMethodManager inputmanger = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(mAmountET.getWindowToken(), 0);

				Log.e("当前Json", JsonUtil.getDrugJson(mPrescribeList));
				// The caller receives the list both as JSON text and as a Serializable list, along
				// with processingWay, inquiryFee and diagnosis.
				intent.putExtra("dataJson", JsonUtil.getDrugJson(mPrescribeList));
				intent.putExtra("list", (Serializable) mPrescribeList);
				intent.putExtra("processingWay", processWay);
				intent.putExtra("inquiryFee", inquiryFee);
				// A template result without a diagnosis leaves the field null, and that is sent as
				// "".
				if (diagnosis != null) {
					intent.putExtra("diagnosis", diagnosis);
				} else {
					intent.putExtra("diagnosis", "");
				}
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		break;
		case R.id.toback:
			InputMethodManager inputmanger = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(goBackIv.getWindowToken(), 0);
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK and the custom code 51 are handled; any other result code is ignored.
		if(resultCode==RESULT_OK){
			if(requestCode==1&&data!=null){
				int drugId = data.getIntExtra("drugId", 0);
				String content = data.getStringExtra("content");
				if(content == null) {
					return;
				}
				// Only the first drug with a matching id gets the new opt; a null content changes
				// nothing.
				for(Drug drug:mPrescribeList){
					if(drug.getDrugId()==drugId){
						drug.setOpt(content);
						break;
					}
				}
				mPrescribeAdapter.notifyDataSetChanged();
			}else if(requestCode==27){
				// The chosen template's id replaces the current one, and its items then replace
				// the whole list through message 1.
				prescriptionId = data.getStringExtra("prescriptionId");
				diagnosis = data.getStringExtra("diagnosis");
				boolean isHistory = data.getBooleanExtra("isHistory", false);
				if(isHistory){
					new GetDoctorPatientPrescriptionThread().start();
				}else{
					new GetPrescriptionDetailThread().start();
				}
			}
		}else if (resultCode == 51) {
			intent.putExtra("diagnosis",
					data.getStringExtra("diagnosis"));
			intent.putExtra("remark",
					data.getStringExtra("remark"));
			intent.putExtra("usage",
					data.getStringExtra("usage"));
			intent.putExtra("dosage",
					data.getStringExtra("dosage"));
			intent.putExtra("qty", data.getIntExtra("qty", 0));
			intent.putExtra("prescriptionName", data.getStringExtra("prescriptionName"));
			intent.putExtra("inquiryFee", data.getStringExtra("inquiryFee"));
		}
	}

	/**
	 * Holds the activity through a weak reference and routes message codes. Code 1 means a loaded
	 * detail list, 2 search results, 3 a stored common prescription id, and 5 a server error text;
	 * any other code is ignored.
	 */
	static class MyHandler extends Handler {
		WeakReference<PrescribeAdjustZYActivity> mActivity;

		MyHandler(PrescribeAdjustZYActivity activity) {
			mActivity = new WeakReference<PrescribeAdjustZYActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PrescribeAdjustZYActivity activity = mActivity.get();
			switch (msg.what) {
			case 1:
				activity.afterPrescriptionDetailLoaded(msg.obj);
				break;
			case 2:
				activity.afterSearchDrugs(msg.obj);
				break;
			case 3:
				activity.editCommonPrescription(msg.obj);
				break;
			case 5:
				if (msg.obj instanceof String) {
					activity.showErrorMsg((String) msg.obj);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Replaces the contents in place, so the adapter keeps the same list; any drugs added by hand
	 * before the load are dropped.
	 */
	private void afterPrescriptionDetailLoaded(Object obj) {
		if (mPrescribeList == null) {
			mPrescribeList = new ArrayList<Drug>();
		}
		mPrescribeList.clear();
		mPrescribeList.addAll((List<Drug>) obj);
		mPrescribeAdapter.notifyDataSetChanged();
	}

	/**
	 * The object must be a LinkedList, as SearchDrugThread sends; a null object leaves the strip
	 * unchanged.
	 */
	private void afterSearchDrugs(Object obj) {
		if (obj == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<Drug> ds = (LinkedList<Drug>) obj;
		mDrugList.clear();
		mDrugList.addAll(ds);
		mDrugAdapter.notifyDataSetChanged();
	}

	/**
	 * Posts drugType, the query text and the doctor account to the search endpoint. Only a reply
	 * whose errorCode is "ACK" produces message 2; an empty reply, another code or any exception
	 * produces no message.
	 */
	private class SearchDrugThread extends Thread {
		private String searchStr;

		SearchDrugThread(String searchStr) {
			this.searchStr = searchStr;
		}

		@Override
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("drugType", drugType);
				param.put("drugName", searchStr);
				param.put("doctorAccountNo", doctorAccountNo);
				String rr = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
								"https://m.clinic-app.example/gateway/searchDrug.action", param);
				if (rr != null && rr.length() > 0) {
					Log.e("获取药品搜索返回值", rr);
					JSONObject jo = new JSONObject(rr);
					String errorCode = jo.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONArray ja = jo.getJSONArray("drugs");
						List<Drug> ds = new LinkedList<Drug>();
						int count = ja.length();
						if (count > 0) {
							for (int i = 0; i < count; i++) {
								JSONObject o = ja.getJSONObject(i);
								if (o != null) {
									Drug d = new Drug();
									// The opt rule for each result: for "KLJ" with a "spec" field,
									// use spec; otherwise use a non-empty "opt", and fall back to
									// "常规".
									if (drugType.equals("KLJ") && o.has("spec")) {
										d.setOpt(o.getString("spec"));
									} else {
										if (o.has("opt") && !("").equals(o.getString("opt"))) {
											d.setOpt(o.getString("opt"));
										} else {
											d.setOpt("常规");
										}

									}
									// Search results set no qty or itemId, so Drug's own defaults
									// apply until the user adds the drug with an amount.
									d.setDrugId(o.getInt("drugId"));
									d.setDrugName(o.getString("name"));
									d.setUnit(o.getString("unit"));
									ds.add(d);
								}
							}
						}
						// Sent even when the array is empty, which clears the strip.
						Message msg = handler.obtainMessage();
						msg.what = 2;
						msg.obj = ds;
						msg.sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * The history variant reads the items from "patientPrescription"; each item carries itemId and
	 * qty as well as the drug fields.
	 */
	private class GetDoctorPatientPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				param.put("prescriptionId", prescriptionId);
				Log.e("prescriptionId", prescriptionId);
				String rr = WebRequestUtils
						.getInstance(
								PrescribeAdjustZYActivity.this
								.getApplicationContext())
								.synPost(
										"https://m.clinic-app.example/gateway/getDoctorPatientPrescriptionDetail.action",
										param);
				if (rr != null && rr.length() > 0) {
					Log.e("获取处方药品明细返回值", rr);
					JSONObject jo = new JSONObject(rr);
					String errorCode = jo.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONObject prescription = jo
								.getJSONObject("patientPrescription");
						JSONArray ja = prescription.getJSONArray("items");
						List<Drug> ds = new ArrayList<Drug>();
						int count = ja.length();
						if (count > 0) {
							for (int i = 0; i < count; i++) {
								JSONObject o = ja.getJSONObject(i);
								if (o != null) {
									Drug d = new Drug();
									d.setItemId(o.getInt("itemId"));
									d.setDrugId(o.getInt("drugId"));
									d.setDrugName(o.getString("drugName"));
									// Uses the same opt rule as the search results.
									if (drugType.equals("KLJ") && o.has("spec")) {
										d.setOpt(o.getString("spec"));
									} else {
										if (o.has("opt") && !("").equals(o.getString("opt"))) {
											d.setOpt(o.getString("opt"));
										} else {
											d.setOpt("常规");
										}
									}
									d.setUnit(o.getString("unit"));
									d.setQty(o.getInt("qty"));
									ds.add(d);
								}
							}
						}
						// Message 1 replaces the whole prescription list with these items.
						handler.obtainMessage(1, ds).sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Same parsing as the history variant, but it reads "prescription" from the detail endpoint.
	 */
	private class GetPrescriptionDetailThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("doctorAccountNo", doctorAccountNo);
				param.put("prescriptionId", prescriptionId);
				Log.e("prescriptionId", prescriptionId);
				String rr = WebRequestUtils
						.getInstance(
								PrescribeAdjustZYActivity.this
								.getApplicationContext()).synPost(
										"https://m.clinic-app.example/gateway/getPrescriptionDetail.action", param);
				if (rr != null && rr.length() > 0) {
					Log.e("获取处方药品明细返回值", rr);
					JSONObject jo = new JSONObject(rr);
					String errorCode = jo.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONObject prescription = jo.getJSONObject("prescription");
						JSONArray ja = prescription.getJSONArray("items");
						List<Drug> ds = new ArrayList<Drug>();
						if (ja != null) {
							int count = ja.length();
							if (count > 0) {
								for (int i = 0; i < count; i++) {
									JSONObject o = ja.getJSONObject(i);
									if (o != null) {
										Drug d = new Drug();
										d.setItemId(o.getInt("itemId"));
										d.setDrugId(o.getInt("drugId"));
										d.setDrugName(o.getString("drugName"));
										if (drugType.equals("KLJ") && o.has("spec")) {
											d.setOpt(o.getString("spec"));
										} else {
											if (o.has("opt") && !("").equals(o.getString("opt"))) {
												d.setOpt(o.getString("opt"));
											} else {
												d.setOpt("常规");
											}
										}
										d.setUnit(o.getString("unit"));
										d.setQty(o.getInt("qty"));
										ds.add(d);
									}
								}
							}
						}
						if(mPrescribeList == null) {
							mPrescribeList = new ArrayList<Drug>();
						}
						// Message 1 hands the items to afterPrescriptionDetailLoaded on the main
						// thread.
						handler.obtainMessage(1, ds).sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	// 自定义常用处方对话框
	private void showPrescriptionNameInputDialog(String title,String str) {
		dialogInput = new DialogInput(context, title, str, null,
				null,
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.rl_cancel:
					dialogInput.dismiss();
					break;
				case R.id.rl_confirm:
					// 新建/编辑常用处方
					prescriptionName = dialogInput
					.getContent();
					// 判断处方名称是否为空
					if (prescriptionName != null
							&& prescriptionName
							.length() > 0) {
						if (isUpdatePrescribe) {
							new EditPrescriptionThread()
							.start();
						} else {
							new AddPrescriptionThread()
							.start();
						}
					} else {
						Toast.makeText(
								PrescribeAdjustZYActivity.this,
								"处方名称不能为空",
								Toast.LENGTH_SHORT)
								.show();
					}
					dialogInput.dismiss();
					break;
				default:
					break;
				}
			}
		});
		dialogInput.show();
	}

	/**
	 * Sends drugType, the doctor account, the name and the list as JSON. On "ACK" it posts the
	 * "result" id as message 3; otherwise it posts a non-empty "errorMsg" as message 5; failures
	 * only print a stack trace.
	 */
	private class AddPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("drugType", drugType);
				Log.e("drugType", drugType);
				param.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				param.put("prescriptionName", prescriptionName);
				Log.e("prescriptionName", prescriptionName);
				param.put("dataJson",
						JsonUtil.getDrugJson(mPrescribeList));
				Log.e("dataJson",
						JsonUtil.getDrugJson(mPrescribeList));
				String rr = WebRequestUtils
						.getInstance(
								PrescribeAdjustZYActivity.this
								.getApplicationContext())
								.synPost(
										"https://m.clinic-app.example/gateway/addCommonPrescription.action",
										param);
				if (rr != null && rr.length() > 0) {
					Log.e("添加常用处方返回值", rr);
					JSONObject jo = new JSONObject(rr);
					String errorCode = jo.getString("errorCode");
					if (errorCode != null
							&& errorCode.equals("ACK")) {
						String id = jo.getString("result");
						Message msg = handler.obtainMessage();
						msg.what = 3;
						msg.obj = id;
						msg.sendToTarget();
					} else if (jo.has("errorMsg")) {
						String errorMsg = jo.getString("errorMsg");
						if (errorMsg != null && errorMsg.length() > 0) {
							Message msg = handler.obtainMessage();
							msg.what = 5;
							msg.obj = errorMsg;
							msg.sendToTarget();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	/**
	 * Like the add thread, but it sends the current prescriptionId as "doctorPrescriptionId" and
	 * no drugType.
	 */
	private class EditPrescriptionThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> param = new HashMap<String, String>();
				param.put("doctorPrescriptionId", prescriptionId);
				Log.e("doctorPrescriptionId", prescriptionId);
				param.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				param.put("prescriptionName", prescriptionName);
				Log.e("prescriptionName", prescriptionName);
				param.put("dataJson",
						JsonUtil.getDrugJson(mPrescribeList));
				Log.e("dataJson",
						JsonUtil.getDrugJson(mPrescribeList));
				String rr = WebRequestUtils
						.getInstance(
								PrescribeAdjustZYActivity.this
								.getApplicationContext())
								.synPost(
										"https://m.clinic-app.example/gateway/editCommonPrescription.action",
										param);
				if (rr != null && rr.length() > 0) {
					Log.e("编辑常用处方返回值", rr);
					JSONObject jo = new JSONObject(rr);
					String errorCode = jo.getString("errorCode");
					if (errorCode != null
							&& errorCode.equals("ACK")) {
						String id = jo.getString("result");
						Message msg = handler.obtainMessage();
						msg.what = 3;
						msg.obj = id;
						msg.sendToTarget();
					} else if (jo.has("errorMsg")) {
						String errorMsg = jo.getString("errorMsg");
						if (errorMsg != null && errorMsg.length() > 0) {
							Message msg = handler.obtainMessage();
							msg.what = 5;
							msg.obj = errorMsg;
							msg.sendToTarget();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}

	// 新建/编辑处方成功后返回处方ID与名称
	private void editCommonPrescription(Object obj) {
		if (obj == null) {
			return;
		}
		Intent i = new Intent();
		i.putExtra("id", (String) obj);
		i.putExtra("name", prescriptionName);
		setResult(RESULT_OK, i);
		finish();
	}

	/**
	 * Empty or null messages show no toast.
	 */
	private void showErrorMsg(String msg) {
		if (msg != null && msg.length() > 0) {
			Toast.makeText(PrescribeAdjustZYActivity.this, msg,
					Toast.LENGTH_SHORT).show();
		}
	}

}
