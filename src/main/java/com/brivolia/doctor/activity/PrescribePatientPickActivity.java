/*
 * Shows the signed-in doctor's locally cached patients in a list sorted by pinyin initials, so one
 * can be picked for a prescription, and returns the pick to the caller through setResult. onCreate
 * registers three broadcast receivers and starts InitViewTask, which reads the cache off the main
 * thread and then binds the adapter, asking the server for the full list when the cache is empty.
 * Server callbacks and receivers do their work on worker threads and report back through MyHandler
 * message codes, which rebuild or refresh the adapter on the UI thread. The lists field is shared
 * by the UI thread, the receivers and the worker threads. Tapping a patient runs
 * LoadActualPatientThread, whose message 11 ends in returnTo.
 */
package com.brivolia.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.brivolia.application.MyApplication;
import com.brivolia.doctor.adapter.PatientPickAdapter;
import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.model.ActualPatient;
import com.brivolia.model.Patient;
import com.brivolia.model.PatientList;
import com.brivolia.model.PatientState;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.UtilDate;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.SideBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处方中心-选择患者界面
 */
public class PrescribePatientPickActivity extends BaseActivity implements
		AbsListView.OnScrollListener, WebRequestUtils.CallBack<String> {

	/**
	 * Holds the activity only weakly, so queued messages do not keep a finished screen in memory.
	 * It is built in onCreate on the main thread, so handleMessage runs on the UI thread. Codes: 1
	 * rebuilds the adapter, 2 handles downloaded patients, 3 re-attaches the current adapter, 4
	 * refreshes rows in place, and 11 finishes the actual-patient load.
	 */
	static class MyHandler extends Handler {
		WeakReference<PrescribePatientPickActivity> mActivity; // 弱引用

		MyHandler(PrescribePatientPickActivity activity) {
			mActivity = new WeakReference<PrescribePatientPickActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			PrescribePatientPickActivity activity = mActivity.get();
			switch (msg.what) {
			case 1:
				Log.e("页面刷新", "页面刷新");
				activity.refreshPatientList();
				break;
			case 2:
				// The cast relies on the sender: onSuccess posts code 2 with the server's patient
				// ArrayList as obj.
				ArrayList<Patient> patients = (ArrayList<Patient>) msg.obj;
				activity.afterLoadedPatients(patients);
				break;
			case 3:
				activity.resetListAdapter();
				break;
			case 4:
				Log.e("刷新界面", "刷新界面");
				activity.notifyPatientListChanged();
				break;
			case 11:
				activity.afterLoadedActualPatient();
				break;
			}
		}
	}

	private FinalDb finalDb;
	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;
	@ViewInject(id = R.id.title_tv)
	private TextView mTitleTV;
	@ViewInject(id = R.id.patient_list)
	private ListView patientslist;
	@ViewInject(click = "click", id = R.id.add_patient)
	private RelativeLayout addPatientTV;
	@ViewInject(click = "click", id = R.id.doctorlist_iv_select_city)
	private ImageView selectCityIV;
	/**
	 * Patient rows behind the adapter. loadPatient fills it, the receivers add and remove entries,
	 * and onSuccess replaces its contents on the UI thread.
	 */
	private List<Patient> lists;
	private Context context;
	private int visibleLastIndex = 0; // 最后的可视项索引
	private MyHandler handler;
	private int pageNumber = 1;
	private String userId = "";
	/**
	 * Account of the tapped patient. The item click sets it, and LoadActualPatientThread, the
	 * actual-patient cache helpers and returnTo read it.
	 */
	private String patientAccountNo;
	private SharedPreferences sharedata;
	private String doctorAccountNo = "";
	/**
	 * The tapped patient. LoadActualPatientThread copies the server's name, sex, age and mobile
	 * into it before returnTo puts it in the result.
	 */
	private Patient patient;
	private RequestQueue requestQueue;
	private int totalPage = 1;
	private NewPatientReceiver newPatientReceiver;
	private UpdatePatientReceiver updatePatientReceiver;
	private DeletePatitentReceiver deletePatientReceiver;
	private String today;
	private TextView selectorTV;
	private PatientPickAdapter doctorListAdapter;
	/**
	 * Sent as latestQueryDate with the full-list request. It defaults to the current time when the
	 * preference is absent, and onSuccess writes a new time under the same key for later launches.
	 */
	private String latestQueryDate;
	/**
	 * Not reassigned in this class, so the item-click branches and the adapter always take the
	 * picking path.
	 */
	private boolean pickPatient = true;
	/**
	 * Records fetched for the tapped patient, or loaded from the local cache, and returned as a
	 * Serializable extra.
	 */
	ArrayList<ActualPatient> actualPatientList = new ArrayList<ActualPatient>();
	private SideBar indexBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_patientlist);
		context = this;
		handler = new MyHandler(PrescribePatientPickActivity.this);
		selectorTV = (TextView) findViewById(R.id.selector_tv);
		selectCityIV = (ImageView) findViewById(R.id.doctorlist_iv_select_city);
		indexBar = (SideBar) findViewById(R.id.sideBar);
		// The "data" preferences hold the login name, the update timestamps and the
		// isFirstPatientList flag used below.
		sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
		finalDb = MotherFuckerSqlTools.getDB();
		doctorAccountNo = sharedata.getString("loginname", "");
		patientAccountNo = "";
		mTitleTV.setText("选择患者");
		// The add-patient row is hidden on this screen, so the add_patient branch of click is
		// reached only if the view is shown again.
		addPatientTV.setVisibility(View.GONE);
		requestQueue = Volley.newRequestQueue(context);
		latestQueryDate = sharedata
				.getString("lastdatetoupdatepatientlist",
						UtilDate.formateDateToString(new Date(),
								UtilDate.SOMEDATEANDTIME_EN));
		// Receivers go on the activity context and are removed one by one in onDestroy.
		registerContactReceiver();
		new InitViewTask().execute();
	}

	/**
	 * Listens for three actions: new, updated and deleted patients. NewPatientReceiver also checks
	 * a broadcastID extra, so it reacts only to broadcasts tagged 2.
	 */
	private void registerContactReceiver() {
		this.newPatientReceiver = new NewPatientReceiver();
		this.updatePatientReceiver = new UpdatePatientReceiver();
		this.deletePatientReceiver = new DeletePatitentReceiver();
		IntentFilter intentFilter = new IntentFilter(
				"chat.newpatientDoctor");
		context.registerReceiver(newPatientReceiver, intentFilter);
		IntentFilter updateFilter = new IntentFilter();
		updateFilter.addAction("action.updatePatient");
		context.registerReceiver(updatePatientReceiver, updateFilter);
		IntentFilter deleteFilter = new IntentFilter();
		deleteFilter.addAction("action.deletePatient");
		context.registerReceiver(deletePatientReceiver, deleteFilter);
	}

	/**
	 * The back button finishes with no result set. Add-patient opens NewPatientActivity with
	 * broadcastID 2, the same tag NewPatientReceiver accepts, and onActivityResult handles the
	 * reply under request code 1.
	 */
	public void click(View view) {
		switch (view.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.add_patient:
			Intent intent = new Intent();
			intent.putExtra("broadcastID", 2);
			intent.setClass(context, NewPatientActivity.class);
			startActivityForResult(intent, 1);
			break;
		}
	}

	/**
	 * Builds a fresh adapter over lists instead of notifying the old one, so any added or removed
	 * rows are redrawn. The title shows the count only when it is non-zero: with 5 patients it
	 * reads "患者  ( 5 )".
	 */
	private void refreshPatientList() {
		if (lists.size() > 0)
			mTitleTV.setText("患者" + "  ( " + lists.size() + " )");
		doctorListAdapter = new PatientPickAdapter(this, lists, 2, handler,
				doctorAccountNo, pickPatient);
		patientslist.setAdapter(doctorListAdapter);
	}

	/**
	 * Runs for message 2. By then onSuccess has already replaced lists on the UI thread, so
	 * initView binds the merged list. The downloaded patients are then written to the database on
	 * a separate thread, tagged with this doctor's account.
	 */
	private void afterLoadedPatients(final ArrayList<Patient> patients) {
		Log.e("接口返回的患者数", patients.size() + "===");
		initView();
		new Thread() {
			@Override
			public void run() {
				synchronized (patients) {
					// The copy is taken while holding the list's lock, so the save loop walks a
					// stable snapshot.
					List<Patient> ps = new ArrayList<Patient>(patients);
					if (ps != null && ps.size() > 0) {
						for (Patient patient : ps) {
							patient.setDoctorAccountNo(doctorAccountNo);
							// savePatient deletes any row with the same accountNo before
							// inserting, so a download replaces stale copies instead of
							// duplicating them.
							savePatient(patient);
						}
					}
				}
				super.run();
			}
		}.start();
	}

	private void resetListAdapter() {
		patientslist.setAdapter(doctorListAdapter);
	}

	private void notifyPatientListChanged() {
		doctorListAdapter.notifyDataSetChanged();
	}

	/**
	 * Message 11 arrives after LoadActualPatientThread finishes. It closes the dialog opened in
	 * loadActualPatient, then hands the result back.
	 */
	private void afterLoadedActualPatient() {
		hideLoadingDialog();
		returnTo();
	}

	// 转义 SQL 字符串字面量中的单引号
	private static String sqlEscape(String value) {
		// Doubling each quote keeps a value inside its SQL literal: O'Neil becomes O''Neil, and
		// null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Runs on the AsyncTask background thread. Each patient gets pingyin and pingyinOrderNo. A
	 * stored value starting with A–Z keeps its text, and getPingYinOrderNo gives 1–26. Any other
	 * stored value becomes "{}" with order 27. A blank value is derived from fullName through
	 * getPingYin.
	 */
	private void loadPatient() {
		try {
			lists = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='"
					+ sqlEscape(doctorAccountNo) + "'");
			for (Patient patient : lists) {
				if (patient.getPingyin() != null
						&& !patient.getPingyin().equals("")) {
					String letter = patient.getPingyin();
					String pinying = letter.toUpperCase().trim();
					if (pinying.toCharArray().length > 0) {
						char initial = pinying.toCharArray()[0];
						if (initial >= 'A' && initial <= 'Z') {
							patient.setPingyinOrderNo(getPingYinOrderNo(letter));
						} else {
							patient.setPingyin("{}");
							patient.setPingyinOrderNo(27);
						}
					} else {
						patient.setPingyin("{}");
						patient.setPingyinOrderNo(27);
					}
				} else if (patient.getFullName() != null) {
					String py = getPingYin(patient.getFullName());
					patient.setPingyin(py);
					patient.setPingyinOrderNo(getPingYinOrderNo(py));
				} else {
					patient.setPingyin("{}");
					patient.setPingyinOrderNo(27);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			lists = new ArrayList<Patient>();
		}
		if (lists.size() > 0) {
			// '{' comes after every letter in UTF-16, so "{}" entries sort after the lettered
			// names, and ContentComparator places null pingyin last.
			Collections.sort(lists, new ContentComparator());
			int size = lists.size();
			if (size > 0) {
				// Moves order-0 entries from the head to the tail one at a time. The counter caps
				// the loop at size passes, so it ends even when every entry has order 0.
				int i = 0;
				while (lists.get(0) != null
						&& lists.get(0).getPingyinOrderNo() == 0 && i < size) {
					Patient patient = lists.get(0);
					lists.remove(patient);
					lists.add(patient);
					i++;
				}
			}
		}
	}

	/**
	 * Three request codes are handled. Code 1 is a patient created in NewPatientActivity, which
	 * opens PatientRecordActivity under code 27. Code 27 passes that screen's result straight up
	 * and finishes. Code 56 is a contact chosen in InviteContactActivity, returned as "patient".
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
			Patient patient = (Patient) data.getSerializableExtra("patient");
			if (patient != null) {
				// Clearing the per-doctor update date stored under "patientlistupdatedate2" plus
				// the account marks the cached list as stale after a patient is added.
				sharedata
						.edit()
						.putString("patientlistupdatedate2" + doctorAccountNo,
								"").commit();
				// Reuses this screen's own launch Intent, so the caller's extras travel on to
				// PatientRecordActivity with the patient added.
				Intent intent = getIntent();
				intent.putExtra("doctorAccountNo", doctorAccountNo);
				intent.putExtra("patientAccountNo", patient.getAccountNo());
				intent.putExtra("userId", patient.getAccountNo());
				intent.putExtra("patient", patient);
				intent.putExtra("guest", patient.getGuest() + "");
				Bundle bundle = new Bundle();
				bundle.putSerializable("patient", patient);
				intent.putExtras(bundle);
				intent.setClass(context, PatientRecordActivity.class);
				startActivityForResult(intent, 27);
			}
		} else if (requestCode == 27 && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		} else if (requestCode == 56 && resultCode == RESULT_OK && data != null) {
			Intent intent = new Intent();
			intent.putExtra("patient",
					(Patient) data.getSerializableExtra("contactPatient"));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Binds lists and wires taps. Position 1 finishes the screen, and position 2 opens
	 * InviteContactActivity for a contact. Later positions read the item at position - 1, so a tap
	 * at position 5 reads item 4.
	 */
	private void initView() {
		try {
			doctorListAdapter = new PatientPickAdapter(this, lists, 2, handler,
					doctorAccountNo, pickPatient);
			patientslist.setAdapter(doctorListAdapter);
			patientslist.setOnScrollListener(this);
			patientslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent();
					if (position == 1) {
						if (pickPatient) {
							finish();
						} else {
							intent.setClass(context, PatientGroupActivity.class);
							startActivity(intent);
						}
					} else if (position == 2) {
						if (pickPatient) {
							intent.putExtra("opt", "forPrescription");
							intent.setClass(context, InviteContactActivity.class);
							startActivityForResult(intent, 56);
						}
					} else if (position > 2) {
						patient = (Patient) parent.getItemAtPosition(position - 1);
						if (patient != null && patient.getAccountNo() != null
								&& !patient.getAccountNo().equals("")) {
							// A "patientreport" account is a fixed entry that opens
							// ReportToDoctorActivity instead of selecting a patient.
							if (TextUtils.equals(patient.getAccountNo(),
									"patientreport")) {
								intent.setClass(context, ReportToDoctorActivity.class);
								startActivity(intent);
							} else {
								patientAccountNo = patient.getAccountNo();
								loadActualPatient(patient);
							}
						}
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs a blocking post off the main thread. When the server answers ACK with records, it drops
	 * the cached rows for this patient and saves the new ones. Any JSON or network exception lands
	 * in the catch. If nothing was collected, the cached rows are used instead.
	 */
	private class LoadActualPatientThread extends Thread {
		@Override
		public void run() {
			try {
				if (TextUtils.isEmpty(patientAccountNo)) {
					return;
				}
				if (TextUtils.isEmpty(doctorAccountNo)) {
					return;
				}
				Map<String, String> params = new HashMap<String, String>();
				params.put("doctorAccountNo", doctorAccountNo);
				params.put("patientAccountNo", patientAccountNo);
				String result = WebRequestUtils.getInstance(
						getApplicationContext()).synPost(
						"https://m.clinic.example/gateway/getDoctorActualPatientsV2.action", params);
				if (result != null && result.length() > 0) {
					JSONObject json = new JSONObject(result);
					String errorCode = json.getString("errorCode");
					if (errorCode != null && errorCode.equals("ACK")) {
						JSONArray patients = json.getJSONArray("actualPatients");
						if (patients != null && patients.length() > 0) {
							// Clearing both the in-memory list and the stored rows before saving
							// keeps the two the same and stops a second tap from piling up
							// duplicates.
							actualPatientList.clear();
							deleteActualPatient();
							for (int i = 0; i < patients.length(); i++) {
								JSONObject obj = patients.getJSONObject(i);
								ActualPatient actualPatient = new Gson().fromJson(
										obj.toString(), ActualPatient.class);
								if (actualPatient != null) {
									actualPatient
											.setPatientAccountNo(patientAccountNo);
									actualPatientList.add(actualPatient);
									finalDb.save(actualPatient);
								}
							}
						}
						// The patient object is read even when the records array is empty, so the
						// tapped patient's details are still refreshed.
						JSONObject pobj = json.getJSONObject("patient");
						patient.setFullName(pobj.getString("fullName"));
						patient.setSex(pobj.getString("sex"));
						patient.setAge(pobj.getInt("age"));
						patient.setMobile(pobj.getString("mobile"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (actualPatientList.size() <= 0) {
				loadActualPatientsFromLocal();
			}
			// Reached after the try block completes or throws. Code 11 moves back to the UI thread
			// to close the dialog and return.
			handler.sendEmptyMessage(11);
			super.run();
		}
	}

	/**
	 * The loading dialog shown here is hidden in afterLoadedActualPatient once message 11 arrives.
	 */
	private void loadActualPatient(Patient p) {
		showLoadingDialog();
		new LoadActualPatientThread().start();
	}

	/**
	 * Puts the tapped patient, its account numbers and the actual-patient list into the launch
	 * Intent and returns it as an OK result. entryClass tells the caller which screen made the
	 * pick.
	 */
	private void returnTo() {
		Intent intent = getIntent();
		intent.putExtra("doctorAccountNo", doctorAccountNo);
		intent.putExtra("patientAccountNo", patientAccountNo);
		intent.putExtra("userId", patient.getAccountNo());
		intent.putExtra("patient", patient);
		intent.putExtra("actualPatientList", actualPatientList);
		intent.putExtra("guest", patient.getGuest() + "");
		intent.putExtra("noNeedPhoto", true);
		intent.putExtra("entryClass", "PrescribePatientPickActivity");
		setResult(RESULT_OK, intent);
		finish();
	}

	private void deleteActualPatient() {
		try {
			// Without an account there is no row to match, so nothing is deleted.
			if (TextUtils.isEmpty(patientAccountNo)) {
				return;
			}
			finalDb.deleteByWhere(
					ActualPatient.class,
					"patientAccountNo='" + sqlEscape(patientAccountNo) + "'");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the cached records for the current patient, newest actualPatientId first. A null
	 * result becomes an empty list, so returnTo always has a list to send.
	 */
	@SuppressWarnings("unchecked")
	private void loadActualPatientsFromLocal() {
		try {
			actualPatientList = (ArrayList<ActualPatient>) finalDb
					.findAllByWhere(
							ActualPatient.class,
							"patientAccountNo='" + sqlEscape(patientAccountNo) + "'",
							"actualPatientId desc");
			if (actualPatientList == null) {
				actualPatientList = new ArrayList<ActualPatient>();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writing false means onPostExecute skips the summary request on later entries, unless the
	 * flag is set true again.
	 */
	public void onStop() {
		sharedata.edit().putBoolean("isFirstPatientList", false).commit();
		super.onStop();
	}

	/**
	 * Each receiver is unregistered once and nulled, so a repeated call does not unregister it
	 * twice.
	 */
	public void onDestroy() {
		if (newPatientReceiver != null) {
			context.unregisterReceiver(newPatientReceiver);
			newPatientReceiver = null;
		}
		if (this.updatePatientReceiver != null) {
			context.unregisterReceiver(updatePatientReceiver);
			updatePatientReceiver = null;
		}
		if (this.deletePatientReceiver != null) {
			context.unregisterReceiver(deletePatientReceiver);
			deletePatientReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Quietly does nothing when the account is empty or no network is available. Otherwise it
	 * posts asynchronously, and the reply comes back to onSuccess through this activity's
	 * CallBack.
	 */
	private void getData(Context context, String accountNo) {
		if (accountNo == null || "".equals(accountNo)) {
			return;
		} else {
			if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
				return;
			}
			Map<String, String> map = new HashMap<String, String>();
			map.put("doctorAccountNo", doctorAccountNo);
			map.put("latestQueryDate", latestQueryDate);
			WebRequestUtils.getInstance(getApplicationContext()).asynPost(
					"https://m.clinic.example/gateway/getDoctorPatients.action",
					map, this);
		}
	}

	/**
	 * Asks for a per-patient summary. onSuccess checks it against lists and either patches account
	 * numbers and guest flags or falls back to a full fetch.
	 */
	public void updatePatientState() {
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("doctorAccountNo", doctorAccountNo);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost(
				"https://m.clinic.example/gateway/getDoctorPatientsSummary.action",
				map, this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view,
			int scrollState) {
		// The non-short-circuit | still gives the right boolean. The adapter learns whether the
		// list is moving so it can change how it fills rows during touch scrolls and flings.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL | scrollState == SCROLL_STATE_FLING) {
			if (doctorListAdapter != null) {
				doctorListAdapter.setScroll(true);
			}
		} else if (scrollState == SCROLL_STATE_IDLE) {
			if (doctorListAdapter != null) {
				doctorListAdapter.setScroll(false);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// When the last row is visible, for example first 10 plus 8 visible equals 18 total,
		// scrolling counts as finished even before the idle state arrives.
		if (firstVisibleItem + visibleItemCount == totalItemCount
				&& totalItemCount > 0) {
			doctorListAdapter.setScroll(false);
		}
	}

	public void onPause() {
		super.onPause();
	}

	/**
	 * Reads the database in the background, then sets up the UI. It binds the list and the
	 * SideBar, asks for the summary when isFirstPatientList is true, and asks for the full list
	 * when the cache came back empty.
	 */
	class InitViewTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			loadPatient();
			return null;
		}

		protected void onPostExecute(Void result) {
			initView();
			if (sharedata.getBoolean("isFirstPatientList", false)) {
				updatePatientState();
			}
			indexBar.setListView(patientslist);
			indexBar.setTextView(selectorTV);
			if (lists != null && lists.size() == 0) {
				getData(context, doctorAccountNo);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Reacts only to patients already in lists. It fetches the fresh record on a new thread and
	 * computes its sort key the same way as loadPatient. On the UI thread it then removes the old
	 * row and inserts the new one at its pinyin position.
	 */
	private class UpdatePatientReceiver extends BroadcastReceiver {
		public void onReceive(Context receiverContext, Intent intent) {
			Log.e("更新患者广播", "启动");
			final String patientAccountNo = intent
					.getStringExtra("patient");
			if (patientAccountNo != null) {
				boolean isUpdate = false;
				for (Patient p : lists) {
					if (p != null && p.getAccountNo() != null) {
						if (patientAccountNo.equals(p.getAccountNo())) {
							isUpdate = true;
							break;
						}
					}

				}
				if (isUpdate)
					new Thread() {
						@Override
						public void run() {
							try {
								Map<String, String> params = new HashMap<String, String>();
								params.put("fromAccountNo", patientAccountNo);
								params.put("doctorAccountNo", doctorAccountNo);
								String response = WebRequestUtils
										.getInstance(getApplicationContext())
										.synPost(
												"https://m.clinic.example/gateway/getPatient.action",
												params);
								Gson gson = new Gson();
								com.brivolia.model.Result result = gson.fromJson(response,
										com.brivolia.model.Result.class);
								if (result != null && result.getErrorCode() != null
										&& "ACK".equals(result.getErrorCode())) {
									Patient patient = gson.fromJson(
											response, Patient.class);
									if (patient != null) {
										Log.e("patient!=null", "来自网络");
										String letter = patient.getPingyin();
										if (letter != null
												&& !letter.equals("")
												&& !letter.equals("null")) {
											String pinying = letter
													.toUpperCase().trim();
											if (pinying.toCharArray().length > 0) {
												char initial = pinying
														.toCharArray()[0];
												if (initial >= 'A' && initial <= 'Z') {
													patient.setPingyinOrderNo(getPingYinOrderNo(letter));
												} else {
													patient.setPingyin("{}");
													patient.setPingyinOrderNo(27);
												}
											} else {
												patient.setPingyin("{}");
												patient.setPingyinOrderNo(27);
											}
										} else if (patient.getFullName() != null) {
											letter = getPingYin(patient
													.getFullName());
											
											Log.e("拼音调用", letter);
											patient.setPingyin(letter);
											patient.setPingyinOrderNo(getPingYinOrderNo(letter));
										} else {
											patient.setPingyin("{}");
											patient.setPingyinOrderNo(27);
										}
										final String sortLetter = letter;
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// Breaking right after the removal stops the
												// for-each loop before the iterator sees the changed
												// list.
												for (Patient p : lists) {
													if (patientAccountNo.equals(p.getAccountNo())) {
														lists.remove(p);
														break;
													}
												}
												synchronized (lists) {
													if (lists != null) {
														if (lists.size() == 0) {
															lists.add(patient);
														} else {
															int listSize = lists
																	.size();
															// Skips entries whose pingyin sorts before the new
															// key and inserts before the first one that does
															// not. For keys A, C, D, a new B skips index 0 and
															// goes in at index 1, while a new E is appended
															// after the last entry. Each insertion posts message
															// 1 to rebuild the adapter.
															for (int i = 0; i < listSize; i++) {
																if (sortLetter
																		.compareTo(lists
																				.get(i)
																				.getPingyin()) > 0) {// 按照首字母从小到大排序
																	if (i == listSize - 1) {// 集合中的最后一个
																		lists.add(patient);
																		handler.sendEmptyMessage(1);
																		patient.setDoctorAccountNo(doctorAccountNo);
																	}
																} else {
																	if (!patient
																			.getAccountNo()
																			.equals(lists
																					.get(i)
																					.getAccountNo())) {
																		lists.add(
																				i,
																				patient);
																		handler.sendEmptyMessage(1);
																		patient.setDoctorAccountNo(doctorAccountNo);
																		break;
																	}
																}
															}
														}

													}

												}
											}
										});
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							super.run();
						}
					}.start();
			}
		}
	}

	/**
	 * Handles broadcasts tagged broadcastID 2 for patients not yet in lists. The patient is
	 * fetched through Volley, whose callbacks run on the main thread, so the save and the sorted
	 * insertion run there as well.
	 */
	private class NewPatientReceiver extends BroadcastReceiver {
		public void onReceive(Context receiverContext, Intent intent) {
			if (intent.getIntExtra("broadcastID", -1) != 2)
				return;
			Log.e("新增患者广播2", "启动");
			final String patientAccountNo = intent.getStringExtra("patient");
			Log.e("新增患者号", patientAccountNo + "   ====");
			if (patientAccountNo != null) {
				boolean isAdd = false;
				for (Patient patient : lists) {
					if (patient != null && patient.getAccountNo() != null) {
						if (patientAccountNo.equals(patient.getAccountNo())) {
							isAdd = true;
							Log.e("新增患者", "不可以新增");
							break;
						}
					}
				}
				if (!isAdd) {
					Log.e("新增患者", "可以新增");
					StringRequest stringRequest = new StringRequest(
							Request.Method.POST,
							"https://m.clinic.example/gateway/getPatient.action",
							new Response.Listener<String>() {
								@Override
								public void onResponse(String response) {
									Gson gson = new Gson();
									com.brivolia.model.Result result = gson
											.fromJson(
													response,
													com.brivolia.model.Result.class);
									if (result != null
											&& result.getErrorCode() != null
											&& "ACK".equals(result
													.getErrorCode())) {
										Patient patient = gson.fromJson(response,
												Patient.class);
										if (patient != null) {
											Log.e("patient!=null", "来自网络");
											String letter = patient.getPingyin();
											if (letter != null
													&& !letter.equals("")
													&& !letter.equals("null")) {
												String pinying = letter
														.toUpperCase().trim();
												if (pinying.toCharArray().length > 0) {
													char initial = pinying
															.toCharArray()[0];
													if (initial >= 'A' && initial <= 'Z') {
														patient.setPingyinOrderNo(getPingYinOrderNo(letter));
													} else {
														patient.setPingyin("{}");
														patient.setPingyinOrderNo(27);
													}
												} else {
													patient.setPingyin("{}");
													patient.setPingyinOrderNo(27);
												}
											} else if (patient.getFullName() != null) {
												letter = getPingYin(patient.getFullName());
												
												Log.e("拼音调用", letter);
												patient.setPingyin(letter);
												patient.setPingyinOrderNo(getPingYinOrderNo(letter));
											} else {
												patient.setPingyin("{}");
												patient.setPingyinOrderNo(27);
											}
											// The doctor account is set before saving, so
											// loadPatient's doctorAccountNo query finds this row
											// on the next launch.
											patient.setDoctorAccountNo(doctorAccountNo);
											Log.e("新增患者信息",
													"" + patient.toString());
											savePatient(patient);
											Log.e("新增患者信息插入数据库", "成功");
											synchronized (lists) {
												if (lists != null) {
													if (lists.size() == 0) {
														lists.add(patient);
													} else {
														int listSize = lists
																.size();
														// Uses the same sorted-insert walk as
														// UpdatePatientReceiver: skip smaller keys, insert
														// before the first key that is not smaller, or
														// append after the last.
														for (int i = 0; i < listSize; i++) {
															Log.e(letter,
																	lists.get(i)
																			.getPingyin());
															if (letter
																	.compareTo(lists
																			.get(i)
																			.getPingyin()) > 0) {// 按照首字母从小到大排序
																if (i == listSize - 1) {// 集合中的最后一个
																	lists.add(patient);
																	handler.sendEmptyMessage(1);
																}
															} else {
																if (!patient
																		.getAccountNo()
																		.equals(lists
																				.get(i)
																				.getAccountNo())) {
																	lists.add(
																			i,
																			patient);
																	handler.sendEmptyMessage(1);
																	break;
																}
															}
														}
													}

												}
											}
										}
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// On failure the user gets a short toast, and lists and the
									// database stay as they were.
									Toast.makeText(context, "加载新患者失败",
											Toast.LENGTH_SHORT).show();
								}
							}) {
						@Override
						protected Map<String, String> getParams()
								throws AuthFailureError {
							Map<String, String> params = new HashMap<String, String>();
							params.put("doctorAccountNo", doctorAccountNo);
							params.put("fromAccountNo", patientAccountNo);
							params.put("partner", "APP");
							// The sign is the uppercase hex MD5 of the key/value pairs joined in a
							// fixed order, doctorAccountNo, fromAccountNo and partner, followed by
							// a constant suffix. Changing any value or the order changes the
							// digest.
							String signSource = "doctorAccountNo"
									+ doctorAccountNo + "fromAccountNo"
									+ patientAccountNo
									+ "partnerAPP" + "SIGN_SECRET_PLACEHOLDER";
							String md5 = new String(Hex.encodeHex(DigestUtils
									.md5(signSource.getBytes())));
							params.put("sign", md5.toUpperCase());
							return params;
						}
					};
					requestQueue.add(stringRequest);
				}
			}
		}
	}

	/**
	 * Removes the matching row from the in-memory list only, then posts message 1 so the adapter
	 * is rebuilt without it. Breaking right after the removal keeps the for-each from going on
	 * over the changed list.
	 */
	private class DeletePatitentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context receiverContext, Intent intent) {
			Log.e("删除患者广播", "启动");
			String patientAccountNo = intent.getStringExtra("patient");
			Log.e("需要删除的患者", patientAccountNo + "  =====");
			if (patientAccountNo != null) {
				for (Patient patient : lists) {
					if (patient != null && patient.getAccountNo() != null) {
						if (patientAccountNo.equals(patient.getAccountNo())) {
							Log.e("需要删除的患者", patientAccountNo);
							Log.e("页面删除成功", "成功");
							lists.remove(patient);
							Log.e("已经删除的患者", patient.getFullName());
							handler.sendEmptyMessage(1);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Builds initials: each Chinese character gives the first letter of its first pinyin reading,
	 * and pinyin4j returns null for other characters, which are kept as they are. "张三" gives "zs",
	 * then "ZS". A result that does not start with A–Z, such as "3号" giving "3H", becomes "{}".
	 */
	private String getPingYin(String inputString) {
		String output = "";
		for (int i = 0; i < inputString.length(); i++) {
			char c = inputString.charAt(i);
			String[] temp = PinyinHelper.toHanyuPinyinStringArray(c);
			if (temp != null) {
				output += temp[0].charAt(0);
			} else {
				output += c;
			}
		}

		String letter = output.toUpperCase().trim();
		if (letter.toCharArray().length > 0) {
			char initial = letter.toCharArray()[0];
			if (initial >= 'A' && initial <= 'Z') {
				return letter;
			}
		}
		return "{}";
	}

	/**
	 * Maps an uppercase initial to its alphabet position: 'A' (65) minus 64 gives 1, and 'Z' gives
	 * 26. Null, empty or other initials give 27, which sorts after all letters.
	 */
	private int getPingYinOrderNo(String pinying) {
		if (pinying == null || pinying.equals("")) {
			return 27;
		}
		pinying = pinying.trim();

		char initial = pinying.toCharArray()[0];
		if (initial >= 'A' && initial <= 'Z') {
			return  initial - 64;
		} else {
			return 27;
		}
	}

	/**
	 * Null pingyin sorts after everything else. Other values use plain String order, which also
	 * puts "{}" after names that start with uppercase letters.
	 */
	private class ContentComparator implements Comparator<Patient> {

		@Override
		public int compare(Patient lhs, Patient rhs) {
			if (lhs.getPingyin() == null) {
				return 1;
			}
			if (rhs.getPingyin() == null) {
				return -1;
			}
			return lhs.getPingyin().compareTo(rhs.getPingyin());
		}
	}

	/**
	 * Sends each reply to the handler for its URL. A full-list ACK merges server and cached
	 * patients on a worker thread. A summary ACK patches account numbers and guest flags.
	 */
	@Override
	public void onSuccess(String url, String data) {
		if (TextUtils.equals(url, "https://m.clinic.example/gateway/getDoctorPatients.action")) {
			Log.e("获取患者列表", data);
			final PatientList patientList = new Gson().fromJson(data,
					PatientList.class);
			if (patientList != null && patientList.getErrorCode() != null
					&& patientList.getErrorCode().equals("ACK")) {
				new Thread() {
					@Override
					public void run() {
						String nowDate = UtilDate.formateDateToString(
								new Date(), UtilDate.SOMEDATEANDTIME_EN);
						sharedata.edit()
								.putString("lastdatetoupdatepatientlist", nowDate)
								.commit();
						ArrayList<Patient> deletedPatients = patientList
								.getDeletedPatients();
						ArrayList<Patient> patients = patientList.getPatients();
						// Both deleted and returned patients are removed from the database first.
						// Then the re-query finds only the untouched rows, and the returned
						// patients are appended as their current versions.
						for (Patient patient : deletedPatients) {
							Log.e("被动删除患者1", patient.getFullName());
							try {
								finalDb.delete(patient);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						for (Patient patient : patients) {
							Log.e("被动删除患者2", patient.getFullName());
							try {
								finalDb.delete(patient);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						List<Patient> ps = finalDb.findAllByWhere(
								Patient.class, "doctorAccountNo='"
										+ sqlEscape(doctorAccountNo) + "'");
						ps.addAll(patients);
						for (int i = 0; i < ps.size(); i++) {
							Patient patient = ps.get(i);
							if (patient != null) {
								String letter = patient.getPingyin();
								if (letter != null && !letter.equals("")
										&& !letter.equals("null")) {
									if ("{}".equals(letter.trim())) {
										letter = getPingYin(letter);
									}
									String pinying = letter.toUpperCase()
											.trim();
									if (pinying.toCharArray().length > 0) {
										char initial = pinying.toCharArray()[0];
										if (initial >= 'A' && initial <= 'Z') {
											patient.setPingyinOrderNo(getPingYinOrderNo(letter));
										} else {
											patient.setPingyin("{}");
											patient.setPingyinOrderNo(27);
										}
									} else {
										patient.setPingyin("{}");
										patient.setPingyinOrderNo(27);
									}
								} else if (patient.getFullName() != null) {
									String py = getPingYin(patient.getFullName());
									Log.e("拼音调用", py);
									patient.setPingyin(py);
									patient.setPingyinOrderNo(getPingYinOrderNo(py));
								} else {
									patient.setPingyin("{}");
									patient.setPingyinOrderNo(27);
								}
							}
						}
						// Sorts the merged list. The loop after it moves trailing order-0 entries
						// to the front one at a time.
						Collections.sort(ps, new ContentComparator());

						int size = ps.size();
						if (size > 0) {
							while (size - 1 >= 0
									&& ps.get(size - 1) != null
									&& ps.get(size - 1).getPingyinOrderNo() == 0) {
								if (size <= 0)
									break;
								Patient patient = ps.get(size - 1);
								ps.remove(patient);
								ps.add(0, patient);
							}
						}
						// Posted before message 2 from this same thread, so the main queue
						// replaces the contents of lists before afterLoadedPatients rebinds the
						// adapter.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								lists.clear();
								lists.addAll(ps);
							}
						});
						// Only the server's patients travel with message 2. afterLoadedPatients
						// saves them, since they were removed from the database above.
						handler.obtainMessage(2, patients).sendToTarget();
						sharedata
								.edit()
								.putString(
										"patientlistupdatedate2"
												+ doctorAccountNo, today)
								.commit();
						super.run();
					}
				}.start();
			}
		} else if (TextUtils.equals(url , "https://m.clinic.example/gateway/getDoctorPatientsSummary.action")) {
			Log.e("成功获取医生所属患者的状态", "成功获取医生所属患者的状态");
			final PatientState patientState = new Gson().fromJson(data,
					PatientState.class);
			String errorCode = patientState.getErrorCode();
			if (!TextUtils.isEmpty(errorCode) && errorCode.equals("ACK")) {
				new Thread() {
					@Override
					public void run() {
						FinalDb db = MotherFuckerSqlTools.getDB();
						// A count mismatch means patients were added or removed, so a full fetch
						// replaces the field-by-field patch.
						if (patientState.getPatients().size() != lists.size()) {
							getData(context, doctorAccountNo);
							return;
						}
						for (PatientState.State state : patientState.getPatients()) {
							for (Patient p : lists) {
								if (p.getAccountNo().equals(
										state.getInitAccountNo())) {
									String newPatientAccountNo = state
											.getAccountNo();
									int guest = state.getGuest();
									// Skips entries with no new account and an unchanged guest
									// flag, so only changed rows are written.
									if (TextUtils.equals(newPatientAccountNo,
											"") && p.getGuest() == guest) {
										Log.e("更新", "无需修改");
										continue;
									}
									Log.e("网络请求的患者", state.getAccountNo() + "---"
											+ state.getInitAccountNo() + "---"
											+ state.getGuest());
									Log.e("数据库保存的患者(前)", p.getAccountNo() + "---"
											+ p.getGuest());
									// The old account is kept before the overwrite because the
									// update's WHERE clause has to match the row as stored.
									String initAccountNo = p.getAccountNo();
									if (!TextUtils
											.isEmpty(newPatientAccountNo)) {
										initAccountNo = p.getAccountNo();
										p.setAccountNo(newPatientAccountNo);
									}
									Log.e("state.guest", guest + "");
									Log.e("p.guest", p.getGuest() + "");
									p.setGuest(guest);
									db.update(p, "accountNo='"
											+ sqlEscape(initAccountNo) + "'");
									Log.e("数据库保存的患者(后)", p.getAccountNo() + "---"
											+ p.getGuest());
									Log.e("更新", "更新");
								}
							}
						}
						// The patient objects were changed in place, so message 4 only has to
						// notify the adapter.
						handler.sendEmptyMessage(4);
					}
				}.start();
			}
		}
	}

	/**
	 * Failed requests are ignored, so the screen keeps showing its local data and nothing is
	 * retried.
	 */
	@Override
	public void onFailure(String error) {

	}

	@Override
	public void onLoading(long transferredBytes, long totalSize) {

	}

	/**
	 * Works as an upsert keyed on accountNo: every row with that account is deleted, then the
	 * patient is inserted as a new row.
	 */
	private void savePatient(Patient mPatient) {
		String patientAccountNo = mPatient.getAccountNo();
		finalDb.deleteByWhere(Patient.class, "accountNo='" + sqlEscape(patientAccountNo)
				+ "'");
		finalDb.save(mPatient);
	}
}
