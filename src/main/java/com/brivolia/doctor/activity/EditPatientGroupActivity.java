/*
 * Lets a doctor pick patients to add to a group from the patients stored locally for the logged-in
 * account. The list is loaded by the "loginname" preference and sorted by pinyin. Accounts passed
 * in "patientAccounts" are pre-marked with flag 1 in a map shared with the adapter, and tapping a
 * row toggles other patients between flag 2 and no entry. Each pick also goes into addedList, and
 * save returns that list as "addedPatient" only when it is not empty. The adapter receives a
 * handler that refreshes the list whenever it gets a message.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivolia.doctor.adapter.EditGroupAdapter;
import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.model.Patient;
import com.brivolia.view.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

public class EditPatientGroupActivity extends BaseActivity {

	@ViewInject(id = R.id.patient_listview)
	private ListView mListView;
	@ViewInject(id = R.id.save_tv, click = "click")
	private TextView mSaveTV;
	@ViewInject(id = R.id.toback, click = "click")
	private ImageView mBackIV;
	private Context context;
	private List<Patient> list;
	private EditGroupAdapter mAdapter;
	private SharedPreferences sharedata;
	private String mAccountNo;
	private ArrayList<String> addedList;
	private SideBar sideBar;
	private TextView selectorTV;
	private EditText searchET;
	private FinalDb finalDb;
	/**
	 * Maps an account number to a flag: 1 means the account came from the intent, and 2 means it
	 * was picked on this screen.
	 */
	private HashMap<String, Integer> flagMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_edit_patient_group);
		sideBar = (SideBar) findViewById(R.id.sideBar);
		selectorTV = (TextView) findViewById(R.id.selector_tv);
		searchET = (EditText) findViewById(R.id.search_edittext);

		finalDb = MotherFuckerSqlTools.getDB();
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		mAccountNo = sharedata.getString("loginname", "");
		try {
			// The account number is quoted straight into the where clause. If the query or sort
			// throws, the list falls back to empty so the screen still opens.
			list = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='" + mAccountNo + "'");
			Collections.sort(list, new ContentComparator());
		} catch (Exception e) {
			e.printStackTrace();
			list = new ArrayList<Patient>();
		}

		addedList = new ArrayList<String>();
		flagMap = new HashMap<String, Integer>();
		ArrayList<String> accounts = getIntent().getStringArrayListExtra("patientAccounts");
		if (accounts != null) {
			for (String acc : accounts) {
				// Flag 1 marks patients already in the group; the click handler never changes
				// them.
				flagMap.put(acc, 1);
			}
		}

		initView();
		sideBar.setListView(mListView);
		sideBar.setTextView(selectorTV);
	}

	private void initView() {
		mAdapter = new EditGroupAdapter(context, list, 1, handler, flagMap);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				ImageView mCheckIV;
				mCheckIV = (ImageView) view.findViewById(R.id.check_icon_iv);
				Patient patient = (Patient) parent.getItemAtPosition(pos);
				String accountNo = patient.getAccountNo();
				// There are three cases: no entry becomes 2 and is added, 2 is removed, and 1 is
				// left unchanged. For example, a patient passed in the intent stays marked however
				// often it is tapped.
				if (!mAdapter.getMap().containsKey(accountNo)) {
					mAdapter.getMap().put(accountNo, 2);
					addedList.add(accountNo);
					Log.e("标记患者", patient.getFullName());
					mCheckIV.setImageResource(R.drawable.selected_green);
				} else if (mAdapter.getMap().get(accountNo) == 2) {
					mAdapter.getMap().remove(accountNo);
					Log.e("移除患者", patient.getFullName());
					addedList.remove(accountNo);
					mCheckIV.setImageResource(R.drawable.unselected);
				}
				// The save button is shown only while at least one new patient is picked.
				if (addedList.size() > 0) {
					mSaveTV.setVisibility(View.VISIBLE);
				} else {
					mSaveTV.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Any message, whatever its what value, just redraws the list; it is passed to the adapter in
	 * initView.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mAdapter.notifyDataSetChanged();
		}

	};

	public void click(View v) {
		switch (v.getId()) {
		case R.id.save_tv:
			// Saving with no new picks does nothing and keeps the screen open.
			if (addedList.size() > 0) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("addedPatient", addedList);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		case R.id.toback:
			finish();
		default:
			break;
		}
	}

	/**
	 * Orders patients by pinyin with null values last, and two nulls compare as equal. For
	 * example, "li", null, "an" sorts to "an", "li", null.
	 */
	private class ContentComparator implements Comparator<Patient> {
		@Override
		public int compare(Patient o1, Patient o2) {
			if (o1.getPingyin() == null) {
				return o2.getPingyin() == null ? 0 : 1;
			} else if (o2.getPingyin() == null) {
				return -1;
			}
			return o1.getPingyin().compareTo(o2.getPingyin());
		}
	}
}
