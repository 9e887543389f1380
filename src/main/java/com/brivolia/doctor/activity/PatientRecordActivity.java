/*
 * Shows one patient's profile and clinic history to the logged-in doctor, and launches
 * prescribing, chat or invite flows from it. onCreate reads the doctor from SharedPreferences and
 * the patient from the launching intent, then starts a background thread that posts the parsed
 * medical records to MyHandler on the main thread. onResume reloads the patient's groups through
 * NetEngine, and onDestroy cancels those requests by the activity tag. Prescribing goes through a
 * drug-type picker (request 11), then the prescription screen (request 27), whose OK result is
 * passed back up before this screen finishes.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.qcloud.timchat.model.NomalConversation;
import com.brivolia.doctor.R;
import com.brivolia.doctor.adapter.ClinicRecordAdapter;
import com.brivolia.doctor.refactor.core.net.NetEngine;
import com.brivolia.doctor.refactor.core.net.request.SimpleResponseListener;
import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.doctor.refactor.patient.group.model.PatientGroupModel;
import com.brivolia.doctor.refactor.patient.group.model.PatientGroupResponse;
import com.brivolia.model.Doctor;
import com.brivolia.model.MedicalRecord;
import com.brivolia.model.Patient;
import com.brivolia.model.PatientRecord;
import com.brivolia.util.UtilDate;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.MyRoundImageView2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles clicks for the profile row, prescribe button, chat/invite button and back arrow through
 * one switch on the view id.
 */
public class PatientRecordActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backIV;
    private MyRoundImageView2 iconIV;
    private TextView mNameTV,mobileTV;
    private ListView mListView;
    private RelativeLayout mAccountRL;
    private LinearLayout prescribell;
    /**
     * Bound through the ViewInject annotation rather than findViewById; onCreate and onNewIntent
     * hide it when the intent carries isShow=false.
     */
    @ViewInject(id = R.id.bottom_ll)
    private LinearLayout llBottom;
    private LinearLayout chatLL;
    private ImageView replyIV;
    private TextView replyTV;
    /**
     * Backing list shared with mAdapter; it is filled in place so the adapter keeps the same
     * reference, and index 0 is what toAddPrescription sends as the latest medical record.
     */
    private List<MedicalRecord> mRecordList;
    private ClinicRecordAdapter mAdapter;
    private MyHandler handler;
    private FinalDb finalDb;
    /**
     * guest comes from the launching intent and decides chat versus invite in onClick; mAccountNo
     * is the logged-in doctor read from SharedPreferences; drugType is set only by the request-11
     * result.
     */
    private String guest, mAccountNo, patientAccountNo,drugType;
    /**
     * Passed unchanged to the prescription screen.
     */
    private boolean noNeedPhoto=false;
    /**
     * 0 for decoction pieces and -1 for the other three drug types; set together with drugType.
     */
    private Integer processingWay;
    private Doctor doctor;
    /**
     * Holds the launching intent, but onClick reassigns it when opening the patient detail screen.
     */
    private Intent intent;
    private Patient patient;
    @ViewInject(id = R.id.patient_group)
    private TextView patientGroupUI;
    @ViewInject(id = R.id.patient_history_info)
    private TextView patientDiseaseHistoryInfoUI;
    @ViewInject(id = R.id.patient_memo)
    private TextView patientMemo;


    /**
     * Static with a weak reference so that pending messages from GetRecordThread do not keep a
     * finished activity alive.
     */
    static class MyHandler extends Handler {

        WeakReference<PatientRecordActivity> mActivity;

        MyHandler(PatientRecordActivity activity) {
            mActivity = new WeakReference<PatientRecordActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PatientRecordActivity theActivity = mActivity.get();
            switch (msg.what) {
                case 1:
                    // The worker only sends code 1 with a non-empty list, so a null payload is
                    // just skipped.
                    if (msg.obj == null)
                        return;
                    theActivity.afterLoadedRecords((List<MedicalRecord>) msg.obj);
                    break;
                case 2:
                    String message = (String) msg.obj;
                    Toast.makeText(theActivity, message, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_patient_record);
        // Set before any request so that fetchPatientGroup and onDestroy use the same tag.
        requestCancelTag = this;
        initNetwork();
        // Must exist before GetRecordThread starts, because the thread posts its results through
        // it.
        handler = new MyHandler(this);
        intent = getIntent();

        guest = intent.getStringExtra("guest");
        noNeedPhoto=intent.getBooleanExtra("noNeedPhoto", false);

        SharedPreferences preferences = getSharedPreferences("data", Context.MODE_PRIVATE);
        mAccountNo = preferences.getString("loginname", "");
        // The doctor JSON is stored under a key built from the login name, so a missing login
        // gives an empty string and leaves doctor null; malformed JSON is only logged.
        String jsonDoctor = preferences.getString("doctor"+mAccountNo,"");
        if(!jsonDoctor.equals("")){
            Gson gson=new Gson();
            try{
                doctor= gson.fromJson(jsonDoctor, Doctor.class);
            }catch (JsonSyntaxException e){
                e.printStackTrace();
            }

        }
        patientAccountNo = intent.getStringExtra("patientAccountNo");

        mAccountRL = (RelativeLayout) findViewById(R.id.account_rl);
        backIV = (ImageView) findViewById(R.id.toback);
        iconIV = (MyRoundImageView2) findViewById(R.id.doctor_detail_iv_pic);
        mNameTV = (TextView) findViewById(R.id.doctor_detail_tv_fullname);
        mobileTV = (TextView) findViewById(R.id.doctor_detail_tv_dep);
        mListView = (ListView) findViewById(R.id.listview);
        prescribell = (LinearLayout) findViewById(R.id.prescribe_ll);
        chatLL = (LinearLayout) findViewById(R.id.chat_ll);
        replyIV = (ImageView) findViewById(R.id.chat_img);
        replyTV = (TextView) findViewById(R.id.chat_tv);
        finalDb = MotherFuckerSqlTools.getDB();

        patient = (Patient) intent.getSerializableExtra("patient");
        // Runs before the bottom bar is styled, which reads the same patient object.
        setPatientInfo();

        // A non-zero guest flag switches the button to the invite icon and label; otherwise it
        // keeps the reply-consultation icon with the layout's text.
        if (patient != null && patient.getGuest() != 0) {
            replyIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_fenxiang));
            replyTV.setTextColor(getResources().getColor(R.color.green_default));
            replyTV.setText("邀请患者");
        } else {

            replyIV.setImageDrawable(getResources().getDrawable(R.drawable.icon_huifuzixun));
            replyTV.setTextColor(getResources().getColor(R.color.green_default));

        }


        backIV.setOnClickListener(this);
        mAccountRL.setOnClickListener(this);
        prescribell.setOnClickListener(this);
        chatLL.setOnClickListener(this);
        mRecordList = new ArrayList<MedicalRecord>();
        mAdapter = new ClinicRecordAdapter(PatientRecordActivity.this, mRecordList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(PatientRecordActivity.this, PrescribeHistoryDetailActivity.class);
                // Opens the prescription behind the tapped record, using the first prescription id
                // parsed for that record.
                intent.putExtra("prescriptionId", mRecordList.get(position).getPrescriptionId());
                startActivity(intent);
            }
        });


        Boolean isShow = intent.getBooleanExtra("isShow", true);
        if (!isShow) {
            llBottom.setVisibility(View.GONE);
        }
        // Records load after the adapter is attached; the thread only adds data through the
        // handler.
        new GetRecordThread().start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so groups changed on another screen show up when returning here.
        fetchPatientGroup();
    }

    protected NetEngine netEngine;
    protected Object requestCancelTag;

    private void initNetwork() {
        netEngine = NetEngine.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops outstanding NetEngine requests tagged with this activity so their callbacks do not
        // arrive after destruction.
        netEngine.cancelRequestByTag(requestCancelTag);
    }

    private void fetchPatientGroup() {
        netEngine.fetchPatientGroup(patient, requestCancelTag, new SimpleResponseListener<PatientGroupResponse>() {
            @Override
            public void onSuccess(PatientGroupResponse model) {
                // Only success is handled here; on failure the group label keeps its previous
                // text.
                refreshGroupUI(model.groups);
            }
        });
    }

    /**
     * Joins the names of groups the patient belongs to, each followed by "; ". Example: A (in), B
     * (out), C (in) gives "患者分组：A; C; "; with none joined the prompt to add a group is shown
     * instead.
     */
    private void refreshGroupUI(List<PatientGroupModel> groups) {
        StringBuilder groupStrBuilder = new StringBuilder();
        for (PatientGroupModel data : groups) {
            if (data.isInGroup()) {
                groupStrBuilder.append(data.groupName);
                groupStrBuilder.append("; ");
            }
        }

        if (groupStrBuilder.length() == 0) {
            groupStrBuilder.append("请添加患者分组");
        }

        patientGroupUI.setText("患者分组：" + groupStrBuilder);
    }

    private void afterLoadedRecords(List<MedicalRecord> recordList) {
        // An empty result leaves any earlier records on screen.
        if (recordList.size() > 0) {
            mRecordList.clear();
            mRecordList.addAll(recordList);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("退出", "退出");
        if(resultCode==Activity.RESULT_OK){
            // 27 is the prescription screen started by toAddPrescription: its OK result and data
            // are handed to this activity's caller and this screen closes.
            if (requestCode == 27) {
                setResult(Activity.RESULT_OK,data);
                finish();
            }else if(requestCode==1){
                Boolean isFinish=data.getBooleanExtra("finish", false);
                if(isFinish)
                    finish();

                Boolean isUpdate=data.getBooleanExtra("isUpdate", false);
                if(isUpdate) {
                    patient=(Patient)data.getSerializableExtra("patient");
                    setPatientInfo();
                }
            }else if (requestCode==11){
                String label = data.getStringExtra("content");
                label = label == null ? "" : label;
                if (label.equals("中药饮片")) {
                    drugType = "ZY";
                    processingWay=0;
                } else if (label.equals("颗粒剂")) {
                    drugType = "KLJ";
                    processingWay=-1;
                } else if (label.equals("中成药")) {
                    drugType = "ZCY";
                    processingWay=-1;
                } else if (label.equals("西药")) {
                    drugType = "XY";
                    processingWay=-1;
                }

                toAddPrescription();
            }
        }
    }

    /**
     * Fills the header from the current patient; does nothing when the patient is null.
     */
    private void setPatientInfo(){
        if(patient!=null) {
            String temPic = patient.getPic();
            // Without a picture the avatar falls back to a sex-based default, and an empty sex is
            // treated as male.
            if(TextUtils.isEmpty(temPic)) {
                String temSex=patient.getSex();
                if(TextUtils.isEmpty(temSex))
                    temSex="男";
                if(temSex.equals("男"))
                    temPic="/media/account/icon_man.png";
                else if(temSex.equals("女"))
                    temPic="/media/account/icon_women.png";
            }
            String iconUrl = "https://image.doctorapp.example" + temPic;
            refreshImageView(iconIV, iconUrl);
            // An empty memo shows the prompt to add a memo after the same prefix.
            String patientMemoInfo = TextUtils.isEmpty(patient.getMemo()) ? "患者备注：" + "请添加患者备注" : "患者备注：" + patient.getMemo();
            mNameTV.setText(patient.getFullName());
            patientMemo.setText(patientMemoInfo);
            patientDiseaseHistoryInfoUI.setText("患者病案：" + patient.getDiseaseHistoryShow());
            // Builds the second header line from the parts that are present; birthday wins over
            // the stored age. Example: sex 女, a birthday 30 years ago and a city give "女 30岁
            // City".
            String memo = "";
            if(!TextUtils.isEmpty(patient.getSex()))
                memo+=patient.getSex();
            if(!TextUtils.isEmpty(patient.getBirthday()))
                memo+=" "+ UtilDate.getAge(UtilDate.stringToDate(patient.getBirthday(), UtilDate.DATE_EN))+"岁";
            else if(patient.getAge()!=null)
                memo+=" "+patient.getAge()+"岁";
            if(!TextUtils.isEmpty(patient.getMarriage()))
                memo+=" "+patient.getMarriage();
            if(!TextUtils.isEmpty(patient.getCityName()))
                memo+=" "+patient.getCityName();
            mobileTV.setText(memo);
        }
    }

    /**
     * Fetches the patient's medical records for this doctor with a blocking POST, so it must run
     * off the main thread.
     */
    private class GetRecordThread extends Thread {

        public void run() {
            try {
                Map<String, String> param = new HashMap<>();
                param.put("doctorAccountNo", mAccountNo);
                Log.e("dortorAccountNo",mAccountNo);
                param.put("patientAccountNo", patientAccountNo);
                Log.e("patientAccountNo",patientAccountNo);
                String path = "https://m.doctorapp.example/gateway/getPatientMedicalRecords.action";
                // stays false on every path that should report a failure (message 5)
                boolean isSend = false;
                // A null result skips parsing and falls through to the failure message.
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(path, param);
                if (result != null) {
                    Log.e("收到患者记录返回值", result);
                    JSONObject object = null;
                    object = new JSONObject(result);
                    if (object != null && object.has("errorCode")) {
                        // Only an ACK code counts as success; any other code with a message is
                        // shown to the user as a toast.
                        if (object.getString("errorCode") != null && object.getString("errorCode").equals("ACK")) {
                            isSend = true;
                            if (object.has("medicalRecords")) {
                                List<MedicalRecord> mMedicalRecords = new ArrayList<MedicalRecord>();
                                JSONArray array = object.getJSONArray("medicalRecords");
                                if (array.length() > 0) {
                                    for (int j = 0; j < array.length(); j++) {
                                        JSONObject obj = array.getJSONObject(j);
                                        MedicalRecord record = new MedicalRecord();
                                        if (obj.has("diagnosis"))
                                            record.setDiagnosis(obj.getString("diagnosis"));
                                        if (obj.has("content"))
                                            record.setContent(obj.getString("content"));
                                        if (obj.has("createdOn"))
                                            record.setCreateOn(obj.getString("createdOn"));
                                        if (obj.has("drugTypeName")) {
                                            record.setDrugTypeName(obj.getString("drugTypeName"));
                                        }
                                        // Only the first prescription of each record is read;
                                        // later ones are ignored.
                                        if (obj.has("prescriptions")) {
                                            JSONArray prescriptions = obj.getJSONArray("prescriptions");
                                            if (prescriptions.length() > 0) {
                                                JSONObject prescription = prescriptions.getJSONObject(0);
                                                if (prescription.has("prescriptionId"))
                                                    record.setPrescriptionId(prescription.getString("prescriptionId"));
                                                if (prescription.has("drugItemsDesc"))
                                                    record.setDrugItemDesc(prescription.getString("drugItemsDesc"));
                                            }
                                        }
                                        if (obj.has("patientName"))
                                            record.setPatientName(obj.getString("patientName"));
                                        mMedicalRecords.add(record);
                                    }
                                }
                                // An ACK with no records sends nothing, so the list on screen
                                // stays as it was.
                                if (mMedicalRecords.size() > 0) {

                                    Message msg1 = handler.obtainMessage(
                                            1);
                                    msg1.obj = mMedicalRecords;
                                    msg1.sendToTarget();
                                }
                            }
                        } else if (object.has("message")) {
                            String message = object.getString("message");
                            if (message != null) {
                                isSend = true;
                                Message msg2 = handler.obtainMessage(
                                        2);
                                msg2.obj = message;
                                msg2.sendToTarget();
                            } else
                                isSend = false;
                        } else
                            isSend = false;
                    }
                }
                if (!isSend)
                    handler.sendEmptyMessage(5);
            } catch (Exception e1) {
                e1.printStackTrace();
                handler.sendEmptyMessage(5);
            }
            super.run();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("onNewIntent", "true");
        // Only bar visibility comes from the new intent; the reload still uses patientAccountNo
        // read in onCreate.
        Boolean isShow = intent.getBooleanExtra("isShow", true);
        if (!isShow) {
            llBottom.setVisibility(View.GONE);
        }
        new GetRecordThread().start();
    }

    @Override
    public void onClick(View v) {
        Intent shareIntent = null;
        switch (v.getId()) {
            case R.id.account_rl:
                //添加患者详情界面
                if (patient != null) {
                    intent = new Intent();
                    intent.putExtra("patientAccountNo", patientAccountNo);
                    intent.putExtra("patient",patient);
                    intent.setAction("com.brivolia.doctor.activity.patient");
                    startActivityForResult(intent,1);
                }
                break;
            case R.id.prescribe_ll://开处方
                showDrugTypeSelect();
                break;
            case R.id.chat_ll://发起回复
                if (guest != null && guest.equals("0")) {//是医生好友,跳转到聊天界面
                    String identifier = patient.getAccountNo();
                    // Opens a one-to-one conversation keyed by the patient's account number; this
                    // branch reads patient without a null check.
                    TIMConversation conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, identifier);
                    NomalConversation con = new NomalConversation(conversation);
                    con.navToDetail(this);
                } else {
                    shareIntent = new Intent();
                    // Non-friends get the share board with invite option 2, carrying both doctor
                    // and patient.
                    shareIntent.setClass(PatientRecordActivity.this, CustomShareBoard.class);
                    shareIntent.putExtra("inviteOption", 2);
                    shareIntent.putExtra("inviteDoctor", 0);
                    shareIntent.putExtra("doctor",doctor);
                    shareIntent.putExtra("patient",patient);
                    startActivity(shareIntent);
                    overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
                }
                break;
            case R.id.toback:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The picker returns the tapped label as "content"; onActivityResult maps exactly these four
     * labels to drug codes.
     */
    private void showDrugTypeSelect() {
        Intent i = new Intent();
        ArrayList<String> list = new ArrayList<>();
        list.add("西药");
        list.add("中成药");
        list.add("颗粒剂");
        list.add("中药饮片");
        i.putStringArrayListExtra("list", list);
        i.setClass(this, BottomSelectDialogActivity.class);
        startActivityForResult(i, 11);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    /**
     * Sends patient details and the chosen drug type to the prescription screen, which reports
     * back on request code 27.
     */
    private void toAddPrescription(){
        Intent intent = new Intent();
        intent.putExtra("drugType", drugType);
        intent.putExtra("processingWay", processingWay);
        intent.putExtra("userId", patient.getAccountNo());
        intent.putExtra("patientAccountNo", patient.getAccountNo());
        intent.putExtra("fullname", patient.getFullName());
        intent.putExtra("sex", patient.getSex() != null ? patient.getSex() : "");
        intent.putExtra("age", patient.getAge() != null ? patient.getAge() : "");
        intent.putExtra("mobile", patient.getMobile());
        // Sent as a string, while the guest check in onClick compares the intent's guest extra
        // with "0".
        intent.putExtra("guest", patient.getGuest() + "");

        intent.setClass(PatientRecordActivity.this, PrescriptionAddActivity.class);
        //患者的最后一条病历
        if (mRecordList != null && mRecordList.size() > 0) {
            intent.putExtra("latestMedicalRecord", mRecordList.get(0));
            try {
                // Clears the cached record for this doctor-patient pair before saving a new one,
                // so this path leaves at most one row per pair; single quotes are doubled so an
                // apostrophe stays inside the SQL string literal.
                finalDb.deleteByWhere(PatientRecord.class, "patientAccountNo='" + String.valueOf(patientAccountNo).replace("'", "''")
                        + "' and doctorAccountNo='" + String.valueOf(mAccountNo).replace("'", "''") + "'");

            } catch (Exception e) {
                e.printStackTrace();
            }
            PatientRecord patientRecord = new PatientRecord();
            patientRecord.setDoctorAccountNo(mAccountNo);
            patientRecord.setPatientAccountNo(patientAccountNo);
            patientRecord.setContent(mRecordList.get(0).getContent());
            patientRecord.setDiagnosis(mRecordList.get(0).getDiagnosis());
            // The cached copy holds only the latest record's content and diagnosis.
            finalDb.save(patientRecord);

        }
        intent.putExtra("noNeedPhoto", noNeedPhoto);
        // Request 27 lets onActivityResult pass the prescription result back and close this
        // screen.
        startActivityForResult(intent, 27);
    }

}
