/*
 * Shows a read-only preview of the prescription passed in the "prescription" intent extra and
 * submits it to the server on request. onCreate copies the prescription into fields, fills the
 * views, and hides rows that do not apply to the drug type. Those same fields are later read by
 * AddPrescriptionThread, so any change made in onCreate also changes what gets sent. Sending
 * requires a doctor signature: the doctor is read from cached JSON, and if there is no signature
 * the signature screen opens first. The POST runs on a worker thread, and its result returns to
 * the UI thread through MyHandler.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivolia.doctor.adapter.DrugSelectedGridAdapter;
import com.brivolia.model.Doctor;
import com.brivolia.model.Drug;
import com.brivolia.model.Prescription;
import com.brivolia.util.JsonUtil;
import com.brivolia.util.NumberUtils;
import com.brivolia.util.UtilString;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.DialogLoading;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

public class PrescriptionPreviewActivity extends BaseActivity{
	
	private Intent intent;
	List<Drug> drugList = null;
	private Context context;
	private String recordContent;//复诊病历记录
	private String remark;//给采购的备注
	private SharedPreferences sharedata;
	private String zwType;
	private String mobile;//patient的电话
	private Doctor doctor;
	private String doctorAccountNo;//医生账号
	private String doctorAdvice;//医生对患者的嘱托
	private MyHandler handler;
	/**
	 * Sent as the "good" parameter; it is only ever 0 here.
	 */
	private int good=0;
	private String drugType;//西药 中药 科丽健
	private String qty;//剂数
	private String usage;//用法
	private String dosage;//用量
	private String prescriptionName;//该条处方名称
	private String dataJson;//药品列表的JSON
	private String diagnosis;//诊断
	private String patientAccountNo;
	private String fullname;
	private String age;
	private String sex;
	private Boolean notifyByApp;//患者是否通过APP接收通知
	/**
	 * Starts as "0.0", is replaced by the prescription's value and then by the server's reply, and
	 * is reformatted by NumberUtils.numberFormat each time it is shown.
	 */
	private String totalPrice="0.0";//总价
	/**
	 * Filled by calculateSelectedMedicine: the number of distinct drugs for ZY/KLJ, or the summed
	 * quantities for any other type.
	 */
	private int drugQty=0;//药的数量
	private String inquiryFee;//复诊费
	private String unitPrice="0.0";//单价
	private String processingWay;//加工方式
	@ViewInject(id = R.id.gv_drugs)
	private GridView drugsGV;
	@ViewInject(id = R.id.tv_totalPrice)
	private TextView totalPriceTV;//金额合计
	@ViewInject(id = R.id.rl_prescription_send,click="click")
	private RelativeLayout prescriptionSendRL;//发送处方单
	@ViewInject(id = R.id.toback,click="click")
	private ImageView backIV;
	private DialogLoading dialog_load;
	@ViewInject(id = R.id.tv_memo)
	private TextView memoToClinicTV;//给采购的备注
	@ViewInject(id = R.id.tv_doctor_advice)
	private TextView doctorAdviceTV;//医生对患者的嘱托
	@ViewInject(id = R.id.tv_patient_info)
	private TextView patientInfoTV;//患者信息
	private String takeMedicineTime;//取药时间
	@ViewInject(id = R.id.tv_diagnosis)
	private TextView diagnosisTV;//患者诊断
	@ViewInject(id = R.id.tv_qty)
	private TextView qtyTV;//剂/盒数
	@ViewInject(id = R.id.tv_inquiry_fee)
	private TextView inquiryFeeTV;//复诊费
	@ViewInject(id = R.id.tv_take_medicine_time)
	private TextView takeTimeTV;//取药时间
	@ViewInject(id = R.id.tv_prescription_name)
	private TextView prescriptionNameTV;//处方名
	@ViewInject(id = R.id.rl_prescription_name)
	private RelativeLayout prescriptionNameRL;//处方名
	@ViewInject(id = R.id.tv_prescription_sumary)
	private TextView summaryTV;//处方小结
	@ViewInject(id = R.id.tv_usage)
	private TextView usageTV;//用法
	@ViewInject(id = R.id.rl_usage)
	private RelativeLayout usageRL;//用法的 Relativelayout
	@ViewInject(id = R.id.tv_dosage)
	private TextView dosageTV;//用量
	@ViewInject(id = R.id.rl_dosage)
	private RelativeLayout dosageRL;//用量的 Relativelayout
	@ViewInject(id = R.id.tv_processing_way)
	private TextView processingWayTV;//加工方式
	@ViewInject(id = R.id.rl_processing_way)
	private RelativeLayout processiongWayRL;//加工方式 Relativelayout
	@ViewInject(id = R.id.rl_qty)
	private RelativeLayout qtyRL;//剂数 Relativelayout
	private DrugSelectedGridAdapter drugSelectedAdapter;
	private Prescription pp;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		context = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescription_preview);
		handler = new MyHandler(this);
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");//医生账号
		// The cache key is "doctor" plus the login name. If there is no entry, or the JSON does
		// not parse, doctor stays null, and clicking send then goes to the signature screen.
		String doctorJson = sharedata.getString("doctor"+doctorAccountNo, "");//直接从json中获取
		if(!doctorJson.equals(""))
		{
			Gson gson = new Gson();
			try{
				doctor = gson.fromJson(doctorJson, Doctor.class);
			}catch(JsonSyntaxException e){
				e.printStackTrace();
			}
		}
		intent = getIntent();
		// The activity relies on this extra being present; getItems() is iterated directly, so a
		// missing prescription or item list would throw here or in calculateSelectedMedicine.
		pp = (Prescription) intent.getSerializableExtra("prescription");
		drugList = pp.getItems();
		// The drug JSON is built once here, so it reflects the list exactly as it was received.
		dataJson = JsonUtil.getDrugJson(drugList);
		patientAccountNo = pp.getPatientAccountNo();
		fullname = pp.getFullname();
		mobile = pp.getMobile();
		sex = pp.getSex();
		age = pp.getAge();
		usage = pp.getUsage();
		dosage = pp.getDosage();
		diagnosis = pp.getDiagnosis();
		remark = pp.getMemo();
		unitPrice = pp.getUnitPrice();
		totalPrice = pp.getTotalPrice();

		if(UtilString.isEmpty(remark)) {
			// An empty memo is replaced with the text for "none", so staff always receive some
			// value.
			remark="无";//如果医生没有给采购的备注，传递给采购的就写明无备注
		}
		prescriptionName = pp.getPrescriptionName();
		drugType = pp.getDrugType();
		// Appending "" turns the value into text. Only "0" to "3" map to a display name; any other
		// value leaves the processing-way label empty.
		processingWay = pp.getProcessingWay()+"";//加工方式
		takeMedicineTime = pp.getTakeMedicineTime();
		doctorAdvice = pp.getDoctorAdvice();
		String processingWayName = "";
		if(processingWay.equals("0")){
			processingWayName = "汤剂";
		}else if(processingWay.equals("1")){
			processingWayName = "制丸";
		}else if(processingWay.equals("2")){
			processingWayName = "打粉";
		}else if(processingWay.equals("3")){
			processingWayName = "膏方";
		}
		qty = pp.getQty()+"";
		inquiryFee = pp.getInquiryFee()+"";
		// Must run after drugType is set, since the count depends on it. It must also run before
		// initSummary, which prints the count.
		drugQty = calculateSelectedMedicine(pp.getItems());
		initSummary();
		initGridView();
		// Builds a comma-separated line and skips blank parts, e.g. name "A", sex "M", age "40",
		// no mobile gives "A,M,40岁".
		String patientInfo = fullname;
		if(!TextUtils.isEmpty(sex)){
			patientInfo+=","+sex;
		}
		if(!TextUtils.isEmpty(age)){
			patientInfo+=","+age+"岁";
		}
		if(!TextUtils.isEmpty(mobile)){
			patientInfo+=","+mobile;
		}
		patientInfoTV.setText(patientInfo);
		diagnosisTV.setText(diagnosis);
		qtyTV.setText(qty+"剂");//剂数的单位都是剂，不管是西药还是中药，还是科丽健
		inquiryFeeTV.setText(inquiryFee+"元");
		takeTimeTV.setText(takeMedicineTime!=null?takeMedicineTime:"");//取药时间
		doctorAdviceTV.setText(doctorAdvice!=null?doctorAdvice:"");//医生对患者的嘱托
		memoToClinicTV.setText(remark);//采购要注意的事项
		processingWayTV.setText(processingWayName);//加工方式
		dosageTV.setText(dosage);
		usageTV.setText(usage);
		// A blank name shows the "don't save" label instead of an empty field.
		if(UtilString.isEmpty(prescriptionName)) {
			prescriptionNameTV.setText("不保存");
		}else {
			prescriptionNameTV.setText(prescriptionName);
		}
		//西药时隐藏掉huge part
		if(!drugType.equals("ZY")){
			if(drugType.equals("KLJ")){//科丽健不显示加工方式
				processiongWayRL.setVisibility(View.GONE);
				
			}else{
				usage = "";
				dosage = "";
				prescriptionName = "";
				qty = "1";
				processiongWayRL.setVisibility(View.GONE);
				usageRL.setVisibility(View.GONE);
				dosageRL.setVisibility(View.GONE);
				prescriptionNameRL.setVisibility(View.GONE);
				qtyRL.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Sizes the grid to its full content height so that every drug is visible at once. It measures
	 * one item per row and adds the heights; e.g. 5 drugs in 2 columns measures items 0, 2 and 4,
	 * giving three rows.
	 */
	private void initGridView(){
		drugSelectedAdapter = new DrugSelectedGridAdapter(this, drugList, drugType, true);
		drugsGV.setAdapter(drugSelectedAdapter);
		int columns = 1;
		if(drugType.equals("ZY") || drugType.equals("KLJ")){
			columns = 2;
		}
		drugsGV.setNumColumns(columns);
		int totalHeight = 0;
		for (int i = 0; i < drugSelectedAdapter.getCount(); i+=columns) { //每行取一个子项计算高度
			View listItem = drugSelectedAdapter.getView(i, null, drugsGV);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = drugsGV.getLayoutParams();
		params.height = totalHeight;
		((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
		drugsGV.setLayoutParams(params);
	}
	/**
	 * 提交处方单要做的事
	 */
	private void afterSubmitPrescription(String resultJsonStr) {
		// Hidden first, so the dialog closes even when the reply is empty or fails to parse.
		hideLoadingDialog();
		if(TextUtils.isEmpty(resultJsonStr))return;
		try {
			JSONObject jsonObject = new JSONObject(resultJsonStr);
			String errorCode = jsonObject.getString("errorCode");
			// On "ACK", the reply must contain notifyByApp, totalPrice and createdOn. If any one
			// is missing, a JSONException is caught and printed, and the activity stays on this
			// screen. createdOn is stored on pp before pp is passed to the finished screen.
			if("ACK".equals(errorCode)){//成功
				notifyByApp = jsonObject.getBoolean("notifyByApp");
				totalPrice = jsonObject.getString("totalPrice");
				String createdOn = jsonObject.getString("createdOn");
				pp.setCreatedOn(createdOn);
				if(notifyByApp!=null&&notifyByApp){
				}
				Intent intent = new Intent(PrescriptionPreviewActivity.this, PrescriptionFinishedActivity.class);
				intent.putExtra("latestPrescription",pp);
				startActivity(intent);
				finish();
			}else{
				// Any other code shows the server's message and stays on the preview, so the
				// doctor can try again.
				String message = jsonObject.getString("message");
				Toast.makeText(PrescriptionPreviewActivity.this, message, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 价格加载完成后更新合计
	 */
	private void afterPriceLoaded() {
		// A null total becomes "", which fails to parse and is left as it is. initSummary then
		// writes to the same total view again, so its text is what finally shows.
		if(totalPrice==null)totalPrice="";
		try{
			totalPrice = NumberUtils.numberFormat(Double.parseDouble(totalPrice), 2);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		String sumup = "合计："+ totalPrice + "元";
		totalPriceTV.setText(sumup);
		initSummary();
	}
	
	private void initSummary(){
		// A null unit price falls back to "0.0". A value that does not parse is kept unformatted,
		// and the exception is only printed.
		if(unitPrice==null)unitPrice="0.0";
		try{
			unitPrice = NumberUtils.numberFormat(Double.parseDouble(unitPrice), 2);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		String summary = "";
		// For ZY/KLJ with 8 herbs and a unit price of 12.5, the text reads "（共计8味药，每剂" + the
		// formatted 12.5 + "元）". Other types show only the item count.
		if(drugType.equals("ZY")|| drugType.equals("KLJ")){//中药或者科丽健，显示的是XX味药，XX一剂
			summary = "（共计"+drugQty+"味药，每剂"+unitPrice+"元）";
		}else{
			summary = "（共计"+drugQty+"件药）";
		}
		summaryTV.setText(summary);
		if(totalPrice==null)totalPrice="0.0";
		try{
			totalPrice = NumberUtils.numberFormat(Double.parseDouble(totalPrice), 2);
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
		totalPriceTV.setText(totalPrice+"元");
	}

	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback://返回上一页
			finish();
			break;
		case R.id.rl_prescription_send: //发送处方单
			// Request code 5 must match the check in onActivityResult. Without a stored signature
			// picture, the submit waits for the signature screen.
			if(doctor==null || TextUtils.isEmpty(doctor.getDoctorSignPic())){//没有签名时先去签名
				Intent intent = new Intent();
				intent.setClass(context, SignatureActivity.class);
				intent.putExtra("fromActivity", "prescription");
				startActivityForResult(intent, 5);
			}else{
				submitPrescription();
			}
			break;
		
		default:
			break;
		}

	}
	/**
	 * 签名页返回的回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {// 返回成功
			if (requestCode == 5){// 签名
				// Submission goes ahead only when the signature screen returns a non-empty
				// picture. The cached doctor is not updated here, so a later click may open the
				// signature screen again.
				String doctorSignPic = data.getStringExtra("doctorSignPic");
				if(!TextUtils.isEmpty(doctorSignPic)){
					submitPrescription();
				}else{
					Toast.makeText(this, "签名失败，处方不能提交", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	private void submitPrescription(){
		// The dialog is closed either in afterSubmitPrescription or in the handler's ERROR branch.
		showLoadingDialog("提交中");
		new AddPrescriptionThread().start();
	}
	private class AddPrescriptionThread extends Thread{
		@Override
		public void run(){
			// Patient fields that are null are sent as ""; usage, dosage, diagnosis, memo and
			// similar fields are sent as they are.
			Map<String, String> params = new HashMap<String, String>();
			params.put("doctorAccountNo", doctorAccountNo);
			params.put("patientAccountNo", patientAccountNo!=null?patientAccountNo:"");
			params.put("mobile", mobile!=null?mobile:"");//患者手机号
			params.put("fullName", fullname!=null?fullname:"");//患者姓名
			params.put("sex", sex!=null?sex:"");//患者性别
			params.put("age", age!=null?age:"");//患者年龄
			params.put("doctorPrescriptionId", "");
			params.put("hospitalId", "");
			params.put("qty", ""+qty);//剂数
			params.put("usage", usage);//用法
			params.put("dosage", dosage);//用量
			params.put("diagnosis", diagnosis);//诊断
			params.put("recordContent", recordContent);
			params.put("memo", remark);//医生给客服的备注（采购要注意的事）
			params.put("drugType", drugType);//药品类型
			params.put("inquiryFee", inquiryFee+"");//复诊费
			// The processing way is sent only for ZY; KLJ and western prescriptions leave it out.
			if(drugType!= null && drugType.equals("ZY")){
				params.put("processingWay", processingWay+"");//加工方式
			}
			params.put("good", good+"");
			params.put("zwType",zwType);
			params.put("prescriptionName",prescriptionName!=null?prescriptionName:"");
			params.put("dataJson", dataJson);
			params.put("takeMedicineTime", takeMedicineTime);
			params.put("doctorAdvice", doctorAdvice);
			WebRequestUtils wr = WebRequestUtils.getInstance(getApplicationContext());
			// This call blocks until the server replies, which is why it runs off the UI thread. A
			// null or empty reply is ignored in afterSubmitPrescription.
			String resultJsonStr =wr.synPost("https://m.clinic-app.example/gateway/addPrescriptionV2.action", params);
			// obtainMessage binds the message to this handler, and the bundle from getData belongs
			// to the message, so the string put in it reaches handleMessage.
			Message msg = handler.obtainMessage(MyHandler.SUBMIT_PRESCRIPTION_COMPLETE);
			Bundle bundle = msg.getData();
			bundle.putString("resultJsonStr", resultJsonStr);
			handler.sendMessage(msg);
		}
	}
	
	
    static class MyHandler extends Handler {
    	/**
    	 * Holds the activity weakly, so that a queued message does not keep a finished activity in
    	 * memory.
    	 */
    	WeakReference<PrescriptionPreviewActivity> mActivity;
    	private static final int PRICE_LOAD_COMPLETE = 1;
    	private static final int SUBMIT_PRESCRIPTION_COMPLETE = 2;
    	/**
    	 * Senders of ERROR must put the text under "errorMsg" in the message data.
    	 */
    	private static final int ERROR = 3;
    	
    	MyHandler(PrescriptionPreviewActivity activity) {
    		mActivity = new WeakReference<PrescriptionPreviewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
        	PrescriptionPreviewActivity theActivity = mActivity.get();
        	switch(msg.what) {
        		case PRICE_LOAD_COMPLETE:
        			theActivity.afterPriceLoaded();break;
        		case SUBMIT_PRESCRIPTION_COMPLETE:
        			String resultJsonStr = msg.getData().getString("resultJsonStr");
        			theActivity.afterSubmitPrescription(resultJsonStr);break;
        		case ERROR:
        			theActivity.hideLoadingDialog();
        			String error = msg.getData().getString("errorMsg");
        			Toast.makeText(theActivity,error, Toast.LENGTH_SHORT).show();
        			break;
        	default:
        		break;
        	}
            
        }
    }
	/**
	 * 取消加载进度条
	 * 
	 */
    @Override
	protected void onDestroy() {
		try{
			// Any exception from the dismiss call, including a null dialog, is caught so that
			// super.onDestroy still runs.
			dialog_load.dismiss();
		}catch(Exception e){
			System.out.println("myDialog取消，失败！");
		}
		super.onDestroy();
	}
    private int calculateSelectedMedicine(List<Drug> list){
		int count = 0;
		for(Drug d : list){
			// For ZY or KLJ, each drug counts as 1, e.g. 3 herbs gives 3; for other types the
			// quantities are added, e.g. quantities 2 and 3 give 5. An empty list gives 0.
			if(drugType.equals("ZY") || drugType.equals("KLJ")){//中药的话，每味药就记一个，中药和科丽健都算中药
				count++;
			}else{
				count+=d.getQty();
			}
		}
		return count;
	}
}
