/*
 * Lets the doctor choose which of their patient groups (tags) one patient belongs to, and saves
 * the changes. On create, a background thread fetches the group list and passes the rows to the
 * main-thread handler as message 1. Tapping a row flips its joined flag, and the save button
 * appears only while some row differs from the state recorded in initialJoinMap. Saving starts one
 * add or exit thread for each changed group. Each success posts message 2, and the activity
 * finishes once every request has succeeded; any failure posts message 3, which allows saving
 * again. isUpdating blocks saving and a second reload while a fetch is running.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.doctor.R;
import com.brivolia.doctor.adapter.JoinPatientGroupAdapter;
import com.brivolia.model.JoinedPatientGroup;
import com.brivolia.model.Patient;
import com.brivolia.model.Result;
import com.brivolia.util.WebRequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientToGroupActivity extends BaseActivity{
	@ViewInject(id = R.id.divider_iv)
	private ImageView mDivider;
	@ViewInject(id = R.id.listview)
	private ListView mGroupListView;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;
	@ViewInject(click = "click", id = R.id.new_group_btn)
	private Button mNewGroupBtn;
	@ViewInject(click="click", id= R.id.save_tv)
	private TextView mSaveTV;
	private JoinPatientGroupAdapter mAdapter;
	private List<JoinedPatientGroup> mList;
	private String mAccountNo;
	/**
	 * Created on the main thread as a field initializer, so every case runs on the main thread.
	 * Message 1 merges fetched rows and adds only names not yet in initialJoinMap. A reload after
	 * creating a new group therefore appends the new groups, keeps existing rows with their
	 * unsaved toggles, and leaves the baseline of existing names untouched.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				for (JoinedPatientGroup item : (List<JoinedPatientGroup>) msg.obj) {
					if (!initialJoinMap.containsKey(item.getGroupName())) {
						mList.add(item);
						initialJoinMap.put(item.getGroupName(), item.isJoined());
					}
				}
				// The divider colour reflects whether the list is empty, as it does in initView.
				if (mList.size() == 0)
					mDivider.setBackgroundResource(R.color.bg_gray);
				else
					mDivider.setBackgroundResource(R.color.littlegray);
				mAdapter.notifyDataSetChanged();
				break;
			case 2:
				messageCount ++;
				// Example: two changed groups give threadCount 2, so the activity closes only on
				// the second success. If any request fails, messageCount never reaches threadCount
				// and the screen stays open.
				if (messageCount == threadCount)
					finish();
				break;
			case 3:// 保存失败
				// Clearing the flag allows another save. A retry re-sends a request for every
				// group that still differs from initialJoinMap, because successful requests do not
				// update it.
				isSaveCalled = false;
				Toast.makeText(PatientToGroupActivity.this, "保存失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	
	private Patient patient;
	/**
	 * Set when a save starts, and cleared only by a failure message.
	 */
	private Boolean isSaveCalled;
	/**
	 * True while a group fetch is running. GetGroupThread clears it on each exit path.
	 */
	private Boolean isUpdating;
	private String patientAccountNo;
	private HttpClient httpClient;
	/**
	 * Number of add or exit requests started by the latest save.
	 */
	private int threadCount;
	/**
	 * Number of successful save replies received so far, compared against threadCount.
	 */
	private int messageCount;
	
	/**
	 * Maps group name to the joined state first received from the server. It is the baseline for
	 * change detection and the key used to skip duplicate rows on reload.
	 */
	private HashMap<String, Boolean> initialJoinMap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_to_group);
		SharedPreferences sharedPreferences = getSharedPreferences("data", Activity.MODE_PRIVATE);
		mAccountNo = sharedPreferences.getString("loginname", "");
		// The "account" extra takes precedence. The serialized patient is used only when that
		// extra is absent, and in that case it must be present.
		patientAccountNo =getIntent().getStringExtra("account");
		patient=(Patient)getIntent().getSerializableExtra("patient");
		if (patientAccountNo==null) {
			patientAccountNo =patient.getAccountNo();
		}
		mList = new ArrayList<JoinedPatientGroup>();
		initialJoinMap = new HashMap<String, Boolean>();
		initView();
		httpClient = new DefaultHttpClient();
		new GetGroupThread().start();
		isSaveCalled = false;
		isUpdating = true;
		messageCount = 0;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only when the group screen returned OK and no fetch is already running.
		if (resultCode == RESULT_OK && !isUpdating) {
			isUpdating = true;
			new GetGroupThread().start();
		}
	}
	private void initView(){
		if(mList.size() ==0)
			mDivider.setBackgroundResource(R.color.bg_gray);
		else
			mDivider.setBackgroundResource(R.color.littlegray);
		// The adapter shares the mList instance, so rows added later appear after
		// notifyDataSetChanged.
		mAdapter = new JoinPatientGroupAdapter(PatientToGroupActivity.this,mList);
		mGroupListView.setAdapter(mAdapter);
		mGroupListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long itemId) {
				if (mList.get(position) != null) {
					// The tapped row's icon is updated directly for immediate feedback, without
					// rebinding the adapter.
					ImageView imageView = (ImageView) itemView.findViewById(R.id.check_icon_iv);
					if (mList.get(position).isJoined()) {
						mList.get(position).setJoined(false);
						imageView.setImageResource(R.drawable.unselected);
					} else {
						mList.get(position).setJoined(true);
						imageView.setImageResource(R.drawable.selected_green);
					}
					boolean isChanged = false;
					for (int i= 0; i < mList.size(); i ++) {
						String name = mList.get(i).getGroupName();
						boolean newState = mList.get(i).isJoined();
						// XOR is true when the current state differs from the baseline. Example:
						// baseline true and now false gives true, so the data has changed. Names
						// missing from the map are never counted.
						if (initialJoinMap.containsKey(name)
								&& initialJoinMap.get(name) ^ newState) {
							isChanged = true;
							break;
						}
					}
					// Toggling every row back to its baseline hides the save button again.
					if (isChanged)
						mSaveTV.setVisibility(View.VISIBLE);
					else
						mSaveTV.setVisibility(View.GONE);
				}
			}
		});
	}
	public void click(View view){
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.new_group_btn:
			Intent intent =new Intent();
			intent.putExtra("patient", patient);
			intent.setClass(PatientToGroupActivity.this, PatientGroupMembersActivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.save_tv:
			// Saving requires that no fetch is running and that no earlier save is still waiting
			// for replies.
			if (!isUpdating && !isSaveCalled) {
				if (mList.size() > 0) {
					isSaveCalled = true;
					threadCount = 0;
					messageCount = 0;
					for (int i = 0; i < mList.size(); i ++) {
						String name = mList.get(i).getGroupName();
						boolean newState = mList.get(i).isJoined();
						if (initialJoinMap.containsKey(name)
								&& initialJoinMap.get(name) ^ newState) {
							// 增加请求的次数
							threadCount ++;
							// A group newly marked as joined gets an add request, and a group
							// newly unmarked gets a delete request.
							if (newState) {
								// 入组
								new AddToGroupThread(name).start();
							} else {
								// 出组
								new ExitGroupThread(name).start();
							}
						}
					}
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Posts the patient and doctor account numbers and checks errorCode through Gson. It then
	 * reads the "tags" array with JSONObject, where "exist" equal to "Y" means the patient is
	 * already in that group.
	 */
	private class GetGroupThread extends Thread{
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("fromAccountType", "doctor");
				params.put("fromAccountNo", patientAccountNo);
				params.put("doctorAccountNo", mAccountNo);

				String result = WebRequestUtils.getInstance( getApplicationContext()).synPost("https://m.clinic.example/gateway/getPatientToDoctorTags.action", params);
				Gson gson = new Gson();
				Result resultModel = gson.fromJson(result, Result.class);
				if (resultModel != null && resultModel.getErrorCode() != null
						&& "ACK".equals(resultModel.getErrorCode())) {
					try {
						JSONObject temObject = new JSONObject(result);
						JSONArray array = temObject.getJSONArray("tags");
						List<JoinedPatientGroup> rows = new ArrayList<JoinedPatientGroup>();
						for (int i = 0; i < array.length(); i ++) {
							JSONObject object = array.getJSONObject(i);
							JoinedPatientGroup item =new JoinedPatientGroup();
							item.setGroupName(object.getString("tagName"));
							item.setJoined(object.getString("exist").equals("Y"));
							rows.add(item);
						}
						// 列表在主线程里改
						handler.obtainMessage(1, rows).sendToTarget();
						// isUpdating is cleared on success, on parse failure, on a non-ACK reply
						// and on any exception, which unblocks saving and reloading.
						isUpdating = false;
					} catch (JSONException e) {
						e.printStackTrace();
						isUpdating = false;
					}
				} else {
					isUpdating = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				isUpdating = false;
			}
			super.run();
		}
	}
	
	/**
	 * Adds the patient to one named group. It posts 2 on an ACK reply and 3 otherwise, including
	 * on exceptions, so each started thread sends exactly one message.
	 */
	private class AddToGroupThread extends Thread {
		private String groupName;
		
		public AddToGroupThread(String groupName) {
			this.groupName = groupName;
		}
		
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", mAccountNo);
				params.put("tagName", groupName);
				params.put("patientAccountNos", patientAccountNo);
				String result = WebRequestUtils
						.getInstance(getApplicationContext())
						.synPost(
								"https://m.clinic.example/gateway/addDoctorPatientTag.action", params);
				Result resultModel = new Gson().fromJson(result, Result.class);
				handler.sendEmptyMessage(resultModel != null && "ACK".equals(resultModel.getErrorCode()) ? 2 : 3);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(3);
			}
			super.run();
		}
	}
	
	/**
	 * Removes the patient from one named group through the batch delete endpoint. It reports 2 or
	 * 3 in the same way as AddToGroupThread.
	 */
	private class ExitGroupThread extends Thread {
		private String groupName;
		
		public ExitGroupThread(String groupName) {
			this.groupName = groupName;
		}
		
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", mAccountNo);
				params.put("tagName", groupName);
				params.put("patientAccountNos", patientAccountNo);
				String result = WebRequestUtils
						.getInstance(getApplicationContext())
						.synPost("https://m.clinic.example/gateway/batchDeleteDoctorPatientTag.action",
								params);
				Result resultModel = new Gson().fromJson(result, Result.class);
				handler.sendEmptyMessage(resultModel != null && "ACK".equals(resultModel.getErrorCode()) ? 2 : 3);
			} catch (Exception e) {
				e.printStackTrace();
				handler.sendEmptyMessage(3);
			}
			super.run();
		}
	}
}
