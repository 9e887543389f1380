/*
 * Shows the logged-in doctor's patients in a list indexed by the first letter of each name's
 * pinyin. The list has two modes: browsing, where tapping a patient opens that patient's record,
 * and picking, set by newIntent, where one patient is handed back through setResult. onCreate
 * reads the doctor from shared preferences, fills lists from the local FinalDb table sorted by a
 * pinyin-initials key, binds a PatientPickAdapter, then asks the server for changes since the
 * stored timestamp. Replies arrive through the WebRequestUtils callbacks; database work runs on
 * worker threads, while list swaps and adapter rebuilds go back to the main thread through
 * MyHandler messages or posted runnables. Four broadcast receivers add, refresh, remove or mark as
 * invited single patients in the same lists object that every adapter displays.
 */
package com.brivolia.doctor.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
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
import com.google.gson.JsonSyntaxException;
import com.brivolia.application.MyApplication;
import com.brivolia.doctor.adapter.PatientPickAdapter;
import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.model.Doctor;
import com.brivolia.model.Patient;
import com.brivolia.model.PatientList;
import com.brivolia.model.PatientState;
import com.brivolia.model.Result;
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

/**
 * 医生端患者列表
 */
public class PatientListActivity extends BaseActivity implements AbsListView.OnScrollListener, WebRequestUtils.CallBack<String> {

    /**
     * The click attribute routes taps on each annotated view to click(View), where only the back
     * arrow has its own case.
     */
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView mBackIV;
    @ViewInject(id = R.id.title_tv)
    private TextView mTitleTV;
    @ViewInject(id = R.id.patient_list)
    private ListView patientlistView;
    @ViewInject(click = "click", id = R.id.sideBar)
    private SideBar indexBar;
    @ViewInject(click = "click", id = R.id.doctorlist_iv_select_city)
    private ImageView selectCityIV;
    @ViewInject(click = "click", id = R.id.selector_tv)
    private TextView selectorTV;
    @ViewInject(click = "click", id = R.id.add_patient)
    private RelativeLayout addPatientRL;

    /**
     * Main-thread handler for list and adapter changes requested by worker threads and network
     * callbacks; it is also handed to every PatientPickAdapter this class creates.
     */
    private MyHandler handler;

    private NewPatientReceiver newPatientReceiver;
    private UpdatePatientReceiver updatePatientReceiver;
    private DeletePatientReceiver deletePatientReceiver;
    private InvitePatientReceiver invitePatientReceiver;
    private Context context;
    /**
     * The displayed list, passed by reference into each new adapter. Worker threads read it, and
     * several writes lock on it. onSuccess and UpdatePatientReceiver post their swaps and inserts
     * to the main thread instead of writing from the worker.
     */
    private List<Patient> lists;
    private PatientPickAdapter doctorListAdapter;

    private FinalDb finalDb;
    /**
     * Preferences file "data". It holds loginname, the cached doctor JSON under "doctor" plus the
     * account, the last fetch timestamp and a per-doctor update date.
     */
    private SharedPreferences sharedata;
    /**
     * Empty when no login name is stored; in that case fetchPatientList returns without sending a
     * request.
     */
    private String doctorAccountNo = "";
    /**
     * Sent to the server as latestQueryDate; read from the timestamp that
     * updateFetchPatientListTimestamp writes after a sync that returned patients.
     */
    private String latestQueryDate;
    /**
     * Date-only string stored under "patientlistupdatedate2" plus the account after each
     * successful list fetch.
     */
    private String today;
    private boolean isUpdating;
    /**
     * Stays null when no cached JSON exists or it fails to parse; shareToPatient then does
     * nothing.
     */
    private Doctor doctor;


    /**
     * Volley queue used only by NewPatientReceiver; the other requests go through WebRequestUtils.
     */
    private RequestQueue requestQueue;


    private static final String IS_PICK_PATIENT_KEY = "IS_PICK_PATIENT_KEY";
    /**
     * When true, the list runs in pick mode: showOption 2, row taps go to handlePickPatient, and a
     * chosen Patient is returned as the "patient" result extra.
     */
    private boolean pickPatient = false;

    /**
     * Static, with only a WeakReference to the activity, so queued messages do not keep a finished
     * activity reachable.
     */
    static class MyHandler extends Handler {
        WeakReference<PatientListActivity> mActivity;

        MyHandler(PatientListActivity activity) {
            mActivity = new WeakReference<PatientListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PatientListActivity activity = mActivity.get();

            // 0x01 rebuilds the adapter and title, 2 takes newly fetched patients, 0x03 rebinds
            // the current adapter, 0x04 only notifies it, and 0x37 opens the share screen.
            switch (msg.what) {
                case 0x01:
                    Log.e("页面刷新", "页面刷新");
                    activity.refreshPatientList();
                    break;

                // msg.obj must be an ArrayList<Patient>. onSuccess sends it right after posting
                // the list swap.
                case 2:

                    activity.initNewPatient(msg.obj);
                    break;
                case 0x03:
                    activity.resetPatientListAdapter();
                    break;
                case 0x04:
                    activity.notifyPatientListRefresh();
                    break;

                // Expects a Serializable Patient stored under "patient" in the message's data
                // Bundle, not in msg.obj.
                case 0X37:
                    activity.shareToPatient((Patient) msg.getData().getSerializable("patient"));
                    break;
            }
        }
    }

    /**
     * Builds the launch intent; pass pickPatient true to start the screen in pick mode, which
     * returns a Patient to the caller.
     */
    public static Intent newIntent(Context context, boolean pickPatient) {
        Intent intent = new Intent();
        intent.setClass(context, PatientListActivity.class);
        intent.putExtra(IS_PICK_PATIENT_KEY, pickPatient);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView; Android throws if a window feature
        // is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_patientlist);

        pickPatient = getIntent().getBooleanExtra(IS_PICK_PATIENT_KEY, false);


        context = this;
        handler = new MyHandler(this);
        finalDb = MotherFuckerSqlTools.getDB();
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        // The login name is the doctor's account number, used to filter local rows and as a
        // request parameter.
        doctorAccountNo = sharedata.getString("loginname", "");

        // The cached doctor record is keyed by account number, so each login reads its own entry.
        String doctorjson = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!doctorjson.equals("")) {
            Gson gs = new Gson();
            try {
                doctor = gs.fromJson(doctorjson, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        // today keeps only the date. latestQueryDate defaults to the current date and time when no
        // sync has been stored yet.
        Date date = new Date();
        today = UtilDate.formateDateToString(date, UtilDate.DATE_EN);
        latestQueryDate = sharedata.getString("lastdatetoupdatepatientlist", UtilDate.formateDateToString(date, UtilDate.SOMEDATEANDTIME_EN));
        // The receivers are kept in fields so onDestroy can unregister the same instances it
        // registered here.
        newPatientReceiver = new NewPatientReceiver();
        updatePatientReceiver = new UpdatePatientReceiver();
        deletePatientReceiver = new DeletePatientReceiver();
        invitePatientReceiver = new InvitePatientReceiver();

        // Each filter carries exactly one action; NewPatientReceiver also checks a broadcastID
        // extra before acting.
        IntentFilter patientfilter = new IntentFilter("chat.newpatientDoctor");
        registerAppReceiver(newPatientReceiver, patientfilter);

        IntentFilter upPatientfilter = new IntentFilter();
        upPatientfilter.addAction("action.updatePatient");
        registerAppReceiver(updatePatientReceiver, upPatientfilter);

        IntentFilter delPatientfilter = new IntentFilter();
        delPatientfilter.addAction("action.deletePatient");
        registerAppReceiver(deletePatientReceiver, delPatientfilter);

        IntentFilter invitePatientfilter = new IntentFilter();
        invitePatientfilter.addAction("activity.invitePatient");
        registerAppReceiver(invitePatientReceiver, invitePatientfilter);

        requestQueue = Volley.newRequestQueue(context);

        isUpdating = false;

        latestQueryDate = sharedata.getString("lastdatetoupdatepatientlist", UtilDate.formateDateToString(new Date(), UtilDate.SOMEDATEANDTIME_EN));
        // The receivers are registered before init, but their onReceive runs on the main thread
        // only after onCreate returns, so lists and the adapter exist by then. init must come
        // before doUpdatePatientsJob for the same reason.
        init();
        doUpdatePatientsJob();
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13, RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
        // Older versions have no such flag, so the two-argument form is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * 从网络上拉取患者列表的操作
     */
    private void doUpdatePatientsJob() {
        // The account number is passed here, but fetchPatientList uses the parameter only for its
        // emptiness check.
        fetchPatientList(doctorAccountNo);
    }

    private void init() {
        loadPatientFromDB();
        initListView();
        // The side bar gets the list to scroll and the text view that shows the touched letter.
        indexBar.setListView(patientlistView);
        indexBar.setTextView(selectorTV);
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;

            default:
                break;

        }
    }


    /**
     * Opens CustomShareBoard with inviteOption 2 and inviteDoctor 0 and the cached doctor; the
     * patient extra is added only when one is given. Without a loaded doctor nothing happens.
     */
    private void shareToPatient(Patient patient) {
        if (doctor != null) {
            Intent intent = new Intent();
            intent.setClass(context, CustomShareBoard.class);
            intent.putExtra("inviteOption", 2);
            intent.putExtra("inviteDoctor", 0);
            intent.putExtra("doctor", doctor);
            if (patient != null)
                intent.putExtra("patient", patient);

            startActivity(intent);
            overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
        }
    }

    /**
     * Redraws the current adapter without rebinding; used after patient states change in place.
     */
    private void notifyPatientListRefresh() {
        doctorListAdapter.notifyDataSetChanged();
    }

    private void resetPatientListAdapter() {
        patientlistView.setAdapter(doctorListAdapter);
    }

    /**
     * Replaces the adapter rather than notifying it, which also resets the scroll position. The
     * title count is updated only when the list is non-empty.
     */
    private void refreshPatientList() {
        if (lists.size() > 0) {
            synchronized (lists) {
                mTitleTV.setText("患者管理(" + lists.size() + "人)");
            }
        }
        // The arguments match initListView: showOption 2 in pick mode, 1 otherwise.
        doctorListAdapter = new PatientPickAdapter(this, lists, pickPatient ? 2 : 1, handler, doctorAccountNo, pickPatient);
        patientlistView.setAdapter(doctorListAdapter);
    }

    private void initNewPatient(Object obj) {
        // Unchecked cast; the only sender in this class passes PatientList.getPatients().
        final ArrayList<Patient> newPatients = (ArrayList<Patient>) obj;
        // The adapter is rebuilt on the main thread first, so the list already swapped by
        // onSuccess shows at once. Saving then runs in the background.
        initListView();
        new Thread() {
            public void run() {
                List<Patient> list = null;
                // Copies the batch under the batch's own lock and keeps the lock while saving.
                // Setting doctorAccountNo before savePatient makes the rows match the doctor
                // filter used by loadPatientFromDB.
                synchronized (newPatients) {
                    list = new ArrayList<Patient>(newPatients);

                    if (list != null && list.size() > 0) {
                        for (Patient pa : list) {
                            pa.setDoctorAccountNo(doctorAccountNo);
                            savePatient(pa);
                        }
                        // The fetch timestamp advances only when at least one patient came back,
                        // so an empty reply leaves the next query date unchanged.
                        updateFetchPatientListTimestamp();
                    }
                    // Runs whether or not the batch was empty, issuing the summary request that
                    // refreshes account numbers and guest flags.
                    updatePatientState();
                }
            }
        }.start();
    }

    /**
     * 转义拼接进SQL条件的单引号
     */
    private static String sqlEscape(String value) {
        // Doubles each single quote so the value stays one single-quoted SQL literal, e.g. O'Neil
        // becomes O''Neil. String.valueOf turns null into the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Reloads this doctor's patients into lists and gives each one a pinyin key and an order
     * number from 1 to 27. The number is the letter position (A is 1, Z is 26); 27 means no
     * leading letter.
     */
    private void loadPatientFromDB() {
        try {
            // On any exception, lists becomes an empty list, so the rest of the class never sees
            // it null after this call.
            lists = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='" + sqlEscape(doctorAccountNo) + "'");

            for (Patient patient : lists) {
                // A stored key counts if its uppercased, trimmed first character is A to Z. The
                // order number is then computed from the stored string as is, so "zs" gets 27
                // while "ZS" gets 26.
                if (patient.getPingyin() != null && !patient.getPingyin().equals("")) {
                    String orderAndContent = patient.getPingyin();
                    String first = orderAndContent.toUpperCase().trim();
                    if (first.toCharArray().length > 0) {
                        char letter = first.toCharArray()[0];
                        if (letter >= 'A' && letter <= 'Z')
                            patient.setPingyinOrderNo(getPingYinOrderNo(orderAndContent));
                        else {
                            // A key that does not start with a letter becomes "{}". That
                            // placeholder sorts after every letter, because '{' comes after 'Z' in
                            // UTF-16 order.
                            patient.setPingyin("{}");
                            patient.setPingyinOrderNo(27);
                        }
                    } else {
                        patient.setPingyin("{}");
                        patient.setPingyinOrderNo(27);
                    }


                } else if (patient.getFullName() != null) {
                    // Without a stored key, one is derived from the full name, e.g. a name whose
                    // characters read zhang and san gives "ZS", order 26.
                    String pingyin = getPingYin(patient.getFullName());
                    patient.setPingyin(pingyin);
                    patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
                } else {
                    // No key and no name: placeholder "{}" and order 27.
                    patient.setPingyin("{}");
                    patient.setPingyinOrderNo(27);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            lists = new ArrayList<Patient>();
        }

        if (lists.size() > 0) {
            // String order of the keys groups the rows by initial letter, with "{}" rows after
            // "Z".
            Collections.sort(lists, new ContentComparator());

            int size = lists.size();
            if (size > 0) {
                int index = 0;
                // Moves leading entries with order number 0 to the tail. index counts the moves
                // and stops at the list size, so the loop ends even if every entry has order 0.
                while (lists.get(0) != null && lists.get(0).getPingyinOrderNo() == 0 && index < size) {
                    Patient patient = lists.get(0);
                    lists.remove(patient);
                    lists.add(patient);

                    index++;
                    size = lists.size();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 0x38) {
            if (data != null) {
                // In pick mode the chosen contact arrives as "contactPatient" and is passed on to
                // this screen's caller as "patient".
                if (pickPatient) {
                    Intent intent = new Intent();
                    intent.putExtra("patient", (Patient) data.getSerializableExtra("contactPatient"));
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // In browse mode this does the same as freshenList: the first matching patient
                    // with guest 1 becomes guest 2 and is saved.
                    Toast.makeText(context, "更新", Toast.LENGTH_SHORT).show();
                    String patientAccountNo = data.getStringExtra("patientAccountNo");
                    if (patientAccountNo != null && patientAccountNo.length() > 0) {
                        for (Patient patient : lists) {
                            if (patient.getAccountNo().equals(patientAccountNo) && patient.getGuest() == 1) {
                                patient.setGuest(2);
                                finalDb.update(patient);
                                break;
                            }
                        }
                        doctorListAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Runs the same load, keying and sorting as loadPatientFromDB, but returns a new list and
     * leaves lists and the adapter untouched.
     */
    public List<Patient> updatePatient() {
        List<Patient> list = null;
        try {
            list = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='" + sqlEscape(doctorAccountNo) + "'");

            for (Patient patient : list) {
                if (patient.getPingyin() != null && !patient.getPingyin().equals("")) {
                    String orderAndContent = patient.getPingyin();
                    String first = orderAndContent.toUpperCase().trim();
                    if (first.toCharArray().length > 0) {
                        char letter = first.toCharArray()[0];
                        if (letter >= 'A' && letter <= 'Z')
                            patient.setPingyinOrderNo(getPingYinOrderNo(orderAndContent));
                        else {
                            patient.setPingyin("{}");
                            patient.setPingyinOrderNo(27);
                        }
                    } else {
                        patient.setPingyin("{}");
                        patient.setPingyinOrderNo(27);
                    }
                } else if (patient.getFullName() != null) {
                    String pingyin = getPingYin(patient.getFullName());
                    patient.setPingyin(pingyin);
                    patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
                } else {
                    patient.setPingyin("{}");
                    patient.setPingyinOrderNo(27);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            list = new ArrayList<Patient>();
        }
        if (list.size() > 0) {
            Collections.sort(list, new ContentComparator());
            int size = list.size();
            if (size > 0) {
                int index = 0;
                while (list.get(0) != null && list.get(0).getPingyinOrderNo() == 0 && index < size) {
                    Patient patient = list.get(0);
                    list.remove(patient);
                    list.add(patient);

                    index++;
                    size = list.size();
                }
            }
        }
        return list;
    }


    /**
     * Binds a fresh adapter and installs the scroll and row listeners. Any exception is only
     * logged, so the list may stay unbound.
     */
    private void initListView() {
        try {
            if (lists.size() > 0) {
                synchronized (lists) {
                    mTitleTV.setText("患者管理(" + lists.size() + "人)");
                }
            }
            int showOption = pickPatient ? 2 : 1;
            doctorListAdapter = new PatientPickAdapter(this, lists, showOption, handler, doctorAccountNo, pickPatient);
            patientlistView.setAdapter(doctorListAdapter);
            // This activity is the scroll listener; it tells the adapter when the list is moving.
            patientlistView.setOnScrollListener(this);

            patientlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent();
                    if (pickPatient) {
                        // Pick mode hands the row to handlePickPatient, which may finish the
                        // activity.
                        handlePickPatient(parent, position);
                    } else {
                        // Row positions are one ahead of adapter indices: position 1 opens the
                        // patient group screen, and position 2 shows adapter item 1.
                        if (position == 1) {
                            if (pickPatient) {
                                intent.setClass(context, PatientGroupActivity.class);
                                startActivity(intent);
                            } else {
                                intent.setClass(context, PatientGroupActivity.class);
                                startActivity(intent);
                            }
                        } else if (position >= 2) {
                            Patient patient = (Patient) doctorListAdapter.getItem(position - 1);
                            // A row whose account number is "patientreport" opens the report
                            // screen instead of a patient record.
                            if (TextUtils.equals(patient.getAccountNo(), "patientreport")) {
                                intent.setClass(context, ReportToDoctorActivity.class);
                                startActivity(intent);
                            } else {
                                intent.putExtra("doctorAccountNo", doctorAccountNo);
                                intent.putExtra("patientAccountNo", patient.getAccountNo());
                                intent.putExtra("userId", patient.getAccountNo());
                                intent.putExtra("patient", patient);
                                intent.putExtra("guest", "" + patient.getGuest());
                                //跳转到病历页面
                                intent.setClass(context, PatientRecordActivity.class);
                                // Opens the record with request code 0x1B; onActivityResult does
                                // not handle that code.
                                startActivityForResult(intent, 0x1B);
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
     * Only reached in pick mode, so the pickPatient checks always take their true branch. Position
     * 0 does nothing.
     */
    private void handlePickPatient(AdapterView<?> parent, int position) {
        Intent intent = new Intent();
        if (position == 1) {
            if (pickPatient) {
                // Position 1 leaves the picker without setting a result.
                finish();
            } else {
                intent.setClass(context, PatientGroupActivity.class);
                startActivity(intent);
            }
        } else if (position == 2) {
            if (pickPatient) {
                intent.putExtra("opt", "forPrescription");
                intent.setClass(context, InviteContactActivity.class);
                // Position 2 opens the contact picker; its pick comes back through
                // onActivityResult with code 0x38 and is returned to the caller.
                startActivityForResult(intent, 0x38);
            }
        } else if (position > 2) {
            // Positions 3 and up return the adapter item at position minus one, matching the
            // offset used in browse mode.
            intent.putExtra("patient", (Patient) parent.getItemAtPosition(position - 1));
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * 获取Patient List
     *
     * @param doctorAccountNo
     */
    private void fetchPatientList(String doctorAccountNo) {
        // Nothing is sent when the account is null or empty, or when no network is available;
        // isUpdating is left as it was.
        if (doctorAccountNo == null || "".equals(doctorAccountNo))
            return;
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance()))
            return;
        Map<String, String> paramsMap = new HashMap<String, String>();
        // Uses the field, not the parameter, so the two must hold the same account.
        paramsMap.put("doctorAccountNo", this.doctorAccountNo);
        paramsMap.put("latestQueryDate", latestQueryDate);

        // Asynchronous. The reply reaches onSuccess or onFailure, which tell this request from the
        // summary request by its URL.
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/getDoctorPatients.action", paramsMap, this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Uses | on booleans, which checks both conditions without short-circuiting. Fling or
        // touch scrolling sets the adapter's scroll flag, and idle clears it.
        int scroll = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING | scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) ? 1 : 0;
        if (scroll != 0) {
            if (doctorListAdapter != null)
                doctorListAdapter.setScroll(true);
        } else {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (doctorListAdapter != null)
                    doctorListAdapter.setScroll(false);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // When the last row is fully in range, the scroll flag is cleared even if a fling is still
        // reported.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount) {
            if (totalItemCount > 0) {
                doctorListAdapter.setScroll(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Writes isFirstPatientList false on every stop, synchronously through commit.
        SharedPreferences.Editor shareEditor = sharedata.edit();
        shareEditor.putBoolean("isFirstPatientList", false);
        shareEditor.commit();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregisters through the same context used to register, then drops the references.
        context.unregisterReceiver(newPatientReceiver);
        newPatientReceiver = null;
        context.unregisterReceiver(updatePatientReceiver);
        updatePatientReceiver = null;
        context.unregisterReceiver(deletePatientReceiver);
        deletePatientReceiver = null;
        context.unregisterReceiver(invitePatientReceiver);
        invitePatientReceiver = null;
        super.onDestroy();
    }

    /**
     * Progress callback required by WebRequestUtils.CallBack; progress is ignored.
     */
    @Override
    public void onLoading(long count, long current) {
    }

    /**
     * 更新患者的状态
     */
    public void updatePatientState() {
        // Posts only the doctor's account number. The reply is handled in onSuccess's summary
        // branch, which updates account numbers and guest flags in lists.
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance()))
            return;
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("doctorAccountNo", doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/getDoctorPatientsSummary.action", paramsMap, this);
    }

    /**
     * Builds an uppercase key from the first letter of each character's pinyin, keeping other
     * characters as they are. Returns "{}" when the result does not start with A to Z.
     */
    private String getPingYin(String inputString) {
        String output = "";

        for (int i = 0; i < inputString.length(); i++) {
            char curchar = inputString.charAt(i);
            // pinyin4j returns readings such as "zhang1" for a Chinese character and null for
            // anything else, e.g. "3号" gives "3h", which becomes "{}".
            String[] temp = PinyinHelper.toHanyuPinyinStringArray(curchar);
            if (temp != null)
                output += temp[0].charAt(0);
            else
                output += curchar;
        }
        // trim runs after the join, so a name with leading spaces is judged by its first non-space
        // character.
        String first = output.toUpperCase().trim();
        if (first.toCharArray().length > 0) {
            char letter = first.toCharArray()[0];
            if (letter >= 'A' && letter <= 'Z')
                return first;
            else
                return "{}";
        } else
            return "{}";
    }

    /**
     * Orders patients by pinyin key using plain String.compareTo. Uppercase keys come first, then
     * lowercase, then "{}", with null keys last.
     */
    private class ContentComparator implements Comparator<Patient> {

        @Override
        public int compare(Patient objA, Patient objB) {

            // A null key on objA sorts it after objB even when both are null.
            if (objA.getPingyin() == null)
                return 1;
            else if (objB.getPingyin() == null)
                return -1;
            else
                return objA.getPingyin().compareTo(objB.getPingyin());
        }

    }

    /**
     * Marks the first loaded patient with this account number and guest 1 as guest 2, saves it,
     * then redraws. An empty or null account does nothing.
     */
    public void freshenList(String patientAccountNo) {
        if (patientAccountNo != null && patientAccountNo.length() > 0) {
            for (Patient patient : lists) {
                if (patient.getAccountNo().equals(patientAccountNo) && patient.getGuest() == 1) {
                    patient.setGuest(2);
                    finalDb.update(patient);
                    break;
                }
            }
            doctorListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps a key's first non-space character to 1 for 'A' through 26 for 'Z'. Lowercase, digits,
     * symbols, null or empty give 27, e.g. "ls" gives 27.
     */
    private int getPingYinOrderNo(String inputString) {
        if (inputString != null && !inputString.equals("")) {
            char[] input = inputString.trim().toCharArray();
            char cur = input[0];
            if (cur >= 'A' && cur <= 'Z')
                return cur - 'A' + 1;
            else {
                return 27;
            }
        } else {
            return 27;
        }
    }

    @Override
    public void onSuccess(String url, String result) {
        // Patient-list reply. Anything other than an "ACK" errorCode returns at once, leaving
        // lists and the timestamp unchanged.
        if (TextUtils.equals(url, "https://m.clinic.example/gateway/getDoctorPatients.action")) {
            isUpdating = false;
            Log.e("获取患者列表", result);
            Gson gson = new Gson();
            // Gson throws JsonSyntaxException here on a malformed body; there is no catch in this
            // method.
            final PatientList patientList = gson.fromJson(result, PatientList.class);
            if (patientList == null || patientList.getErrorCode() == null
                    || !patientList.getErrorCode().equals("ACK")) {
                return;
            }

            // Database work runs off the main thread; only the final list swap and the rebuild
            // message go back through handler.
            new Thread() {
                // 用于存储联系人
                public void run() {
                    List<Patient> deletedPatients = patientList.getDeletedPatients();
                    List<Patient> patients = patientList.getPatients();

                    // Rows for deleted patients are removed by account number, whichever doctor
                    // they are stored under.
                    for (Patient pa : deletedPatients) {
                        try {
                            String accountNo = pa.getAccountNo();
                            finalDb.deleteByWhere(Patient.class, "accountNo='" + sqlEscape(accountNo) + "'");
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }

                    // Rows for returned patients are also removed, so the reload below does not
                    // include them twice once the fresh copies are appended.
                    for (Patient pa : patients) {
                        try {
                            String accountNo = pa.getAccountNo();
                            finalDb.deleteByWhere(Patient.class, "accountNo='" + sqlEscape(accountNo) + "'");
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }

                    // The reloaded rows plus the server's copies make the new list; the server
                    // copies are saved later by initNewPatient.
                    List<Patient> lis = finalDb.findAllByWhere(Patient.class, "doctorAccountNo='" + sqlEscape(doctorAccountNo) + "'");
                    lis.addAll(patients);

                    for (int i = 0; i < lis.size(); i++) {
                        Patient patient = lis.get(i);
                        if (patient != null) {
                            initPatientPinYing(patient);
                        }
                    }
                    // Same key order as loadPatientFromDB. The loop below then moves order-0
                    // entries from the tail to the front.
                    Collections.sort(lis, new ContentComparator());
                    int size = lis.size();
                    if (size > 0) {
                        int index = size - 1;
                        while (lis.get(index) != null && lis.get(index).getPingyinOrderNo() == 0 && size > 0) {
                            Patient patient = lis.get(index);
                            lis.remove(patient);
                            lis.add(0, patient);

                            size = lis.size();
                        }
                    }

                    // 列表在主线程里换, 随后的 2 号消息据此重建 adapter
                    handler.post(new Runnable() {
                        public void run() {
                            synchronized (lists) {
                                lists.clear();
                                lists.addAll(lis);
                            }
                        }
                    });

                    // Queued after the posted swap on the same looper, so initNewPatient rebuilds
                    // the adapter only after lists holds the new contents.
                    handler.obtainMessage(2, patients).sendToTarget();

                    // Records the sync date per doctor; this date-only value is separate from the
                    // timestamp sent as latestQueryDate.
                    sharedata.edit().putString("patientlistupdatedate2" + doctorAccountNo, today).commit();
                    super.run();
                }
            }.start();
        } else if (TextUtils.equals(url, "https://m.clinic.example/gateway/getDoctorPatientsSummary.action")) {
            // Summary reply. It is applied only when the parsed errorCode is exactly "ACK".
            Log.e("成功获取医生所属患者的状态", "成功获取医生所属患者的状态");
            Gson gson = new Gson();
            final PatientState patientState = gson.fromJson(result, PatientState.class);

            String errorCode = patientState == null ? null : patientState.getErrorCode();

            if (!TextUtils.isEmpty(errorCode) && errorCode.equals("ACK")) {
                new Thread() {
                    public void run() {
                        Log.e("网络请求的患者数", patientState.getPatients().size() + "个");
                        Log.e("数据库保存的患者数", lists.size() + "个");
                        // Matches each server state to loaded patients by the state's initial
                        // account number, then checks every patient, not just the first match.
                        for (PatientState.State state : patientState.getPatients()) {
                            for (Patient patient : lists) {
                                if (patient.getAccountNo().equals(state.getInitAccountNo())) {
                                    String accountNo = state.getAccountNo();
                                    int guest = state.getGuest();
                                    // An empty new account number with an unchanged guest value
                                    // means nothing to update, so the patient is skipped.
                                    if (TextUtils.equals(accountNo, "") && patient.getGuest() == guest) {
                                        // 没有激活，并且状态没有变化
                                        continue;
                                    }
                                    // When the state carries a new account number, the old one is
                                    // kept so the update's where clause can still find the stored
                                    // row.
                                    String oldAccountNo = "";
                                    if (!TextUtils.isEmpty(accountNo)) {
                                        oldAccountNo = patient.getAccountNo();
                                        patient.setAccountNo(accountNo);
                                    }
                                    patient.setGuest(guest);
                                    finalDb.update(patient, "accountNo='" + sqlEscape(oldAccountNo) + "'");
                                    Log.e("数据库保存的患者(后)", patient.getAccountNo() + "---" + patient.getGuest());
                                    Log.e("更新", "更新");
                                }
                            }
                        }
                        // Message 4 only notifies the adapter, since the changes were made to the
                        // patient objects it already holds.
                        handler.sendEmptyMessage(4);
                    }
                }.start();

            }
        }
    }

    /**
     * 更新从网络上拉取病人列表的时间戳
     */
    private void updateFetchPatientListTimestamp() {
        // Stores the current date and time; the next onCreate reads it back as latestQueryDate.
        Date now = new Date();
        String time = UtilDate.formateDateToString(now, UtilDate.SOMEDATEANDTIME_EN);
        sharedata.edit().putString("lastdatetoupdatepatientlist", time).commit();
    }


    /**
     * Same keying as loadPatientFromDB, but also treats the text "null" as missing. A stored "{}"
     * goes through getPingYin again, which returns "{}" and so gets order 27.
     */
    private void initPatientPinYing(Patient patient) {
        if (patient == null) {
            return;
        }
        String pingyin = patient.getPingyin();
        if (pingyin != null && !pingyin.equals("") && !pingyin.equals("null")) {
            if ("{}".equals(pingyin.trim())) {
                pingyin = getPingYin(pingyin);
            }
            String first = pingyin.toUpperCase().trim();
            if (first.toCharArray().length > 0) {
                char letter = first.toCharArray()[0];
                if (letter >= 'A' && letter <= 'Z')
                    patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
                else {
                    patient.setPingyin("{}");
                    patient.setPingyinOrderNo(27);
                }
            } else {
                patient.setPingyin("{}");
                patient.setPingyinOrderNo(27);
            }
        } else if (patient.getFullName() != null) {
            pingyin = getPingYin(patient.getFullName());
            Log.e("拼音调用", pingyin);
            patient.setPingyin(pingyin);
            patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
        } else {
            patient.setPingyin("{}");
            patient.setPingyinOrderNo(27);
        }
    }

    @Override
    public void onFailure(String url) {
        // Only the list request clears isUpdating; a failed summary request is ignored.
        if (TextUtils.equals(url, "https://m.clinic.example/gateway/getDoctorPatients.action")) {
            isUpdating = false;
        }
    }


    /**
     * Delete then insert by account number, so the saved row replaces any earlier row with that
     * account, whichever doctor it belonged to.
     */
    private void savePatient(Patient data) {
        String accountNo = data.getAccountNo();
        finalDb.deleteByWhere(Patient.class, "accountNo='" + sqlEscape(accountNo) + "'");
        finalDb.save(data);
    }

    /**
     * Handles broadcasts with broadcastID 1 whose "patient" extra is an account number not yet in
     * lists. It fetches that patient, saves it and inserts it in key order.
     */
    private class NewPatientReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int broadcastID = intent.getIntExtra("broadcastID", -1);
            if (broadcastID != 1)
                // 不是新病人的处理广播
                return;
            final String patientAccountNo = intent.getStringExtra("patient");
            if (patientAccountNo != null) {
                boolean hasfound = false;
                // An account already in the list triggers no request.
                for (Patient pa : lists) {
                    if (pa != null && pa.getAccountNo() != null && patientAccountNo.equals(pa.getAccountNo())) {
                        hasfound = true;
                        break;
                    }
                }

                if (!hasfound) {
                    // Volley delivers onResponse on the main thread, so the list insert below runs
                    // on the same thread as the adapter.
                    StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://m.clinic.example/gateway/getPatient.action", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Gson gson = new Gson();
                            // The same body is parsed twice: first as Result for the status, then
                            // as a Patient.
                            Result status = gson.fromJson(response, Result.class);

                            if (status == null || status.getErrorCode() == null || !"ACK".equals(status.getErrorCode())) {
                                return;
                            }

                            Patient p = gson.fromJson(response, Patient.class);
                            if (p != null) {
                                String pingyin = p.getPingyin();
                                if (pingyin != null && !pingyin.equals("") && !pingyin.equals("null")) {
                                    String first = pingyin.toUpperCase().trim();
                                    if (first.toCharArray().length > 0) {
                                        char letter = first.toCharArray()[0];
                                        if (letter >= 'A' && letter <= 'Z')
                                            p.setPingyinOrderNo(getPingYinOrderNo(pingyin));
                                        else {
                                            p.setPingyin("{}");
                                            p.setPingyinOrderNo(27);
                                        }
                                    } else {
                                        p.setPingyin("{}");
                                        p.setPingyinOrderNo(27);
                                    }
                                } else if (p.getFullName() != null) {
                                    pingyin = getPingYin(p.getFullName());
                                    p.setPingyin(pingyin);
                                    p.setPingyinOrderNo(getPingYinOrderNo(pingyin));
                                } else {
                                    p.setPingyin("{}");
                                    p.setPingyinOrderNo(27);
                                }
                                p.setDoctorAccountNo(doctorAccountNo);
                                savePatient(p);

                                // Inserts before the first entry whose key is not smaller, unless
                                // that entry has the same account. A key larger than every entry
                                // is appended at the end. E.g. keys LS and ZS with new key WW give
                                // LS, WW, ZS. Adding to an empty list sends no refresh message.
                                synchronized (lists) {
                                    if (lists != null) {
                                        if (lists.size() == 0) {
                                            lists.add(p);
                                        } else {
                                            int size = lists.size();
                                            Boolean flag = false;
                                            for (int index = 0; index < size; index++) {
                                                if (pingyin.compareTo((lists.get(index)).getPingyin()) > 0) {
                                                    if (index == size - 1) {
                                                        lists.add(p);
                                                        handler.sendEmptyMessage(1);
                                                    }
                                                } else {
                                                    if (!p.getAccountNo().equals((lists.get(index)).getAccountNo())) {
                                                        lists.add(index, p);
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
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Toast.makeText(context, "加载新患者失败", Toast.LENGTH_SHORT).show();
                        }
                    }) {
                        // Builds the POST form: doctor account, patient account, partner "APP" and
                        // a sign value.
                        @Override
                        protected Map<String, String> getParams() throws AuthFailureError {
                            Map<String, String> m = new HashMap<String, String>();
                            String doctorAccountNo = PatientListActivity.this.doctorAccountNo;
                            m.put("doctorAccountNo", doctorAccountNo);
                            m.put("fromAccountNo", patientAccountNo);
                            m.put("partner", "APP");

                            // The sign is the uppercase hex MD5 of each name and value joined in
                            // this fixed order, followed by a fixed suffix. Any change in order or
                            // values gives a different sign.
                            String ori = "doctorAccountNo" + doctorAccountNo + "fromAccountNo" + patientAccountNo + "partnerAPP" + "SIGN_SECRET_PLACEHOLDER";
                            String md5 = new String(Hex.encodeHex(DigestUtils.md5(ori.getBytes())));
                            String sign = md5.toUpperCase();
                            m.put("sign", sign);
                            return m;
                        }
                    };
                    requestQueue.add(stringRequest);
                }
            }
        }
    }

    /**
     * Refreshes one loaded patient: it removes the entry, fetches the server copy off the main
     * thread, and puts the copy back in key order on the main thread.
     */
    private class UpdatePatientReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String patientAccountNo = intent.getStringExtra("patient");
            int patientGuest = intent.getIntExtra("patientGuest", 0);
            boolean hasfound = false;
            Patient findpatient = null;

            if (patientAccountNo != null) {
                for (Patient pa : lists) {
                    if (pa != null && pa.getAccountNo() != null && patientAccountNo.equals(pa.getAccountNo())) {
                        hasfound = true;
                        findpatient = pa;
                        // The entry is removed at once and comes back only if the fetch succeeds
                        // with "ACK". Breaking right after the remove keeps the for-each from
                        // touching the changed list.
                        lists.remove(pa);
                        break;
                    }
                }

                if (hasfound && findpatient != null) {
                    new Thread() {
                        public void run() {
                            try {
                                Map<String, String> m = new HashMap<String, String>();
                                m.put("fromAccountNo", patientAccountNo);
                                m.put("doctorAccountNo", doctorAccountNo);

                                // synPost blocks until the reply arrives, which is why this runs
                                // on its own thread.
                                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic.example/gateway/getPatient.action", m);

                                Gson gson = new Gson();
                                final Result status = gson.fromJson(result, Result.class);
                                if (status != null) {
                                    if (status.getErrorCode() != null) {
                                        if ("ACK".equals(status.getErrorCode())) {
                                            Patient patient = gson.fromJson(result, Patient.class);
                                            if (patient != null) {
                                                String pingyin = patient.getPingyin();
                                                if (pingyin != null && !pingyin.equals("") && !pingyin.equals("null")) {
                                                    String first = pingyin.toUpperCase().trim();
                                                    if (first.toCharArray().length > 0) {
                                                        char letter = first.toCharArray()[0];
                                                        if (letter >= 'A' && letter <= 'Z')
                                                            patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
                                                        else {
                                                            patient.setPingyin("{}");
                                                            patient.setPingyinOrderNo(27);
                                                        }
                                                    } else {
                                                        patient.setPingyin("{}");
                                                        patient.setPingyinOrderNo(27);
                                                    }
                                                } else if (patient.getFullName() != null) {
                                                    pingyin = getPingYin(patient.getFullName());
                                                    patient.setPingyin(pingyin);
                                                    patient.setPingyinOrderNo(getPingYinOrderNo(pingyin));
                                                } else {
                                                    patient.setPingyin("{}");
                                                    patient.setPingyinOrderNo(27);
                                                }

                                                // 插入在主线程里做, 与列表的其他读写同一线程
                                                final String fpingyin = pingyin;
                                                // A final copy of the key is captured so the
                                                // runnable can compare it against entries in lists.
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        synchronized (lists) {
                                                            if (lists != null) {
                                                                if (lists.size() == 0) {
                                                                    lists.add(patient);
                                                                } else {
                                                                    int size = lists.size();
                                                                    for (int index = 0; index < size; index++) {
                                                                        if (fpingyin.compareTo((lists.get(index)).getPingyin()) > 0) {
                                                                            if (index == size - 1) {
                                                                                lists.add(patient);
                                                                                handler.sendEmptyMessage(1);
                                                                                // doctorAccountNo is set only on the in-memory
                                                                                // object after the insert; this receiver makes no
                                                                                // database call.
                                                                                patient.setDoctorAccountNo(doctorAccountNo);
                                                                            }
                                                                        } else {
                                                                            if (!patient.getAccountNo().equals((lists.get(index)).getAccountNo())) {
                                                                                lists.add(index, patient);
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
    }

    /**
     * Removes the first loaded patient with the broadcast account number and rebuilds the adapter.
     * It changes only the in-memory list.
     */
    public class DeletePatientReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String patientAccountNo = intent.getStringExtra("patient");

            if (patientAccountNo != null) {
                for (Patient pa : lists) {
                    if (pa != null && pa.getAccountNo() != null && patientAccountNo.equals(pa.getAccountNo())) {
                        // The break right after the remove stops the for-each before it can touch
                        // the changed list again.
                        lists.remove(pa);
                        handler.sendEmptyMessage(1);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Passes the "account" extra to freshenList, which turns that patient's guest flag from 1 to
     * 2.
     */
    private class InvitePatientReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String accountNo = intent.getStringExtra("account");
                freshenList(accountNo);
            }
        }
    }
}
