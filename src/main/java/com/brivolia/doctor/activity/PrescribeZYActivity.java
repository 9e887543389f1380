/*
 * Lets a doctor pick a prescription from one of three tabs and hands its id back to the caller as
 * the activity result. The tabs are the patient's past records, the doctor's common prescriptions
 * and classic prescriptions. Each tab's data comes from a synchronous POST on a worker thread,
 * which posts a message to MyHandler on the main thread. A processAfter method there fills the
 * list only if currentPage still names that tab. The common and classic results are cached,
 * grouped under first-letter header rows by sortPrescriptionByLetter, and filtered in place by the
 * search watcher, all sharing currentPage, letterList and mClassicList.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.brivolia.doctor.R;
import com.brivolia.doctor.adapter.ClassicPrescriptionAdapter;
import com.brivolia.doctor.adapter.ClinicRecordAdapter;
import com.brivolia.model.ClassicPrescription;
import com.brivolia.model.ClassicPrescriptionList;
import com.brivolia.model.MedicalRecord;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.SearchIndexBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the checked-change listener so the three radio buttons act as tabs; onCheckedChanged
 * is where currentPage changes.
 */
public class PrescribeZYActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private Context context;
    private SharedPreferences sharedata;

    @ViewInject(id = R.id.toback, click = "click")
    private ImageView goBackIv;// 退出页面

    @ViewInject(id = R.id.radio_group)
    private RadioGroup radioGroup;
    @ViewInject(id = R.id.radio_1)
    private RadioButton radio1;
    @ViewInject(id = R.id.radio_2)
    private RadioButton radio2;
    @ViewInject(id = R.id.radio_3)
    private RadioButton radio3;

    @ViewInject(id = R.id.search_ll)
    private LinearLayout searchLL;// 搜索栏
    @ViewInject(id = R.id.search_edittext)
    private EditText mSearchET;

    private ClassicPrescriptionAdapter mClassicAdapter;// 处方库
    private List<ClassicPrescription> mClassicList;

    private TextView selectorTV;//搜索提示
    private SearchIndexBar indexBar;

    private ClinicRecordAdapter mRecordAdapter;// 就诊记录
    private List<MedicalRecord> mRecordList;

    @ViewInject(id = R.id.tv_emtpy)
    private TextView emptyTV;
    @ViewInject(id = R.id.listview)
    private ListView mListView;

    @ViewInject(id = R.id.prescription_title_tv)
    private TextView titleTV;
    @ViewInject(id = R.id.ll_select_ivs)
    private LinearLayout searchLLIVS;
    @ViewInject(id = R.id.select_iv_1)
    private View selectIV1;
    @ViewInject(id = R.id.select_iv_2)
    private View selectIV2;
    @ViewInject(id = R.id.select_iv_3)
    private View selectIV3;

    /**
     * Bound to the main thread in onCreate; the worker threads only talk to the UI by posting one
     * of the four message codes below to it.
     */
    private MyHandler handler;
    /**
     * Message codes; each successful load carries its parsed list in msg.obj, while the failure
     * code carries nothing.
     */
    private static final int PATIENT_PRESCRIPTION_LOADED = 1;
    private static final int COMMON_PRESCRIPTION_LOADED = 2;
    private static final int CLASSIC_PRESCRIPTION_LOADED = 3;
    private static final int PRESCRIPTION_LOAD_FAILED = 4;

    /**
     * Sent to the history request; an empty value makes the history tab skip the network entirely.
     */
    private String patientAccountNo;
    /**
     * Taken from the saved login name, so it is an empty string when nothing was saved.
     */
    private String doctorAccountNo;

    /**
     * Both come from the launching intent and are passed through to the requests; processingWay is
     * also written back into every result.
     */
    private String drugType;
    private String processWay;// 处方执行方式

    private Intent intent;

    private String processingWay;

    /**
     * Caches of the last non-empty server lists; tab switches and the search watcher rebuild the
     * visible list from these rather than refetching.
     */
    private List<ClassicPrescription> mClassicListLoaded;// 经典处方单 为快速过滤搜索使用
    private List<ClassicPrescription> commonListLoaded;// 常用处方单 为快速过滤搜索使用
    private TextWatcher searchWatcher;

    /**
     * Both are rebuilt on each non-empty call to sortPrescriptionByLetter; letterList is also
     * handed to every ClassicPrescriptionAdapter built after a sort.
     */
    private Map<String, List<ClassicPrescription>> letterMap = new HashMap<String, List<ClassicPrescription>>();// 按照首字母分类的处方单
    private List<String> letterList = new ArrayList<String>();// 所有的字母

    /**
     * When true only the classic tab is used, and the tab strip plus its underline row are hidden.
     */
    private boolean isCommonPrescribe;// 是否是常用方，常用方的处方页，预加载的几个tab隐藏
    private boolean isUpdatePrescribe;

    /**
     * Also the index into radioList and radioLineList, so their order must stay history, common,
     * classic.
     */
    private int currentPage;//0历史处方，1常用方，2经典方

    private List<RadioButton> radioList;
    private List<View> radioLineList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_prescribe_zy);

        // The "loginname" entry here supplies doctorAccountNo for the requests.
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        context = this;

        intent = getIntent();

        drugType = intent.getStringExtra("drugType");
        processingWay = intent.getStringExtra("processWay");

        patientAccountNo = intent.getStringExtra("patientAccountNo");
        doctorAccountNo = sharedata.getString("loginname", "");
        mRecordList = new ArrayList<MedicalRecord>();
        mClassicList = new ArrayList<ClassicPrescription>();
        mClassicListLoaded = new ArrayList<ClassicPrescription>();
        commonListLoaded = new ArrayList<ClassicPrescription>();

        // Read before any view logic so the hidden tab strip and the starting tab in initView
        // agree.
        isCommonPrescribe = intent.getBooleanExtra("isCommonPrescribe", false);
        isUpdatePrescribe = intent.getBooleanExtra("isUpdatePrescribe", false);

        if (isCommonPrescribe) {// 如果是常用方，RadioGroup 需要隐藏
            radioGroup.setVisibility(View.GONE);
            searchLLIVS.setVisibility(View.GONE);
        }

        // Order matters: position i must match currentPage value i for the colouring loops in
        // onCheckedChanged.
        radioList = new ArrayList<RadioButton>();
        radioList.add(radio1);
        radioList.add(radio2);
        radioList.add(radio3);
        radioLineList = new ArrayList<View>();
        radioLineList.add(selectIV1);
        radioLineList.add(selectIV2);
        radioLineList.add(selectIV3);

        // Created before initView, because initView may load at once, and loadPatientHistoryPres
        // can post to the handler synchronously.
        handler = new MyHandler(this);
        initView();
    }

    private void initView() {
        // Starts with no letter list; later adapters are given letterList once a sort has filled
        // it.
        mClassicAdapter = new ClassicPrescriptionAdapter(context, mClassicList, null);
        mListView.setAdapter(mClassicAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (currentPage == 0) {
                    // 就诊处方被点击
                    MedicalRecord record = mRecordList.get(position);
                } else {
                    // 经典处方被点击
                    ClassicPrescription pres = mClassicList.get(position);
                }
                // Works from the adapter's own item, so it is correct whichever adapter (records
                // or prescriptions) is currently set; header rows report isGroup and are ignored.
                Object obj = parent.getItemAtPosition(position);
                if (obj instanceof MedicalRecord) {
                    MedicalRecord record = (MedicalRecord) obj;
                    if (record.isGroup()) {
                        return;
                    }
                    // Only a row with a non-empty prescription id finishes the screen; the result
                    // reuses the launching intent, so its original extras travel back too.
                    if (record != null && record.getPrescriptionId() != null && record.getPrescriptionId().length() > 0) {
                        intent.putExtra("prescriptionId", record.getPrescriptionId());
                        intent.putExtra("isNew", false);
                        intent.putExtra("isHistory", true);
                        intent.putExtra("processWay", processingWay);// 处方执行方式
                        intent.putExtra("diagnosis", record.getDiagnosis());// 处方诊断
                        // History picks also return the record's diagnosis and set isHistory true
                        // so the caller can tell the source apart.
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else if (obj instanceof ClassicPrescription) {
                    ClassicPrescription cp = (ClassicPrescription) obj;
                    if (cp.isGroup()) {
                        return;
                    }
                    // Common and classic picks share this path, return isHistory false and carry
                    // no diagnosis.
                    if (cp != null && cp.getPrescriptionId() != null && cp.getPrescriptionId().length() > 0) {
                        intent.putExtra("prescriptionId", cp.getPrescriptionId());
                        intent.putExtra("isNew", false);
                        intent.putExtra("isHistory", false);
                        intent.putExtra("processWay", processingWay);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                }

            }
        });

        // 初始化选项参数
        selectIV2.setBackgroundColor(Color.TRANSPARENT);
        selectIV3.setBackgroundColor(Color.TRANSPARENT);

        // 设置监听事件
        radio1.setOnCheckedChangeListener(this);
        radio2.setOnCheckedChangeListener(this);
        radio3.setOnCheckedChangeListener(this);

        // index
        selectorTV = (TextView) this.findViewById(R.id.selector_tv);
        indexBar = (SearchIndexBar) this.findViewById(R.id.searchIndexBar);
        mListView.setEmptyView(emptyTV);
        indexBar.setListView(mListView);
        indexBar.setTextView(selectorTV);

        // search
        searchWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // A fresh copy, so clearing mClassicList below never touches the caches.
                List<ClassicPrescription> preList = new ArrayList<ClassicPrescription>();
                if (currentPage == 1) {// 常用
                    preList.addAll(commonListLoaded);
                } else if (currentPage == 2) {// 经典
                    preList.addAll(mClassicListLoaded);
                }
                // Both sides are upper-cased, making the match case-insensitive: typing " gui "
                // gives key "GUI", which is found in a name upper-cased to "GUIZHI".
                String key = s.toString().trim().toUpperCase();
                // An empty key restores the full grouped list and the letter index.
                if (key == null || key.length() <= 0) {
                    indexBar.setVisibility(View.VISIBLE);
                    mClassicList.clear();
                    mClassicList.addAll(sortPrescriptionByLetter(preList));
                    mClassicAdapter = new ClassicPrescriptionAdapter(context, mClassicList, letterList);
                    mListView.setAdapter(mClassicAdapter);
                } else {
                    // Results are a flat list under one header row, so the letter index is hidden
                    // while a key is present.
                    indexBar.setVisibility(View.INVISIBLE);
                    Iterator<ClassicPrescription> iter = preList.iterator();
                    ClassicPrescription itemPres;
                    mClassicList.clear();

                    // The one-argument constructor builds a header row, so clicks on it are
                    // ignored in the item listener.
                    mClassicList.add(new ClassicPrescription("搜索结果"));

                    while (iter.hasNext()) {
                        itemPres = iter.next();
                        if (itemPres.getName().toUpperCase().contains(key)) {
                            mClassicList.add(itemPres);
                        }
                    }
                    mClassicAdapter = new ClassicPrescriptionAdapter(context, mClassicList, letterList);
                    mListView.setAdapter(mClassicAdapter);
                }

            }
        };
        mSearchET.addTextChangedListener(searchWatcher);

        // 初始化操作
        if (isCommonPrescribe) {// 常用方调用，只显示经典处方
            radio3.setChecked(true);
            loadClassicPres();
        } else if (TextUtils.isEmpty(patientAccountNo)) {// 无就诊人信息，则加载常用处方
            radio2.setChecked(true);
            loadCommonPres();
        } else {// 有就诊人信息，则加载历史处方
            radio1.setChecked(true);
            loadPatientHistoryPres();
        }

    }

    /**
     * Named as the click handler of the back image in its ViewInject annotation.
     */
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
     * Fetches the patient's medical records and maps each JSON record to a MedicalRecord.
     */
    private class GetHistoryPrescriptionThread extends Thread {

        @Override
        public void run() {
            try {
                String path = "https://m.clinic-gateway.example/gateway/getPatientMedicalRecordsByDrugType.action";
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", doctorAccountNo);
                map.put("patientAccountNo", patientAccountNo);
                map.put("drugType", drugType);
                // processingWay is sent only for drug type "ZY" and only when the intent supplied
                // it.
                if (drugType != null && drugType.equals("ZY")) {
                    if (processingWay != null) {
                        map.put("processingWay", processingWay);
                    }
                }
                // synPost blocks until the reply arrives, which is why the request runs on this
                // thread and not the main one.
                final String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(path, map);
                if (result != null && result.length() > 0) {
                    // 获取处方记录返回值
                    Log.e("获取处方记录返回值", "成功");
                    JSONObject jobj = new JSONObject(result);
                    String errorCode = jobj.getString("errorCode");
                    // Only an "ACK" errorCode posts a result. Any other reply, a missing
                    // "medicalRecords" key, or an exception posts the load failure, which hides
                    // the loading dialog.
                    if (errorCode != null && errorCode.equals("ACK")) {
                        if (jobj.has("medicalRecords")) {
                            List<MedicalRecord> mrlist = new ArrayList<MedicalRecord>();
                            JSONArray jarray = jobj.getJSONArray("medicalRecords");
                            // Keys missing from a record leave its fields unset; an empty array
                            // still counts as success and yields an empty list.
                            if (jarray.length() > 0) {
                                for (int i = 0; i < jarray.length(); i++) {
                                    JSONObject jsonObject = jarray.getJSONObject(i);
                                    MedicalRecord mr = new MedicalRecord();
                                    if (jsonObject.has("diagnosis")) {
                                        mr.setDiagnosis(jsonObject.getString("diagnosis"));
                                    }
                                    if (jsonObject.has("content")) {
                                        mr.setContent(jsonObject.getString("content"));
                                    }
                                    if (jsonObject.has("createdOn")) {
                                        mr.setCreateOn(jsonObject.getString("createdOn"));
                                    }
                                    if (jsonObject.has("drugType")) {
                                        mr.setDrugType(jsonObject.getString("drugType"));
                                    }
                                    if (jsonObject.has("drugTypeName")) {
                                        mr.setDrugTypeName(jsonObject.getString("drugTypeName"));
                                    }
                                    if (jsonObject.has("prescriptions")) {
                                        JSONArray prescriptionJArray = jsonObject.getJSONArray("prescriptions");
                                        if (prescriptionJArray.length() > 0) {
                                            // Only the first entry of "prescriptions" supplies the
                                            // id and drug description, so later entries of a
                                            // record are not shown or selectable.
                                            JSONObject pObject = prescriptionJArray.getJSONObject(0);
                                            if (pObject.has("prescriptionId")) {
                                                mr.setPrescriptionId(pObject.getString("prescriptionId"));
                                            }
                                            if (pObject.has("drugItemsDesc")) {
                                                mr.setDrugItemDesc(pObject.getString("drugItemsDesc"));
                                            }
                                        }
                                    }
                                    mrlist.add(mr);
                                }
                            }
                            // The early return skips the failure message below, so the handler
                            // receives exactly one message per request.
                            Message msg = handler.obtainMessage(PATIENT_PRESCRIPTION_LOADED);
                            msg.obj = mrlist;
                            msg.sendToTarget();
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(PRESCRIPTION_LOAD_FAILED);
            super.run();
        }
    }

    /**
     * Fetches the doctor's own common prescriptions for this drug type, parsed by Gson into
     * ClassicPrescriptionList.
     */
    private class GetDoctorPrescriptionThread extends Thread {

        @Override
        public void run() {
            try {
                String path = "https://m.clinic-gateway.example/gateway/getDoctorPrescriptions.action";
                Map<String, String> map = new HashMap<String, String>();
                map.put("doctorAccountNo", doctorAccountNo);
                map.put("drugType", drugType);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(path, map);
                if (result != null && result.length() > 0) {
                    // 获取常用处方返回值
                    Log.e("获取常用处方" + drugType + "返回值", result);
                    // Malformed JSON makes Gson throw, which the catch turns into the failure
                    // message.
                    ClassicPrescriptionList current = new Gson().fromJson(result, ClassicPrescriptionList.class);
                    if (current != null && current.getErrorCode() != null && current.getErrorCode().equals("ACK")) {
                        // The list may be null when the reply has no prescriptions;
                        // processAfterCommonPrescriptionLoaded treats that as empty.
                        List<ClassicPrescription> cpList = current.getPrescriptions();
                        Message msg = handler.obtainMessage(COMMON_PRESCRIPTION_LOADED);
                        msg.obj = cpList;
                        msg.sendToTarget();
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(PRESCRIPTION_LOAD_FAILED);
            super.run();
        }
    }

    /**
     * Same flow as the common loader, but the request sends only the drug type, with no doctor
     * account.
     */
    private class GetClassicPrescriptionThread extends Thread {

        @Override
        public void run() {
            try {
                String path = "https://m.clinic-gateway.example/gateway/getHistoryClassicalPrescriptions.action";
                Map<String, String> map = new HashMap<String, String>();
                map.put("drugType", drugType);
                Log.e("drugType", drugType);
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(path, map);
                if (result != null && result.length() > 0) {
                    // 获取经典处方返回值
                    Log.e("获取经典处方" + drugType + "返回值", result);
                    ClassicPrescriptionList current = new Gson().fromJson(result, ClassicPrescriptionList.class);
                    if (current != null && current.getErrorCode() != null && current.getErrorCode().equals("ACK")) {
                        List<ClassicPrescription> cpList = current.getPrescriptions();
                        Message msg = handler.obtainMessage(CLASSIC_PRESCRIPTION_LOADED);
                        msg.obj = cpList;
                        msg.sendToTarget();
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each loader reports a failure with this message; MyHandler hides the loading dialog.
            handler.sendEmptyMessage(PRESCRIPTION_LOAD_FAILED);
            super.run();
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * alive.
     */
    static class MyHandler extends Handler {
        WeakReference<PrescribeZYActivity> mActivity;

        MyHandler(PrescribeZYActivity activity) {
            mActivity = new WeakReference<PrescribeZYActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final PrescribeZYActivity theActivity = mActivity.get();
            switch (msg.what) {
                case PATIENT_PRESCRIPTION_LOADED:
                    theActivity.processAfterPatientPrescriptionLoaded(msg.obj);
                    break;
                case COMMON_PRESCRIPTION_LOADED:
                    theActivity.processAfterCommonPrescriptionLoaded(msg.obj);
                    break;
                case CLASSIC_PRESCRIPTION_LOADED:
                    theActivity.processAfterClassicPrescriptionLoaded(msg.obj);
                    break;
                case PRESCRIPTION_LOAD_FAILED:
                    theActivity.hideLoadingDialog();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Hides the dialog first in every case; the list only updates if the history tab is still
     * selected, otherwise the result is dropped.
     */
    private void processAfterPatientPrescriptionLoaded(Object obj) {
        hideLoadingDialog();
        List<MedicalRecord> mrlist = (List<MedicalRecord>) obj;
        if (currentPage == 0) {
            mRecordList.clear();
            // A null list, which loadPatientHistoryPres posts when there is no patient, shows the
            // empty text instead.
            if (mrlist != null && mrlist.size() > 0) {
                mRecordList.addAll(mrlist);
            } else {
                emptyTV.setText("暂无历史处方");
            }
            mRecordAdapter = new ClinicRecordAdapter(context, mRecordList);
            mListView.setAdapter(mRecordAdapter);

        }
    }

    /**
     * The cache is replaced only by a non-empty list, so an empty reply leaves it empty and the
     * tab refetches on its next visit.
     */
    private void processAfterCommonPrescriptionLoaded(Object obj) {
        hideLoadingDialog();
        if (currentPage == 1) {
            List<ClassicPrescription> cpList = (List<ClassicPrescription>) obj;
            if (cpList != null && cpList.size() > 0) {
                commonListLoaded.clear();
                commonListLoaded.addAll(cpList);
            } else {
                emptyTV.setText("您未添加常用方");
            }
            mClassicList.clear();
            // Sorting also rebuilds letterList before it is handed to the new adapter.
            mClassicList.addAll(sortPrescriptionByLetter(commonListLoaded));
            mClassicAdapter = new ClassicPrescriptionAdapter(context, mClassicList, letterList);
            mListView.setAdapter(mClassicAdapter);
        }
    }

    /**
     * Mirrors the common handler for the classic tab and its cache, shown only while currentPage
     * is 2.
     */
    private void processAfterClassicPrescriptionLoaded(Object obj) {
        hideLoadingDialog();
        List<ClassicPrescription> cpList = (List<ClassicPrescription>) obj;
        if (currentPage == 2) {
            if (cpList != null && cpList.size() > 0) {
                mClassicListLoaded.clear();
                mClassicListLoaded.addAll(cpList);
            } else {
                emptyTV.setText("暂无经典方");
            }
            mClassicList.clear();
            mClassicList.addAll(sortPrescriptionByLetter(mClassicListLoaded));
            mClassicAdapter = new ClassicPrescriptionAdapter(context, mClassicList, letterList);
            mListView.setAdapter(mClassicAdapter);
        }
    }

    /**
     * Called for both the unchecked and the newly checked button; only the checked branch changes
     * currentPage, and the colouring below runs on every call.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int selectedColor = getResources().getColor(R.color.green_default);
        int unSelectColor = getResources().getColor(R.color.news_title_color);
        if (buttonView == radio1) {
            if (isChecked) {
                // radio选中
                searchLL.setVisibility(View.GONE);// 搜索栏
                indexBar.setVisibility(View.GONE);
                currentPage = 0;
                // Lazy loading: the history request runs only while mRecordList is empty,
                // otherwise the cached records are shown again.
                if (mRecordList.size() == 0) {
                    loadPatientHistoryPres();
                } else {
                    mRecordAdapter = new ClinicRecordAdapter(context, mRecordList);
                    mListView.setAdapter(mRecordAdapter);
                }
            }

        } else if (buttonView == radio2) {
            if (isChecked) {
                // The common and classic tabs show the search bar and letter index, which the
                // history tab hides.
                searchLL.setVisibility(View.VISIBLE);
                indexBar.setVisibility(View.VISIBLE);
                mSearchET.addTextChangedListener(searchWatcher);
                currentPage = 1;
                // Refetches while the cache is empty, otherwise regroups the cache into
                // mClassicList.
                if (commonListLoaded.size() == 0) {
                    loadCommonPres();
                } else {
                    mClassicList.clear();
                    mClassicList.addAll(sortPrescriptionByLetter(commonListLoaded));
                    mListView.setAdapter(mClassicAdapter);
                }
            }
        } else if (buttonView == radio3) {
            if (isChecked) {
                mSearchET.addTextChangedListener(searchWatcher);
                searchLL.setVisibility(View.VISIBLE);
                indexBar.setVisibility(View.VISIBLE);
                currentPage = 2;
                // Same cache rule as the common tab, using the classic cache.
                if (mClassicListLoaded.size() == 0) {
                    loadClassicPres();
                } else {
                    mClassicList.clear();
                    mClassicList.addAll(sortPrescriptionByLetter(mClassicListLoaded));
                    mListView.setAdapter(mClassicAdapter);
                }
            }

        }
        // 根据选中状态改变颜色和背景颜色
        for (int i = 0; i < radioList.size(); i++) {
            RadioButton rb = radioList.get(i);
            if (i == currentPage) {
                rb.setTextColor(selectedColor);
            } else {
                rb.setTextColor(unSelectColor);
            }
        }
        for (int i = 0; i < radioLineList.size(); i++) {
            View view = radioLineList.get(i);
            if (i == currentPage) {
                view.setBackgroundColor(selectedColor);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
        }

    }

    /**
     * Each loader shows the loading dialog before starting its thread; the success or failure
     * message hides it.
     */
    private void loadCommonPres() {
        showLoadingDialog();
        new GetDoctorPrescriptionThread().start();
    }

    /**
     * With no patient no request is made; a success message with a null list is posted, giving the
     * empty history text.
     */
    private void loadPatientHistoryPres() {
        if (TextUtils.isEmpty(patientAccountNo)) {
            handler.obtainMessage(PATIENT_PRESCRIPTION_LOADED).sendToTarget();
        } else {
            showLoadingDialog();
            new GetHistoryPrescriptionThread().start();
        }
    }

    private void loadClassicPres() {
        showLoadingDialog();
        new GetClassicPrescriptionThread().start();
    }

    /**
     * 将处方单按照首字母排序封装好后返回
     * 
     * @param preList
     * @return 按首字母分组排序后的处方单
     */
    private List<ClassicPrescription> sortPrescriptionByLetter(List<ClassicPrescription> preList) {
        List<ClassicPrescription> sortedList = new ArrayList<ClassicPrescription>();
        if (preList == null || preList.size() <= 0) {
            return sortedList;
        }
        letterList.clear();
        letterMap.clear();
        for (ClassicPrescription itemPres : preList) {
            // A null or empty first letter groups under "#", and letters are upper-cased so "a"
            // and "A" share one group.
            String firstLetter = itemPres.getFirstLetter();
            if (firstLetter == null || "".equals(firstLetter)) {
                firstLetter = "#";
            }
            firstLetter = firstLetter.toUpperCase();
            // letterList gets each letter once, in first-seen order, before sorting.
            if (!letterMap.containsKey(firstLetter)) {
                letterList.add(firstLetter);
            }
            // This local letterList is the bucket for one letter and shadows the field; items keep
            // their input order within a bucket.
            List<ClassicPrescription> letterList = letterMap.get(firstLetter);
            if (letterList == null || letterList.size() <= 0) {
                letterList = new ArrayList<ClassicPrescription>();
            }
            letterList.add(itemPres);
            letterMap.put(firstLetter, letterList);
        }
        // Plain String order puts "#" before "A"; for first letters "b", "A" and null the groups
        // come out as "#", "A", "B".
        Collections.sort(letterList, new Comparator<String>() {

            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
        for (String letter : letterList) {
            List<ClassicPrescription> items = letterMap.get(letter);
            if (items != null && items.size() > 0) {
                // Each group is emitted as a header row followed by its items, e.g. [#, item3, A,
                // item2, B, item1] for the example above.
                sortedList.add(new ClassicPrescription(letter));
                sortedList.addAll(items);
            }

        }
        return sortedList;
    }

}
