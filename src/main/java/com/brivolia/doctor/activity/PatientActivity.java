/*
 * Shows one patient's record to the signed-in doctor and lets the doctor chat with, edit, group or
 * remove that patient. The patient comes from the intent extra first, then from the local FinalDb
 * by account number, and last from the getPatient endpoint. Replies to getPatient, chat creation
 * and removal all arrive in onSuccess, which tells them apart by URL. Chat and removal then finish
 * through the handler's messages 1 and 3. Edit screens report back through onActivityResult, which
 * reloads the patient and sets isUpdate, so the result sent on exit tells the caller that
 * something changed.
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
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.application.MyApplication;
import com.brivolia.doctor.refactor.core.net.NetEngine;
import com.brivolia.doctor.refactor.core.net.request.SimpleResponseListener;
import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.doctor.refactor.patient.edit.PatientInfoEditActivity;
import com.brivolia.doctor.refactor.patient.edit.PatientInfoEditFragment;
import com.brivolia.doctor.refactor.patient.group.model.PatientGroupModel;
import com.brivolia.doctor.refactor.patient.group.model.PatientGroupResponse;
import com.brivolia.model.Patient;
import com.brivolia.model.Result;
import com.brivolia.util.ImageCache;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.DialogSelect;
import com.brivolia.view.MyRoundImageView2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Implements WebRequestUtils.CallBack<String> so every asynPost made here delivers its raw JSON
 * body to onSuccess together with the URL that was requested.
 */
public class PatientActivity extends BaseActivity implements WebRequestUtils.CallBack<String>{
	/**
	 * Fields marked with ViewInject are bound by afinal; any view with click="click" sends its
	 * taps to click(View).
	 */
	@ViewInject(id=R.id.account_iv_pic,click="click")
	private MyRoundImageView2 accountIconIV;

	@ViewInject(id=R.id.account_tv_mobile)
	private TextView mobileTV;
	@ViewInject(id=R.id.account_tv_name)
	private TextView nameTV;

	@ViewInject(id=R.id.account_tv_fullname)
	private TextView fullNameTV;

	@ViewInject(id=R.id.account_tv_sex)
	private TextView sexTV;

	@ViewInject(id=R.id.account_tv_marriage)
	private TextView marriageTV;

	@ViewInject(id=R.id.account_tv_birthday)
	private TextView birthdayTV;

	@ViewInject(id=R.id.account_tv_account_no)
	private TextView accountNoTV;

	@ViewInject(id=R.id.account_tv_location)
	private TextView locationTV;

	//备注信息
	@ViewInject(id=R.id.account_tv_memo)
	private TextView tvMemo;

	@ViewInject(id=R.id.patient_history_info)
	private TextView patientHistoryInfo;
	
	//病史界面
	@ViewInject(id=R.id.patient_history_container,click="click")
	private RelativeLayout patientHistoryContainer;
	
	//修改患者信息
	@ViewInject(id=R.id.rl_edit_patient,click="click")
	private RelativeLayout editPatientBtn;
	
	//加入的组
	@ViewInject(id=R.id.patient_group)
	private TextView patientGroup;
	
	//加入分组
	@ViewInject(id=R.id.rl_group_patient,click="click")
	private RelativeLayout groupPatientBtn;
	
	//医生端点击跳转到修改备注
	@ViewInject(id=R.id.rl_memo,click="click")
	private RelativeLayout rlMemo;
	
	//备注提示
	@ViewInject(id=R.id.account_tv_memo_hint)
	private TextView memoHintTV;
	
	@ViewInject(id=R.id.account_iv_8)
	private ImageView iv8;

	private Context context;

	// 点击删除时出现的对话框
	private DialogSelect dialog;
	private String  doctorAccountNo;
	
	@ViewInject(id=R.id.iv_linear1)
	private ImageView ivLinear1;
	
	@ViewInject(id=R.id.iv_linear2)
	private ImageView ivLinear2;
	
	private FinalDb finalDb;
	
	/**
	 * Set by initView from the guest flag: it is false when guest is 1 or 2 and true otherwise.
	 */
	private boolean isRealPatient = false;

	/** 返回按钮*/
	@ViewInject(id = R.id.toback,click="click")
	private ImageView goBackIv;
	
	private SharedPreferences sharedata;
	 
	/**
	 * Becomes true once the patient has been reloaded after an edit, and is returned to the caller
	 * in the exit result.
	 */
	private boolean isUpdate=false;

	@ViewInject(id = R.id.doctor_detail_btn_chat, click = "click")
	private Button chatBtn;

	/**
	 * Filled from an ACK reply of addChat just before handler message 1 builds the chat intent.
	 */
	private String chatId;

	@ViewInject(id=R.id.tv_patient_name)
	private TextView tvPatientName;

	
	@ViewInject(id=R.id.account_button_remove, click="click")
	private Button btnRemove;

	private Patient patient;
	private String patientAccountNo;
	private String newFriend;
	
	/**
	 * These request codes are matched in onActivityResult; they are a separate numbering from the
	 * handler's message what-values, even though the numbers overlap.
	 */
	private static final int UPDATE_PATIENT_INFO = 1;
	private static final int UPDATE_PATIENT_MEMO = 2;
	private static final int UPDATE_PATIENT_DISEASE_HISTORY = 3;
	
	/**
	 * Message 1 opens the chat screen with the patient and chatId, then closes this one. Message 2
	 * shows the cached avatar bitmap. Message 3 runs after a removal: it deletes the local row,
	 * broadcasts action.deletePatient and returns finish=true.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Intent i = new Intent();
				i.setAction("com.brivolia.doctor.activity.chat");
				Bundle bundle = new Bundle();
				bundle.putSerializable("patient",patient);
				i.putExtras(bundle);
				i.putExtra("chatId", chatId);
				i.putExtra("fromAccountNoNotify", patient.getAccountNo());
				i.putExtra("userId", patient.getAccountNo());
				i.putExtra("fromView", "patientRecord");
				startActivity(i);
				finish();
				break;
			case 2:
				accountIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(patient.getAccountNo()));
				break;
			case 3:
				// escapeSql doubles single quotes, so an account O'Neil becomes
				// accountNo='O''Neil' and the where clause still parses.
				String patientCondition = "accountNo='"+ escapeSql(patient.getAccountNo())+ "'";
				finalDb.deleteByWhere(Patient.class, patientCondition);
				Intent intent = new Intent();
				intent.putExtra("patient", patient.getAccountNo());
				intent.setAction("action.deletePatient");
				sendBroadcast(intent);
				intent = new Intent(PatientActivity.this, PatientRecordActivity.class);
				intent.putExtra("finish", true);
				// The caller reads the "finish" extra from this result.
				setResult(RESULT_OK, intent);
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The cancel tag is set before any request starts, so group requests carry this activity
		// as their tag.
		requestCancelTag = this;
		initNetwork();
		finalDb = MotherFuckerSqlTools.getDB(); 
		setContentView(R.layout.activity_patient);
		
	    sharedata = getSharedPreferences("data", MODE_PRIVATE);
	    // If no doctor is logged in, this is an empty string, and removal requests then send an
	    // empty doctorAccountNo.
	    doctorAccountNo = sharedata.getString("loginname", "");
	    
		patient = (Patient)getIntent().getSerializableExtra("patient");

		// The patient is taken from the intent extra first. Without it, a patientAccountNo extra
		// is looked up in the local db, and only on a miss is the server asked.
		if(patient != null){
			initView();
		}else{
			patientAccountNo = getIntent().getStringExtra("patientAccountNo");
			if(patientAccountNo != null){
				try {
					String patientCondition = "accountNo='"+ escapeSql(patientAccountNo) + "'";
					// get(0) throws when no row matches; the catch leaves patient null, which
					// sends control to the network branch below.
					patient = finalDb.findAllByWhere(Patient.class, patientCondition).get(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if(patient != null){
					initView();
				}else if (NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("fromAccountNo", patientAccountNo);
					WebRequestUtils.getInstance(getApplicationContext()).asynPost(
							"https://m.medapp.example/gateway/getPatient.action", params,
							PatientActivity.this);	
				} 
			}
		}
		
	}

	protected Object requestCancelTag;
	protected NetEngine netEngine;

	private void initNetwork() {
		this.netEngine = NetEngine.getInstance(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The group is fetched in onResume, so the text is refreshed after returning from
		// PatientToGroupActivity, which is started without waiting for a result.
		fetchPatientGroup();

	}

	/**获取该病人属于那一分组*/
	private void fetchPatientGroup() {
		netEngine.fetchPatientGroup(patient, requestCancelTag,
				new SimpleResponseListener<PatientGroupResponse>() {
					@Override
					public void onSuccess(PatientGroupResponse response) {
						refreshGroupUI(response.groups);
					}

				});
	}
	/**
	 * Joins the names of the groups where isInGroup is true, each followed by "; ". For example,
	 * groups A (in), B (out) and C (in) give "A; C; ". If no group matches, a prompt to add a
	 * group is shown instead.
	 */
	private void refreshGroupUI(List<PatientGroupModel> groups) {
		StringBuilder builder = new StringBuilder();
		for (PatientGroupModel group : groups) {
			if (!group.isInGroup()) {
				continue;
			}
			builder.append(group.groupName);
			builder.append("; ");
		}
		if (builder.length() == 0) {
			builder.append("请添加患者分组");
		}
		this.patientGroup.setText(builder);
	}
	private void initView() {
		try {
			String memo=patient.getMemoShow();
			tvMemo.setText(memo);
			
			patientHistoryInfo.setText(patient.getDiseaseHistoryShow());
			
			accountNoTV.setText(patient.getAccountNo());
			mobileTV.setText(patient.getMobile());
			sexTV.setText(patient.getSex());
			marriageTV.setText(patient.getMarriage());
			birthdayTV.setText(patient.getAge()!=null?patient.getAge()+"":"");
			locationTV.setText(patient.getCityName());
			nameTV.setText(patient.getFullName());
			
			// Guest 1 or 2 disables the memo row and hides both divider images but keeps the edit
			// button. Any other value hides the edit button and shows the dividers.
			if(patient.getGuest() == 1 || patient.getGuest() == 2){
				isRealPatient = false;
				memoHintTV.setText("患者备注");
				rlMemo.setEnabled(false);
				ivLinear1.setVisibility(View.GONE);
				ivLinear2.setVisibility(View.GONE);
			}else{
				editPatientBtn.setVisibility(View.GONE);
				isRealPatient = true;
				ivLinear1.setVisibility(View.VISIBLE);
				ivLinear2.setVisibility(View.VISIBLE);
			}
			
			String pic = patient.getPic();
			// With no picture set, a default icon is chosen by sex, and an empty sex counts as 男.
			// A sex other than 男 or 女 leaves pic empty.
			if(TextUtils.isEmpty(pic)){
				String sex = patient.getSex();
				if (TextUtils.isEmpty(sex)) sex = "男";

				if (sex.equals("男")) {
					pic = "/media/account/icon_man.png";
				} else if (sex.equals("女")) {
					pic = "/media/account/icon_women.png";
				}
			}
			// pic is a path relative to the image host, so "/media/account/icon_man.png" becomes
			// the host followed by that path.
			pic = "https://image.medapp.example" + pic;
			refreshImageView(accountIconIV,pic);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void click(View v) {

        switch (v.getId()) {
		case R.id.account_button_remove:
			showDeleteConfirmDialog();
			break;			
		// Returns the same result as onBackPressed, so the caller sees isUpdate either way.
		case R.id.toback:
			Intent intent = new Intent();
			intent.putExtra("isUpdate", isUpdate);
			intent.putExtra("patient", patient);
			setResult(RESULT_OK, intent);
			finish();
			break;

	
		case R.id.doctor_detail_btn_chat:
			goToChat(this);
			break;

	
		case R.id.patient_history_container:
			// The edit screen is opened in disease-history mode; a changed history comes back
			// through onActivityResult.
			startActivityForResult(PatientInfoEditActivity.newIntent(this, patient, PatientInfoEditFragment.UPDATE_DISEASE_HISTORY), UPDATE_PATIENT_DISEASE_HISTORY);
			break;
		
		
		case R.id.rl_group_patient:
			Intent changeGroup = new Intent(PatientActivity.this,PatientToGroupActivity.class);
			changeGroup.putExtra("account", patient.getAccountNo());
			changeGroup.putExtra("patient", patient);
			startActivity(changeGroup);
			break;
		case R.id.rl_edit_patient:
			Intent updatePatient=new Intent(this,UpdatePatientInfoActivity.class);
			updatePatient.putExtra("patient",patient);
			updatePatient.putExtra("account", patient.getAccountNo());
			
			startActivityForResult(updatePatient, UPDATE_PATIENT_INFO);
			break;
		case R.id.rl_memo:
			startActivityForResult(PatientInfoEditActivity.newIntent(this, patient, PatientInfoEditFragment.UPDATE_MEMO), UPDATE_PATIENT_MEMO);
			break;

		default:
			break;
		}
	}

	// 出现删除按钮是，弹窗提示（用到DialogSelect）
	private void showDeleteConfirmDialog() {
		// The dialog only asks for confirmation. Removal finishes later in onSuccess, after the
		// server answers.
		dialog = new DialogSelect(context, "您确定要删除该患者吗？", "", "确定", null,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						case R.id.rl_cancel:
							dialog.dismiss();
							break;
						case R.id.rl_confirm:
							removePatient(PatientActivity.this);
							dialog.dismiss();
							break;
						default:
							break;
						}

					}
				});
		dialog.show();

	}

	private void removePatient(Context context) {
		// Offline, only a toast is shown and no request is sent.
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("doctorAccountNo", doctorAccountNo);
		params.put("patientAccountNo", patient.getAccountNo());
		
		String removeUrl;
		
		// Uses the same guest test as initView to choose which endpoint removes the patient.
		if (patient.getGuest() == 1 || patient.getGuest() == 2) {
			removeUrl = "https://m.medapp.example/gateway/delDoctorPatient.action";
		}else{
			removeUrl = "https://m.medapp.example/gateway/cancelFollowDoctorV2.action";
		}
		
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				removeUrl, params,
				PatientActivity.this);
	}

	private void goToChat(Context context) {
		SharedPreferences sp = context.getSharedPreferences("data",Context.MODE_PRIVATE);
		String loginName = sp.getString("loginname", "");

		// Offline, nothing happens and the user gets no message.
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("fromAccountNo", loginName);
		params.put("toAccountNo", patient.getAccountNo());
		params.put("fromAccountType", "doctor");
		params.put("toAccountType", "patient");
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.medapp.example/gateway/addChat.action", params,
				PatientActivity.this);


	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results other than OK are handed to super, and nothing on this screen changes.
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		switch (requestCode) {
		case UPDATE_PATIENT_INFO:
			// For an info edit, the edited patient arrives in the result intent itself.
			patient = (Patient) data.getSerializableExtra("patient");
			isUpdate = true;
			initView();
			break;
		case UPDATE_PATIENT_MEMO:
		case UPDATE_PATIENT_DISEASE_HISTORY:
			// For memo and history edits, the patient is read again from the local db rather than
			// taken from the result.
			refreshPatientInfo();
			break;
		}
	}

	/** 重新读取患者信息*/
	private void refreshPatientInfo() {
		String patientCondition = "accountNo='" + escapeSql(patient.getAccountNo()) + "'";
		// get(0) needs at least one row for this account; unlike onCreate, no exception is caught
		// here.
		patient = finalDb.findAllByWhere(Patient.class, patientCondition).get(0);
		isUpdate = true;
		initView();
	}

	/** 转义SQL字符串中的单引号 */
	private static String escapeSql(String value) {
		// A null value is returned as null, so the where clause would contain the text null.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public void onBackPressed() {
		// Sends the current patient and isUpdate back to the caller before the normal back
		// handling.
		Intent intent = new Intent();
		intent.putExtra("isUpdate", isUpdate);
		intent.putExtra("patient", patient);
		setResult(RESULT_OK, intent);
		
		super.onBackPressed();
	}

	/**
	 * Progress reports are ignored.
	 */
	@Override
	public void onLoading(long count, long current) {

	}

	@Override
	public void onSuccess(String url, String data) {

		if (TextUtils.equals(url, "https://m.medapp.example/gateway/getPatient.action")) {
			Gson gson = new Gson();
			// Each reply is parsed twice: first as Result to check that errorCode is ACK, then the
			// same body as the target type.
			Result result = gson.fromJson(data, Result.class);
			if (result != null && result.getErrorCode() != null
					&& "ACK".equals(result.getErrorCode())) {
				patient = gson.fromJson(data, Patient.class);
				if (patient != null) {
					initView();
					String patientCondition = "accountNo='"+ escapeSql(patient.getAccountNo()) + "'";
					// The old row is deleted before saving, so each account keeps a single cached
					// row.
					finalDb.deleteByWhere(Patient.class, patientCondition);
					finalDb.save(patient);
				}
			}
		} else if (TextUtils.equals(url, "https://m.medapp.example/gateway/addChat.action")) {
			Gson gson = new Gson();
			Result result = gson.fromJson(data, Result.class);
			if (result != null && result.getErrorCode() != null
					&& "ACK".equals(result.getErrorCode())) {

				chatId = result.getChatId();
				// newFriend is set to "N" when the chat is created.
				newFriend = "N";
				handler.sendEmptyMessage(1);


			} else if (result != null) {
				Toast.makeText(getApplicationContext(), result.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}else if (TextUtils.equals(url, "https://m.medapp.example/gateway/delDoctorPatient.action")||TextUtils.equals(url, "https://m.medapp.example/gateway/cancelFollowDoctorV2.action")) {
			Gson gson = new Gson();
			Result result = gson.fromJson(data, Result.class);
			if (result != null && result.getErrorCode() != null
					&& "ACK".equals(result.getErrorCode())) {

				handler.sendEmptyMessage(3);

			} else if (result != null) {
				Toast.makeText(getApplicationContext(), result.getMessage(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * A failed request leaves the screen as it was.
	 */
	@Override
	public void onFailure(String url) {

	}


}
