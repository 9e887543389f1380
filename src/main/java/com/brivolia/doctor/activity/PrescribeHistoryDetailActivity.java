/*
 * Shows one past prescription read-only and lets the doctor reuse it to start a new one. onCreate
 * fills the screen at once when a Prescription is passed in the intent; otherwise it keeps only
 * the prescriptionId. In both cases it posts doctorAccountNo and prescriptionId to the detail
 * gateway on LoadDetailThread. The thread writes the reply into the activity's shared fields
 * (drugList and drugQty, and, when nothing was passed, every display field and a rebuilt pp), then
 * signals MyHandler, which redraws the views and the drug grid on the UI thread. The send button
 * hands pp to PrescriptionAddActivity.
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
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.doctor.R;
import com.brivolia.doctor.adapter.DrugSelectedGridAdapter;
import com.brivolia.model.Drug;
import com.brivolia.model.PrescribeDetail;
import com.brivolia.model.PrescribeDetailEntity;
import com.brivolia.model.Prescription;
import com.brivolia.util.UtilString;
import com.brivolia.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 处方记录详情
 */
public class PrescribeHistoryDetailActivity extends BaseActivity {
	private Context context;
	@ViewInject(id = R.id.gv_drugs)// 选择已选中的药品GRIDVIEW
	private GridView drugsGV;
	// 处方类型
	private String drugType;
	// 处方明细列表
	private List<Drug> drugList = null;
	/**
	 * Created in onCreate on the UI thread, so the messages LoadDetailThread sends are handled on
	 * the UI thread; it must exist before loadPrescriptionDetails starts the thread.
	 */
	private MyHandler handler;
	// 用于显示已选中药品
	private DrugSelectedGridAdapter drugSelectedAdapter;
	/**
	 * Count shown in the summary: the number of items for ZY and KLJ, and the sum of item
	 * quantities for other types.
	 */
	private int drugQty = 0;// 选中的药物
	@ViewInject(id = R.id.tv_patient_info)
	// 顾客基本信息
	private TextView patientInfoTV;
	private String age, sex;// 性别，年龄
	// 总价格
	@ViewInject(id = R.id.tv_totalprice)
	private TextView totalpriceTV;
	@ViewInject(id = R.id.tv_prescription_name)// 模板名称
	private TextView prescriptionNameTV;
	@ViewInject(click = "click", id = R.id.rl_prescription_send)
	// 门诊处方开处方按钮
	private RelativeLayout prescriptionSendRL;
	@ViewInject(click = "click", id = R.id.toback)
	// 顶部返回按钮
	private ImageView backIV;
	private SharedPreferences sharedata;
	// 上级页面传递过来的变量
	private Intent intent;
	private String usage, qty, doctorAccountNo, doctorAdvice, fullname,
			totalPrice/* 处方总金额 */, unitPrice;
	/**
	 * Prescription being shown, either passed in through the intent or built by LoadDetailThread
	 * from the reply; it is the object handed on when the send button is pressed.
	 */
	private Prescription pp;
	@ViewInject(id = R.id.tv_totalprice)
	private TextView totalPriceTV;// 总金额
	@ViewInject(id = R.id.tv_createdon)
	private TextView createdonTV;// 创建时间
	private String createdOn, inquiryFee, mobile, prescriptionId, processingWay,
			dosage, diagnosis, memo, takeMedicineTime;
	@ViewInject(id = R.id.tv_diagnosis)
	private TextView diagnosisTV;// 诊断
	@ViewInject(id = R.id.tv_dosage)
	private TextView dosageTV;// 用量
	@ViewInject(id = R.id.tv_memo)
	private TextView memoTV;// 处方备注
	@ViewInject(id = R.id.tv_take_medicine_time)
	private TextView takeMedicineTimeTV;// 取药时间
	@ViewInject(id = R.id.tv_doctor_advice)
	private TextView doctorAdviceTV;// 医嘱
	@ViewInject(id = R.id.tv_prescription_sumary)
	private TextView summaryTV;// 处方总摘要
	@ViewInject(id = R.id.tv_processing_way)
	private TextView processingWayTV;// 制作方式
	@ViewInject(id = R.id.tv_inquiry_fee)
	private TextView inquiryFeeTV;// 问诊费
	@ViewInject(id = R.id.tv_usage)
	private TextView usageTV;// 用法
	@ViewInject(id = R.id.tv_qty)
	private TextView qtyTV; // 剂数
	@ViewInject(id = R.id.rl_usage)
	private RelativeLayout usageRL;// 用法区域
	@ViewInject(id = R.id.rl_dosage)
	private RelativeLayout dosageRL;// 用量区域
	@ViewInject(id = R.id.rl_qty)
	private RelativeLayout qtyRL;// 取药区域
	@ViewInject(id = R.id.rl_processing_way)
	private RelativeLayout processiongWayRL;// 制作方式区域

	/**
	 * The immediate fill runs only when a prescription was passed, but the network load runs
	 * either way, so a passed-in prescription still gets its items and drug count refreshed from
	 * the server.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribe_history_detail);

		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		// Empty string when no login name has been stored; it is sent as is in the detail request.
		doctorAccountNo = sharedata.getString("loginname", "");
		// 获得上级页面传递过来的变量
		intent = this.getIntent();
		// 已经存在的处方
		pp = (Prescription) intent.getSerializableExtra("prescription");
		unitPrice = intent.getStringExtra("unitPrice");
		totalPrice = intent.getStringExtra("totalPrice");
		// 处方类型
		if (drugType == null) {
			// Default until a prescription or the reply supplies the real type;
			// calculateSelectedMedicine, initSummary and initGridView all read it.
			drugType = "ZY";
		}
		if (drugList == null) {
			drugList = new ArrayList<Drug>();
		}
		// 显示已选中药品的列表数据
		drugSelectedAdapter = new DrugSelectedGridAdapter(
				PrescribeHistoryDetailActivity.this, drugList, drugType, true);
		// The grid gets an adapter over an empty list before any data arrives; refreshGridView
		// later replaces this adapter.
		drugsGV.setAdapter(drugSelectedAdapter);

		if (pp != null) {
			initDataByPrescription();
			initView();
			initGridView();
		} else {
			// Without a passed prescription only the id is known, and the views stay unfilled
			// until the load succeeds.
			prescriptionId = intent.getStringExtra("prescriptionId");
		}
		loadPrescriptionDetails();
	}

	/**
	 * 通过处方初始化视图控件变量
	 */
	private void initDataByPrescription() {
		drugList = pp.getItems();
		prescriptionId = pp.getPrescriptionId();
		fullname = pp.getFullname();
		mobile = pp.getMobile();
		sex = pp.getSex();
		age = pp.getAge();
		usage = pp.getUsage();
		dosage = pp.getDosage();
		diagnosis = pp.getDiagnosis();
		memo = pp.getMemo();
		doctorAdvice = pp.getDoctorAdvice();
		takeMedicineTime = pp.getTakeMedicineTime();
		// drugType is set before drugQty is computed just below, because calculateSelectedMedicine
		// counts differently by type.
		drugType = pp.getDrugType();
		// Appending an empty string turns the numeric processing way into text such as "2", which
		// initView then matches against "0" to "3".
		processingWay = pp.getProcessingWay() + "";
		qty = String.valueOf(pp.getQty());
		inquiryFee = String.valueOf(pp.getInquiryFee());
		// 计算选中的药物剂数
		drugQty = this.calculateSelectedMedicine(pp.getItems());
		createdOn = pp.getCreatedOn();
		totalPrice = pp.getTotalPrice();
	}

	/**
	 * 初始化视图控件
	 */
	private void initView() {
		// An empty memo, doctor's advice or pick-up time is shown as 无 instead of a blank row.
		if (UtilString.isEmpty(memo)) {
			memo = "无";
		}
		if (UtilString.isEmpty(doctorAdvice)) {
			doctorAdvice = "无";
		}
		if (UtilString.isEmpty(takeMedicineTime)) {
			takeMedicineTime = "无";
		}
		// 处理制作方式
		String processingWayStr = "";
		// Any code outside 0 to 3 leaves the processing way text empty.
		if (processingWay.equals("0")) {
			processingWayStr = "汤剂";
		} else if (processingWay.equals("1")) {
			processingWayStr = "制丸";
		} else if (processingWay.equals("2")) {
			processingWayStr = "打粉";
		} else if (processingWay.equals("3")) {
			processingWayStr = "膏方";
		}
		// Runs after drugType and drugQty are settled, since the summary text depends on both.
		initSummary();
		// Builds the patient line by appending only the non-empty parts; fullname A, sex 男, age 30
		// and no mobile give A,男,30岁.
		String str = fullname;
		if (!TextUtils.isEmpty(sex)) {
			str = str + "," + sex;
		}
		if (!TextUtils.isEmpty(age)) {
			str = str + "," + age + "岁";
		}
		if (!TextUtils.isEmpty(mobile)) {
			str = str + "," + mobile;
		}
		patientInfoTV.setText(str);
		diagnosisTV.setText(diagnosis);
		qtyTV.setText(qty + "剂");
		inquiryFeeTV.setText(inquiryFee + "元");
		memoTV.setText(memo);
		takeMedicineTimeTV.setText(takeMedicineTime);
		doctorAdviceTV.setText(doctorAdvice);
		processingWayTV.setText(processingWayStr);
		dosageTV.setText(dosage);// 设置用量
		usageTV.setText(usage);// 设置用法
		createdonTV.setText(createdOn);
		totalPriceTV.setText(totalPrice + "元");
		// ZY keeps every row visible, KLJ hides only the processing way row, and any other type
		// hides the processing way, usage, dosage and quantity rows.
		if (drugType.equals("ZY")) {

		} else {
			if (drugType.equals("KLJ")) {
				// 颗粒剂
				processiongWayRL.setVisibility(View.GONE);
			} else {
				// 非中药与颗粒剂
				usage = "";// 用法
				dosage = "";// 用量
				qty = "1";// 取药剂数
				processiongWayRL.setVisibility(View.GONE);// 制作方式区域
				usageRL.setVisibility(View.GONE);// 用法区域
				dosageRL.setVisibility(View.GONE);// 用量区域
				qtyRL.setVisibility(View.GONE);// 取药区域
			}
		}
	}

	/**
	 * 初始化已选中药品
	 */
	private void initGridView() {
		// Two columns for ZY and KLJ, one for every other type.
		int numColumns = 1;
		if (drugType.equals("ZY") || drugType.equals("KLJ")) {
			// 选中的为中药或者颗粒剂
			numColumns = 2;
		} else {
			// 选中的为非中药或者颗粒剂
			numColumns = 1;
		}

		drugsGV.setNumColumns(numColumns);
		// The grid's height is set by hand, so the loop sums one measured item per row. Stepping i
		// by numColumns visits the first item of each row, so 5 items in 2 columns measure items
		// 0, 2 and 4, which makes three rows.
		int totalHeight = 0;
		for (int i = 0; i < drugSelectedAdapter.getCount(); i = i + numColumns) {
			View listItem = drugSelectedAdapter.getView(i, null, drugsGV);
			// Zero specs are MeasureSpec.UNSPECIFIED, so each item reports its natural height.
			listItem.measure(0, 0); // 计算子项View 的宽高
			int childHeight = listItem.getMeasuredHeight();
			totalHeight = totalHeight + childHeight;
		}
		ViewGroup.LayoutParams params = drugsGV.getLayoutParams();
		params.height = totalHeight;
		((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10); // 设置margin
		drugsGV.setLayoutParams(params);
	}

	/**
	 * 执行异步刷新视图
	 */
	private void refreshGridView() {
		// Called only from MyHandler after a successful load, so the dialog opened by
		// loadPrescriptionDetails closes here. A new adapter is built because drugList and
		// drugType now hold the loaded values.
		hideLoadingDialog();
		// 需要刷新已选中的药品列表
		// 显示已选中药品的列表数据
		drugSelectedAdapter = new DrugSelectedGridAdapter(
				PrescribeHistoryDetailActivity.this, drugList, drugType, true);
		drugsGV.setAdapter(drugSelectedAdapter);
		initGridView();// 初始化已选中药品
	}

	/**
	 * 初始化基本信息
	 */
	private void initSummary() {
		// Uses 味 for the ZY and KLJ item counts and 件 for ZCY and XY quantity sums, for example
		// (共计3味药) or (共计7件药).
		String str = "（共计" + drugQty + "味药）";
		if (drugType.equals("ZCY") || drugType.equals("XY")) {
			str = "（共计" + drugQty + "件药）";
		}
		summaryTV.setText(str);
	}

	/**
	 * 单击事件
	 */
	public void click(View v) {
		// Handles both views bound with click = "click" in the field annotations.
		switch (v.getId()) {
		case R.id.toback:
			PrescribeHistoryDetailActivity.this.finish();
			break;
		case R.id.rl_prescription_send:// 开方
			Intent intent = new Intent();
			intent.setClass(PrescribeHistoryDetailActivity.this,
					PrescriptionAddActivity.class);
			// Relies on pp being set, either passed in or rebuilt after loading; pressing before
			// the load ends with nothing passed does nothing.
			if (pp == null)
				break;
			intent.putExtra("callPrescription", pp);// 调用的处方
			intent.putExtra("patientAccountNo", pp.getPatientAccountNo());// 患者账号
			intent.putExtra("entryClass", "PrescribeHistoryDetailActivity");// 发处方时返回界面
			startActivity(intent);
			// This screen closes once the new one starts, so going back from there does not return
			// here.
			PrescribeHistoryDetailActivity.this.finish();
			break;
		}
	}

	/**
	 * 通过处方记录的哦Id加载处方明细列表
	 */
	private void loadPrescriptionDetails() {
		// The dialog is closed by refreshGridView on success or by message 3 on any failure.
		showLoadingDialog();
		LoadDetailThread thread = new LoadDetailThread();
		thread.start();
	}

	/**
	 * 加载处方明细列表线程
	 * 
	 */
	private class LoadDetailThread extends Thread {
		/**
		 * Runs the request off the UI thread and reaches the views only through handler messages 2
		 * and 3.
		 */
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("prescriptionId", prescriptionId);
				String result = WebRequestUtils.getInstance(
						getApplicationContext())
						.synPost(
								"https://m.clinic.example/gateway/getDoctorPatientPrescriptionDetail.action",
								params);
				// A null result, a reply that is not ACK with no error message, or any exception
				// is shown as "网络异常" through message 3, which also hides the loading dialog.
				if (result != null) {
					// Only the length of the reply is logged.
					Log.e("收到明细列表", result.length() + "");
					Gson gson = new Gson();
					PrescribeDetailEntity entity = gson.fromJson(result,
							PrescribeDetailEntity.class);
					// ACK in errorCode marks success; anything else falls to the error branches
					// below.
					if (entity != null && entity.getErrorCode() != null
							&& entity.getErrorCode().equals("ACK")) {
						PrescribeDetail patientPrescription = entity
								.getPatientPrescription();
						if (patientPrescription != null) {
							// Items are replaced from the reply even when a prescription was
							// passed in.
							drugList = patientPrescription.getItems();
							// 计算选中的药物剂数
							drugQty = calculateSelectedMedicine(drugList);
							// Only when nothing was passed in are the display fields and pp
							// rebuilt from the reply; a passed-in prescription keeps its own
							// fields. drugQty above was counted with the drugType in effect before
							// the reply, either the ZY default or the passed type.
							if (pp == null) {
								pp = new Prescription();
								prescriptionId = patientPrescription
										.getPrescriptionId() + "";
								fullname = patientPrescription.getPatientName();
								mobile = patientPrescription.getMobile();
								sex = patientPrescription.getSex();
								age = patientPrescription.getAge();
								usage = patientPrescription.getUsage();
								dosage = patientPrescription.getDosage();
								diagnosis = patientPrescription.getDiagnosis();
								memo = patientPrescription.getMemo();
								doctorAdvice = patientPrescription
										.getDoctorAdvice();
								takeMedicineTime = patientPrescription
										.getTakeMedicineTime();
								// drugType changes here, which is why drugQty is counted again a
								// few lines below.
								drugType = patientPrescription.getDrugType();
								processingWay = patientPrescription
										.getProcessingWay() + "";
								qty = String
										.valueOf(patientPrescription.getQty());
								inquiryFee = String.valueOf(patientPrescription
										.getInquiryFee());
								// 计算选中的药物剂数
								drugQty = calculateSelectedMedicine(patientPrescription
										.getItems());
								totalPrice = patientPrescription.getTotalPrice();
								createdOn = patientPrescription.getCreatedOn();

								pp.setPrescriptionId(prescriptionId);
								pp.setPatientAccountNo(patientPrescription
										.getPatientAccountNo());
								pp.setFullname(fullname);
								pp.setMobile(mobile);
								pp.setSex(sex);
								pp.setAge(age);
								pp.setUsage(usage);
								pp.setDosage(dosage);
								pp.setDiagnosis(diagnosis);
								pp.setMemo(memo);
								pp.setDoctorAdvice(doctorAdvice);
								pp.setTakeMedicineTime(takeMedicineTime);
								pp.setDrugType(drugType);
								// Text fields are turned back into numbers for pp. A value that
								// does not parse throws NumberFormatException, which is printed
								// and leaves that field of the new Prescription unset.
								try {
									pp.setProcessingWay(Integer
											.valueOf(processingWay));
								} catch (Exception e) {
									e.printStackTrace();
								}
								try {
									pp.setQty(Integer.valueOf(qty));
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								try {
									pp.setInquiryFee(Double.valueOf(inquiryFee));
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
							// Attaches the loaded items to pp in both branches, so the send button
							// passes the current list.
							pp.setItems(drugList);
							// Message 2 makes MyHandler call initView and then refreshGridView on
							// the UI thread.
							handler.sendEmptyMessage(2);
						} else {
							handler.obtainMessage(3, "网络异常").sendToTarget();
						}
					} else if (entity != null && entity.getErrorMsg() != null
							&& entity.getErrorMsg().length() > 0) {
						// The server's own error text is shown when the reply is not ACK but
						// carries a message.
						Message msg = handler.obtainMessage(3);
						msg.obj = entity.getErrorMsg();
						msg.sendToTarget();
					} else {
						handler.obtainMessage(3, "网络异常").sendToTarget();
					}
				} else {
					handler.obtainMessage(3, "网络异常").sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				handler.obtainMessage(3, "网络异常").sendToTarget();
			}
			super.run();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Holds the activity weakly so that queued messages do not keep a closed activity in memory.
	 * Message 2 redraws after a successful load; message 3 hides the dialog and shows the text in
	 * msg.obj as a toast.
	 */
	static class MyHandler extends Handler {
		WeakReference<PrescribeHistoryDetailActivity> mActivity;

		MyHandler(PrescribeHistoryDetailActivity activity) {
			mActivity = new WeakReference<PrescribeHistoryDetailActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PrescribeHistoryDetailActivity activity = mActivity.get();
			switch (msg.what) {
			case 2:
				// initView runs first so that the summary and rows match the new drugType before
				// the grid is rebuilt for it.
				activity.initView();
				// 需要刷新已选中的药品列表
				activity.refreshGridView();
				break;
			case 3:
				// 错误信息提示
				activity.hideLoadingDialog();
				Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	}

	/**
	 * 计算选中药物剂数
	 */
	private int calculateSelectedMedicine(List<Drug> selectedList) {
		// Reads the drugType field, so callers must set the type first; an empty list gives 0.
		// Items with quantities 2, 1 and 4 give 3 under ZY or KLJ and 7 under any other type.
		int qty = 0;
		Drug drug = null;
		for (int i = 0; i < selectedList.size(); i++) {
			drug = selectedList.get(i);
			if (drugType.equals("ZY") || drugType.equals("KLJ")) {
				// 中药与颗粒剂按味数计
				qty = qty + 1;
			} else {
				qty = qty + drug.getQty();
			}
		}
		return qty;
	}
}
