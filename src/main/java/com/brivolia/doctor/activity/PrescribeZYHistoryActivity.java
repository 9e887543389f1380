/*
 * Shows a patient's past prescription records for one drug type and lets the doctor open one for
 * adjustment. onCreate reads the doctor, patient, drug type and processing way from the launching
 * intent, starts GetHistoryPrescriptionThread and shows the loading overlay. The thread posts its
 * result to handler, which hides the overlay and, on success, appends the parsed records to
 * mRecordList and binds a new ClinicRecordAdapter. Tapping a row reuses the launching intent to
 * start PrescribeAdjustZYActivity, and an OK result from that screen closes this one as well.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brivolia.doctor.adapter.ClinicRecordAdapter;
import com.brivolia.model.MedicalRecord;
import com.brivolia.util.WebRequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

//处方中药历史界面
public class PrescribeZYHistoryActivity extends BaseActivity {
	private Context context;

	@ViewInject(id = R.id.lv_prescribe_history)
	private ListView lvHistory;
	
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView toBack;
	
	@ViewInject(id = R.id.rl_loading)
	private RelativeLayout rlLoading;
	
	private ClinicRecordAdapter mRecordAdapter;
	/**
	 * The launching intent, kept so a row tap can forward its original extras to the adjust screen
	 * along with the chosen prescription.
	 */
	private Intent intent;
	
	private String doctorAccountNo;
	private String patientAccountNo;
	private String drugType;
	/**
	 * Read from the "processWay" extra. It is sent as the "processingWay" request parameter only
	 * for drug type "ZY", and it is forwarded again when a row is opened.
	 */
	private String processingWay;
	
	/**
	 * Backs the list view, and row positions index straight into it, so it must hold exactly the
	 * adapter's data in the same order.
	 */
	private List<MedicalRecord> mRecordList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//不显示系统的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescribezy_history);
		
		//初始化
		context = this;
		intent = getIntent();
		
		//获取参数
		doctorAccountNo = intent.getStringExtra("doctorAccountNo");
		patientAccountNo = intent.getStringExtra("patientAccountNo");
		drugType = intent.getStringExtra("drugType");
        processingWay = intent.getStringExtra("processWay");
		//初始化列表控件
		mRecordList = new ArrayList<MedicalRecord>();
		
		//开启获取线程
		new GetHistoryPrescriptionThread().start();
		// Setting this after start() still works, because the handler that hides it runs on the
		// main thread only after onCreate returns.
		rlLoading.setVisibility(View.VISIBLE);
		//列表项点击监听
		lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				MedicalRecord record = mRecordList.get(position);
				//如果是组则不做任何操作
				if(record.isGroup())
					return;
				if(record!=null){
					//判断处方ID是否为空
					if(record.getPrescriptionId() == null || record.getPrescriptionId().length() <= 0)
						return;
					
					// Reusing the launching intent carries the doctor, patient and drug type
					// extras on to PrescribeAdjustZYActivity together with these.
					intent.putExtra("prescriptionId", record.getPrescriptionId());
					intent.putExtra("isNew", false);
					intent.putExtra("isHistory", true);
                    intent.putExtra("processWay",processingWay);
					intent.setClass(context, PrescribeAdjustZYActivity.class);
					// Request code 27; any RESULT_OK coming back closes this screen too, see
					// onActivityResult.
					startActivityForResult(intent, 27);
				}
			}
		});
	}
	
	public void click(View v){
		if(v.getId()  == R.id.toback)
			finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code that returns RESULT_OK finishes this activity.
		if(resultCode == RESULT_OK){
			Log.e("PrescribeZYHistoryActivity","out");
			finish();
		}
	}
	
	/**
	 * Runs the request off the UI thread and reports back only through handler: what 1 carries the
	 * parsed list, what 2 means failure (also sent for an empty response or a non-ACK errorCode).
	 */
	private class GetHistoryPrescriptionThread extends Thread{
		@Override
		public void run() {
			try{
				//请求网络获取历史记录
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				Log.e("doctorAccountNo", doctorAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				Log.e("patientAccountNo", patientAccountNo);
				params.put("drugType", drugType);
				Log.e("drugType", drugType);
                // Only drug type "ZY" sends processingWay; for every other type the key is left
                // out of the request.
                if (drugType != null && drugType.equals("ZY")) {
                    params.put("processingWay", processingWay);
                    Log.e("processingWay", processingWay);
                }
				// synPost returns the response body directly, so it blocks; that is why the
				// request runs in this worker thread.
				String recordString = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getPatientMedicalRecordsByDrugType.action", params);
				//如果相应字符串不为空，则进行解析处理
				if(recordString != null && recordString.length() > 0){
					Log.e("获取处方记录返回值",recordString.length() + "");
					JSONObject recordObject = new JSONObject(recordString);
					// getString throws when errorCode is absent, which lands in the catch block
					// and sends message 2.
					String errorCode = recordObject.getString("errorCode");
					//先判断错误码
					if(errorCode != null && errorCode.equals("ACK") && recordObject.has("medicalRecords")){
						//创建返回值列表
						List<MedicalRecord> rList = new ArrayList<MedicalRecord>();
						//获取处方记录列表
						JSONArray recordArray = recordObject.getJSONArray("medicalRecords");
						// An empty array still sends message 1 with an empty list, so the overlay
						// hides and an empty adapter is bound.
						if(recordArray.length() > 0){
							//循环构建列表
							for(int k = 0; k < recordArray.length(); k++){
								JSONObject record = recordArray.getJSONObject(k);
								MedicalRecord model = new MedicalRecord();
								if(record.has("diagnosis"))
									model.setDiagnosis(record.getString("diagnosis"));
								if(record.has("content"))
									model.setContent(record.getString("content"));
								if(record.has("createdOn"))
									model.setCreateOn(record.getString("createdOn"));
								
								// Only the first entry of "prescriptions" is read. A record
								// without one keeps a null prescriptionId, and tapping that row
								// does nothing.
								if(record.has("prescriptions")){
									JSONArray pArray = record.getJSONArray("prescriptions");
									if(pArray.length() > 0){
										JSONObject item = pArray.getJSONObject(0);
										if(item.has("prescriptionId"))
											model.setPrescriptionId(item.getString("prescriptionId"));
										if(item.has("drugItemsDesc"))
											model.setDrugItemDesc(item.getString("drugItemsDesc"));
									}
								}
								// Each record is added, even one with no prescriptions, so list
								// positions follow the order of the response array.
								rList.add(model);
							}
						}
						//写入消息
						Message msg = handler.obtainMessage(1);
						msg.obj = rList;
						msg.sendToTarget();
					}else{
						handler.sendEmptyMessage(2);
					}
				}else{
					handler.sendEmptyMessage(2);
				}
			}catch(Exception e){
				handler.sendEmptyMessage(2);
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	/**
	 * Created with the default constructor on the main thread, so handleMessage runs there and may
	 * touch views. Message 1 appends to mRecordList rather than replacing it.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1:
				rlLoading.setVisibility(View.GONE);
				// The worker thread only ever sends what 1 with a List<MedicalRecord> in obj,
				// which this cast relies on.
				List<MedicalRecord> list = (List<MedicalRecord>)msg.obj;
				mRecordList.addAll(list);
				mRecordAdapter = new ClinicRecordAdapter(context, mRecordList);
				lvHistory.setAdapter(mRecordAdapter);
				break;
			case 2:
				rlLoading.setVisibility(View.GONE);
				break;
			}
		}
	};
}
