/*
 * Edits one patient group (tag). Without a "groupName" extra it starts a new group, optionally
 * seeded with the "patient" extra. With one, GetMembersThread fetches account numbers and resolves
 * each to a local Patient, recording the accounts in initialMembers as the baseline. Members are
 * added through EditPatientGroupActivity and removed from the adapter rows; both edit the single
 * mMembers list. SaveThread snapshots the member accounts and either recreates the group or
 * submits only the differences. It reports to the handler with message 2, which finishes with
 * RESULT_OK, or message 3, which shows the error and allows saving again.
 */
package com.brivolia.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.model.Patient;
import com.brivolia.util.WebRequestUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 分组成员页面：没有 groupName 时新建分组（从患者详情进入时该患者为第一个成员），
 * 有 groupName 时可改名、添加和移除成员。保存成功后返回 RESULT_OK
 */
public class PatientGroupMembersActivity extends BaseActivity {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;
	@ViewInject(id = R.id.title_tv)
	private TextView mTitleTV;
	@ViewInject(id = R.id.group_name_et)
	private EditText mGroupNameET;
	@ViewInject(click = "click", id = R.id.add_member_rl)
	private RelativeLayout mAddMemberRL;
	@ViewInject(id = R.id.member_listview)
	private ListView mMemberListView;
	@ViewInject(click = "click", id = R.id.save_tv)
	private TextView mSaveTV;

	private String mAccountNo;
	private String groupName;// 原分组名，新建时为空
	private FinalDb finalDb;
	private List<Patient> mMembers = new ArrayList<Patient>();
	/**
	 * Member accounts as loaded from the server; SaveThread diffs against it. Stays empty for a
	 * new group.
	 */
	private ArrayList<String> initialMembers = new ArrayList<String>();
	private MemberAdapter mAdapter;
	/**
	 * Set when a save starts and cleared only on failure; on success the activity finishes.
	 */
	private boolean isSaving = false;

	/**
	 * Built with the no-argument constructor on the main thread, so both messages and posted
	 * Runnables run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:// 保存成功
				Toast.makeText(PatientGroupMembersActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK);
				finish();
				break;
			case 3:// 保存失败
				isSaving = false;
				Toast.makeText(PatientGroupMembersActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_group_members);
		mAccountNo = getSharedPreferences("data", MODE_PRIVATE).getString("loginname", "");
		finalDb = MotherFuckerSqlTools.getDB();
		groupName = getIntent().getStringExtra("groupName");

		mAdapter = new MemberAdapter();
		mMemberListView.setAdapter(mAdapter);

		if (TextUtils.isEmpty(groupName)) {
			mTitleTV.setText("新建分组");
			// When opened from a patient's detail, that patient becomes the first member of the
			// new group.
			Patient patient = (Patient) getIntent().getSerializableExtra("patient");
			if (patient != null) {
				mMembers.add(patient);
			}
		} else {
			mTitleTV.setText(groupName);
			mGroupNameET.setText(groupName);
			// Loads asynchronously; the list stays empty until the result is posted back.
			new GetMembersThread().start();
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.add_member_rl:
			Intent intent = new Intent(this, EditPatientGroupActivity.class);
			// Sends the current accounts so the picker knows who is already a member.
			intent.putStringArrayListExtra("patientAccounts", memberAccounts(mMembers));
			startActivityForResult(intent, 1);
			break;
		case R.id.save_tv:
			String name = mGroupNameET.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				Toast.makeText(this, "请输入分组名称", Toast.LENGTH_SHORT).show();
			} else if (!isSaving) {
				isSaving = true;
				new SaveThread(name).start();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			ArrayList<String> added = data.getStringArrayListExtra("addedPatient");
			if (added != null) {
				for (String accountNo : added) {
					Patient patient = findPatient(accountNo);
					// Skips accounts unknown locally for this doctor and accounts already listed.
					// memberAccounts is rebuilt on each pass, so an account repeated in
					// "addedPatient" is added once.
					if (patient != null && !memberAccounts(mMembers).contains(accountNo)) {
						mMembers.add(patient);
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private Patient findPatient(String accountNo) {
		// Matches both the patient account and this doctor, with single quotes doubled for the SQL
		// literals.
		List<Patient> list = finalDb.findAllByWhere(Patient.class, "accountNo='" + accountNo.replace("'", "''")
				+ "' and doctorAccountNo='" + mAccountNo.replace("'", "''") + "'");
		// Returns the first match, or null when there is none.
		return list.size() > 0 ? list.get(0) : null;
	}

	private static ArrayList<String> memberAccounts(List<Patient> patients) {
		ArrayList<String> accounts = new ArrayList<String>();
		for (Patient patient : patients) {
			accounts.add(patient.getAccountNo());
		}
		return accounts;
	}

	/**
	 * 获取分组成员的线程
	 */
	private class GetMembersThread extends Thread {
		@Override
		public void run() {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", mAccountNo);
				params.put("tagName", groupName);
				String json = WebRequestUtils.getInstance(getApplicationContext()).synPost(
						"https://m.clinic.example/gateway/getDoctorTagPatients.action", params);
				// An unparsable or null response throws and is only printed below, leaving the
				// list as it was.
				JSONObject object = new JSONObject(json);
				if ("ACK".equals(object.optString("errorCode"))) {
					JSONArray array = object.getJSONArray("patientAccountNos");
					// Built and resolved against the DB on the background thread, then swapped
					// into mMembers on the main thread, so the adapter never sees a half-filled
					// list.
					final List<Patient> members = new ArrayList<Patient>();
					for (int i = 0; i < array.length(); i++) {
						Patient patient = findPatient(array.getString(i));
						if (patient != null) {
							members.add(patient);
						}
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							mMembers.clear();
							mMembers.addAll(members);
							// The only place the baseline is set, so a save made before loading
							// finishes diffs against an empty baseline.
							initialMembers = memberAccounts(members);
							mAdapter.notifyDataSetChanged();
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 保存分组的线程：新建或改名时以新名称建组并放入全部成员（改名再删除旧组），
	 * 否则只提交加入和移出的成员
	 */
	private class SaveThread extends Thread {
		private String name;
		private ArrayList<String> members;

		SaveThread(String name) {
			this.name = name;
			// Snapshot taken on the main thread at construction, so edits made during the save
			// don't change what is sent.
			this.members = memberAccounts(mMembers);
		}

		@Override
		public void run() {
			try {
				String result;
				// A new group (no old name) or a rename creates the tag under the new name with
				// every member.
				if (groupName == null || !groupName.equals(name)) {
					result = post("addDoctorPatientTag", name, members);
					// The old tag is deleted only after creation succeeded: renaming "A" to "B"
					// adds "B" with all members, then deletes "A".
					if (result == null && groupName != null) {
						result = post("delPatientTag", groupName, null);
					}
				} else {
					// Same name: only the differences are sent. Baseline [p1,p2] and current
					// [p2,p3] give added [p3] and removed [p1].
					ArrayList<String> added = new ArrayList<String>(members);
					added.removeAll(initialMembers);
					ArrayList<String> removed = new ArrayList<String>(initialMembers);
					removed.removeAll(members);
					// Removal runs only if the add succeeded or nothing was added; with no changes
					// at all, result stays null and counts as success.
					result = added.size() > 0 ? post("addDoctorPatientTag", name, added) : null;
					if (result == null && removed.size() > 0) {
						result = post("batchDeleteDoctorPatientTag", name, removed);
					}
				}
				if (result == null) {
					handler.sendEmptyMessage(2);
				} else {
					handler.obtainMessage(3, result).sendToTarget();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// An exception in any request is reported as "网络异常".
				handler.obtainMessage(3, "网络异常").sendToTarget();
			}
		}

		/** 成功返回 null，失败返回提示 */
		private String post(String action, String tagName, List<String> accounts) throws Exception {
			Map<String, String> params = new HashMap<String, String>();
			params.put("doctorAccountNo", mAccountNo);
			params.put("tagName", tagName);
			if (accounts != null) {
				// Accounts are sent comma-joined, for example "p1,p3".
				params.put("patientAccountNos", TextUtils.join(",", accounts));
			}
			String json = WebRequestUtils.getInstance(getApplicationContext()).synPost(
					"https://m.clinic.example/gateway/" + action + ".action", params);
			JSONObject object = new JSONObject(json);
			// Falls back to "保存失败" when a failed reply has no message.
			return "ACK".equals(object.optString("errorCode")) ? null : object.optString("message", "保存失败");
		}
	}

	/**
	 * 成员列表：姓名和"移除"
	 */
	private class MemberAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mMembers.size();
		}

		@Override
		public Object getItem(int position) {
			return mMembers.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(PatientGroupMembersActivity.this)
						.inflate(R.layout.adaptor_group_member, parent, false);
			}
			((TextView) convertView.findViewById(R.id.member_name_tv)).setText(mMembers.get(position).getFullName());
			// Set on every bind because rows are recycled; the captured position is the row
			// currently shown.
			convertView.findViewById(R.id.remove_tv).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the member only locally; the server learns of it when SaveThread
					// sends the diff.
					mMembers.remove(position);
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
}
