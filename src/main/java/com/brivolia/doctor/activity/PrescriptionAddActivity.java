/*
 * Screen where a doctor builds a prescription (patient details, drug list, usage, dosage, dose
 * count, inquiry fee, advice and memo) and then opens a preview of it. onCreate seeds the form
 * from launch extras and an optional earlier prescription, while background threads fetch the
 * usage and dosage choices, the linked actual patients and a server-computed price. Worker threads
 * post to MyHandler or to the handler's queue so that UI updates run on the main thread. Each
 * picker is a child activity started for a result, and onActivityResult routes the answer back by
 * request code. Drug-list edits arrive as EventBus events, which are delivered only between
 * onResume and onPause, and each edit triggers a recount and a new price request.
 */
package com.brivolia.doctor.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.doctor.R;
import com.brivolia.doctor.activity.event.MedicineAmountChangeEvent;
import com.brivolia.doctor.activity.event.MedicineRemoveEvent;
import com.brivolia.doctor.adapter.DrugSelectedGridAdapter;
import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.model.ActualPatient;
import com.brivolia.model.Drug;
import com.brivolia.model.Medicine;
import com.brivolia.model.Patient;
import com.brivolia.model.Prescription;
import com.brivolia.util.DoctorAdviceContent;
import com.brivolia.util.JsonUtil;
import com.brivolia.util.NumberUtils;
import com.brivolia.util.UtilString;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.DialogSelect;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.annotation.view.ViewInject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class PrescriptionAddActivity extends BaseActivity {

    /**
     * Views with a click attribute are wired by the afinal injector to the public click(View)
     * method, which dispatches on the view id.
     */
    @ViewInject(click = "click", id = R.id.iv_adjust_btn)
    private RelativeLayout adjustBtnRL;

    @ViewInject(click = "click", id = R.id.iv_patient_selected)
    private RelativeLayout patientSelectedTV;

    @ViewInject(click = "click", id = R.id.toback)
    private ImageView backIV;

    @ViewInject(click = "click", id = R.id.tv_pick_patient)
    private TextView pickPatientTV;

    @ViewInject(click = "click", id = R.id.rl_drug_add)
    private RelativeLayout drugAddRL;

    @ViewInject(click = "click", id = R.id.tv_dosage)
    private TextView dosageTV;

    @ViewInject(click = "click", id = R.id.tv_doctor_advice)
    private TextView doctorAdviceTV;

    @ViewInject(click = "click", id = R.id.tv_memo)
    private TextView memoTV;

    @ViewInject(click = "click", id = R.id.tv_usage)
    private TextView usageTV;

    @ViewInject(click = "click", id = R.id.btn_sex)
    private Button sexET;

    @ViewInject(click = "click", id = R.id.rl_prescription_confirm)
    private RelativeLayout prescriptionConfirmRL;

    @ViewInject(click = "click", id = R.id.tv_take_time)
    private TextView takeMedicineTimeTV;

    @ViewInject(click = "click", id = R.id.tv_processing_way)
    private TextView processingWayTV;

    @ViewInject(id = R.id.tv_prescription_sumary)
    private TextView summaryTV;

    @ViewInject(id = R.id.tv_total_price)
    private TextView totalPriceTV;

    @ViewInject(id = R.id.tv_selected_patient)
    private TextView selectedPatienetTV;

    @ViewInject(id = R.id.rl_dosage)
    private RelativeLayout dosageRL;

    @ViewInject(id = R.id.rl_usage)
    private RelativeLayout usageRL;

    @ViewInject(id = R.id.rl_drug_list)
    private RelativeLayout drugListRL;

    @ViewInject(id = R.id.change_medicine_tip)
    private TextView changeMedicineTip;

    @ViewInject(id = R.id.rl_selected_patient_tip)
    private RelativeLayout selectedPatienetRL;

    @ViewInject(id = R.id.et_inquiry_fee)
    private EditText inquiryFeeET;
    @ViewInject(id = R.id.et_prescription_name)
    private EditText preNameET;
    @ViewInject(id = R.id.rl_prescription_name)
    private RelativeLayout prescriptionNameRL;
    @ViewInject(id = R.id.et_qty)
    private EditText qtyET;
    @ViewInject(id = R.id.rl_qty)
    private RelativeLayout qtyRL;
    @ViewInject(id = R.id.ev_fullname)
    private EditText fullnameET;

    @ViewInject(id = R.id.et_mobile)
    private EditText mobileET;

    @ViewInject(id = R.id.et_age)
    private EditText ageET;

    @ViewInject(id = R.id.et_diagnosis)
    private EditText diagnosisET;

    @ViewInject(id = R.id.rl_processing_way)
    private RelativeLayout processiongWayRL;

    @ViewInject(id = R.id.gv_drugs)
    private GridView drugsGV;

    /**
     * Preferences file "data"; it supplies the logged-in doctor's account and that doctor's saved
     * default inquiry fee.
     */
    private SharedPreferences sharedata;
    private String doctorAccountNo;
    private String fullname;
    private String mobile;
    private String sex;
    private String age;
    private String drugType;
    private String usage;
    private String dosage;
    private String inquiryFee;
    private String prescriptionName;
    private String remark;
    private String doctorAdvice;
    /**
     * Starts as an empty string, so the take-time label is blank until a prescription or the
     * take-time picker supplies a value.
     */
    private String takeMedicineTime = "";
    /**
     * Prices are held as strings because they come from the price service as strings and are
     * reformatted for display; calTotalPrice and initSummary parse them back into numbers.
     */
    private String totalPrice = "0.0";
    private String qty;
    /**
     * Uses the codes of parseProcessWay (0 to 3); it is -1 when the launch intent does not carry
     * the extra.
     */
    private Integer processingWay;
    private String patientAccountNo;

    private Patient patient;
    private Prescription pp;

    /**
     * Created in onCreate on the main thread, so both the messages it receives and the runnables
     * posted to it run on the UI thread.
     */
    private MyHandler handler;

    private Intent intent;

    private Context context;

    private List<String> usageList;
    private List<String> dosageList;
    /**
     * Number shown in the summary; calculateSelectedMedicine explains how it is counted for each
     * drug type.
     */
    private int drugQty = 0;
    /**
     * Per-dose price returned by the price service; calTotalPrice multiplies it by the dose count.
     */
    private String unitPrice = "0.0";
    private FinalDb finalDb;
    /**
     * Filled by LoadActualPatientThread, or from the local cache when the server returns none;
     * showActualPatientSelect and request code 14 read it by full name.
     */
    private ArrayList<ActualPatient> actualPatientList;
    private DialogSelect tipsDialog;
    List<Drug> drugList = null;
    /**
     * Drug waiting for confirmation in the remove dialog; it is cleared on both dialog buttons.
     */
    private Drug removedDrug;

    private DrugSelectedGridAdapter drugSelectedAdapter;

    private String diagnosis;
    /**
     * JSON form of drugList, sent to the price service as dataJson; it must be refreshed before
     * each price request.
     */
    private String dataJson;

    /**
     * Advice split into entries found in DoctorAdviceContent.adviceContents (advices) and free
     * text (otherAdvices); both are passed to DoctorAdviceActivity.
     */
    private String advices = "", otherAdvices = "";

    /**
     * True when the screen was opened with a callPrescription; it stops later patient loads from
     * overwriting the copied patient fields.
     */
    private Boolean isFromOneMoreOrder = false;

    /**
     * The steps run in a fixed order. Text watchers go on before any field is set, so setting the
     * fee and dose fields below already runs calTotalPrice. Default usage, dosage and dose count
     * are set first so that a copied prescription can replace them. initPatientInfo clears the
     * name fields before initPrescription fills them. The branch for other drug types runs after
     * both initPrescription calls and resets usage, dosage and a dose count of 1 even for a copied
     * prescription.
     */
    @SuppressLint("HandlerLeak") @Override protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_prescription_add);
        handler = new MyHandler(this);
        // Local database handle used for the patient lookup and the cached actual patients.
        finalDb = MotherFuckerSqlTools.getDB();
        initInputTextWatch();
        drugList = new ArrayList<>();
        usageList = new ArrayList<>();
        dosageList = new ArrayList<>();
        actualPatientList = new ArrayList<>();
        intent = getIntent();
        drugType = intent.getStringExtra("drugType");
        processingWay = intent.getIntExtra("processingWay", -1);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        String tmpInquiryFee = sharedata.getString("inquiryFee_" + doctorAccountNo, "");
        if(!TextUtils.isEmpty(tmpInquiryFee)){
            inquiryFee = tmpInquiryFee;
        }else{
            inquiryFee = "0";
        }

        qty = "7";
        usage = "口服一日两次";
        dosage = "一次150毫升";
        patientAccountNo = intent.getStringExtra("patientAccountNo");
        // With a patient account from the launcher, the cached Patient is shown at once and the
        // linked actual patients are then fetched in the background.
        if (!TextUtils.isEmpty(patientAccountNo)) {
            patient = getPatientFromLocal();
            initPatientInfo(patient, null, true);
            new LoadActualPatientThread().start();
        }
        //先设置处方信息，无处方信息，处方卡片中信息为空
        fullname = intent.getStringExtra("fullnamge");
        sex = intent.getStringExtra("sex");
        age = intent.getStringExtra("age");
        mobile = intent.getStringExtra("mobile");
        // First pass with the latest prescription: only patient-level fields, diagnosis, memo and
        // fee are taken, not drugs, usage or dosage.
        pp = (Prescription) intent.getSerializableExtra("latestPrescription");
        initPrescription(true);
        //再次设置成上一个处方的信息，覆盖患者信息
        pp = (Prescription) intent.getSerializableExtra("callPrescription");
        if (pp != null) {
            isFromOneMoreOrder = true;
            //一键开方的话不能修改患者
            pickPatientTV.setVisibility(View.INVISIBLE);
        }
        // Runs even when pp is null; it then only writes the current field values into the edit
        // texts.
        initPrescription(false);
        initGridView();
        try {
            // The fee is shown as a whole number, so "12.8" is shown as "12". The watcher then
            // stores the parsed text, giving inquiryFee "12.0".
            inquiryFeeET.setText(String.valueOf(Double.valueOf(inquiryFee).intValue()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only drug types ZY and KLJ use dose count, usage, dosage, prescription name and (ZY
        // only) processing way; any other type hides those rows.
        if (drugType.equals("ZY") || drugType.equals("KLJ")) {
            qtyET.setText(qty);
            if(drugType.equals("KLJ")){
                processiongWayRL.setVisibility(View.GONE);
            }
        } else {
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
        // Both lists load in the background; until they arrive, tapping usage or dosage does
        // nothing.
        new GetUsageThread().start();
        new GetDosageThread().start();
        // A copied prescription already has drugs, so its count, JSON and server price are set up
        // here without waiting for a drug-picker result.
        if (drugList != null && drugList.size() > 0) {
            drugQty = calculateSelectedMedicine(drugList);
            dataJson = JsonUtil.getDrugJson(drugList);
            calPrescriptionPrice();
        }
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        // The value goes into a quoted where-clause, so a'b becomes a''b; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Returns the first cached Patient whose accountNo matches, or null when there is no account,
     * no row or a database error.
     */
    private Patient getPatientFromLocal() {
        if (TextUtils.isEmpty(patientAccountNo)) {
            return null;
        }
        try {
            String where = "accountNo='" + escapeSql(patientAccountNo) + "'";
            List<Patient> list = finalDb.findAllByWhere(Patient.class, where);
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When pp is null, only the final block runs, writing each current field into its view with
     * null shown as empty text.
     */
    private void initPrescription(boolean isLatestPrescription) {
        if (pp != null) {
            drugType = pp.getDrugType();
            processingWay = pp.getProcessingWay();
            patientAccountNo = pp.getPatientAccountNo();
            mobile = pp.getMobile();
            fullname = pp.getFullname();
            sex = pp.getSex();
            age = pp.getAge();
            diagnosis = pp.getDiagnosis();
            remark = pp.getMemo();
            // The fee from a stored prescription replaces the value from preferences; onCreate
            // then shows it through the fee field.
            inquiryFee = pp.getInquiryFee().toString();
            // Only a full copy (the reorder case) brings the drug list, usage, dosage, dose count,
            // take time and advice; the latest-prescription pass skips them.
            if (!isLatestPrescription) {
                usage = pp.getUsage();
                dosage = pp.getDosage();
                qty = pp.getQty() + "";
                drugList = pp.getItems();
                takeMedicineTime = pp.getTakeMedicineTime();
                doctorAdvice = pp.getDoctorAdvice();
                //处理医嘱备注
                parseHistoryAdivce(doctorAdvice);
                usageTV.setText(usage);
                dosageTV.setText(dosage);
                if (processingWay != null) {
                    processingWayTV.setText(parseProcessWay(processingWay));
                }
            }

        }
        fullnameET.setText(fullname != null ? fullname : "");
        mobileET.setText(mobile != null ? mobile : "");
        sexET.setText(sex != null ? sex : "");
        ageET.setText(age != null ? age : "");
        diagnosisET.setText(diagnosis != null ? diagnosis : "");
        takeMedicineTimeTV.setText(takeMedicineTime != null ? takeMedicineTime : "");
        doctorAdviceTV.setText(doctorAdvice != null ? doctorAdvice : "");
        memoTV.setText(remark != null ? remark : "");

    }

    /**
     * Maps a processing-way code to its label: 0, 1, 2 and 3 each have a label, and any other code
     * gives an empty string. Request code 12 in onActivityResult holds the reverse mapping.
     */
    private String parseProcessWay(Integer way) {
        switch (way) {
            case 0:
                return "汤剂";
            case 1:
                return "制丸";
            case 2:
                return "打粉";
            case 3:
                return "膏方";
            default:
                return "";
        }
    }

    /**
     * Splits stored advice on commas. Known entries are appended to advices with a trailing comma,
     * and unknown text is put in otherAdvices, where the last unknown entry wins. For "a,b,x" with
     * a and b known, advices becomes "a,b," and otherAdvices becomes "x".
     */
    private void parseHistoryAdivce(String advice) {
        if (advice == null || advice.isEmpty()) {
            return;
        }
        String[] adviceList = advice.split(",");
        for (String str : adviceList) {
            if (DoctorAdviceContent.adviceContents.contains(str)) {
                advices = advices + str + ",";
            } else {
                otherAdvices = str;
            }
        }
    }

    private void initInputTextWatch() {
        // Each fee edit re-parses the text; text that is not a number counts as a fee of 0.0, so
        // the total still updates while the field is being typed.
        inquiryFeeET.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Double convertedValue;
                try {
                    convertedValue = Double.parseDouble(s.toString());
                } catch (NumberFormatException e) {
                    convertedValue = null;
                    e.printStackTrace();
                }

                inquiryFee = convertedValue == null ? 0.0 + "" : convertedValue + "";
                calTotalPrice();
            }
        });

        // Each dose-count edit re-parses the text as an integer; empty or non-numeric text counts
        // as 0 doses.
        qtyET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                Integer convertedValue;
                try {
                    convertedValue = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    convertedValue = null;
                }
                qty = (convertedValue == null ? 0 + "" : convertedValue + "");
                calTotalPrice();
            }
        });
    }

    /**
     * Computes the total locally as unitPrice × dose count + fee; for example, 12.5 × 7 + 20 gives
     * 107.5. If any of the three values fails to parse, the shown total is left unchanged.
     */
    private void calTotalPrice() {
        try {
            if (unitPrice == null) {
                unitPrice = 0.0 + "";
            }

            Double price = Double.parseDouble(unitPrice);
            Double iq = Double.parseDouble(inquiryFee);
            Integer doseCount = Integer.parseInt(qty);
            totalPrice = "" + (price * doseCount + iq);
            afterPriceLoaded();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the adapter on each call, because drugList may have been replaced. With drugs
     * present it shows the list, hides the add-drug row, and sets the grid height by hand.
     */
    private void initGridView() {
        drugSelectedAdapter = new DrugSelectedGridAdapter(this, drugList, drugType, false);
        drugsGV.setAdapter(drugSelectedAdapter);
        if (drugList != null && drugList.size() > 0) {
            drugListRL.setVisibility(View.VISIBLE);
            drugAddRL.setVisibility(View.GONE);
            int col = 1;
            // Herbal types use two columns; other types use one column and change the tip text.
            Boolean zyOrKLJ = drugType.equals("ZY") || drugType.equals("KLJ");
            if (zyOrKLJ) {
                col = 2;
            } else {
                changeMedicineTip.setText("添加新药");
            }
            drugsGV.setNumColumns(col);
            // measure the first item of every row so the grid is as tall as its content
            int totalHeight = 0;
            // Steps by the column count so that only the first item of each row is measured; for
            // example, 5 items in 2 columns measure indices 0, 2 and 4, giving three rows.
            for (int i = 0; i < drugSelectedAdapter.getCount(); i += col) {
                View listItem = drugSelectedAdapter.getView(i, null, drugsGV);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = drugsGV.getLayoutParams();
            // The measured height replaces the layout height; the margins are set on the same
            // params object, which must be MarginLayoutParams.
            params.height = totalHeight;
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
            mlp.setMargins(10, 10, 10, 10);
            drugsGV.setLayoutParams(params);
        } else {
            drugListRL.setVisibility(View.GONE);
            drugAddRL.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the main thread after a local or server price change; it passes the total to
     * NumberUtils.numberFormat with 2, shows it, and then refreshes the summary line.
     */
    private void afterPriceLoaded() {
        if (totalPrice == null) {
            totalPrice = "";
        }
        try {
            double price = Double.parseDouble(totalPrice);
            totalPrice = NumberUtils.numberFormat(price, 2);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        String totalForShow = "合计：" + totalPrice + "元";
        totalPriceTV.setText(totalForShow);
        initSummary();
    }

    /**
     * Formats unitPrice in place, so later reads (including the preview) get the formatted string.
     * The summary shows the number of herbs and the per-dose price for ZY and KLJ, and the item
     * count for other types.
     */
    private void initSummary() {
        if (unitPrice == null) {
            unitPrice = 0.0 + "";
        }
        try {
            double price = Double.parseDouble(unitPrice);
            unitPrice = NumberUtils.numberFormat(price, 2);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        String summary = "";
        if (drugType.equals("ZY") || drugType.equals("KLJ")) {
            summary = "（共计" + drugQty + "味药，每剂" + unitPrice + "元）";
        } else {
            summary = "（共计" + drugQty + "件药）";
        }
        summaryTV.setText(summary);
    }

    /**
     * Asks before leaving when any of name, mobile or diagnosis is non-empty or any drug is
     * listed; otherwise it finishes at once.
     */
    private void returnValidate() {
        boolean flag = false;
        fullname = fullnameET.getText().toString();
        flag = !UtilString.isEmpty(fullname);
        mobile = mobileET.getText().toString();
        flag = !TextUtils.isEmpty(mobile) ? true : flag;
        diagnosis = diagnosisET.getText().toString();
        flag = !UtilString.isEmpty(diagnosis) ? true : flag;
        flag = (drugList != null && drugList.size() > 0) ? true : flag;
        if (flag) {
            showExistConfirmDialog("处方已编辑，是否放弃？");
        } else {
            finish();
        }

    }

    /**
     * The rl_confirm button only dismisses the dialog, so the user stays on the screen; the
     * rl_cancel button dismisses it and finishes the activity.
     */
    private void showExistConfirmDialog(String title) {
        tipsDialog =
                new DialogSelect(context, title, "", "继续编辑", "放弃", new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm: {
                                tipsDialog.dismiss();
                                break;
                            }
                            case R.id.rl_cancel: {
                                tipsDialog.dismiss();
                                finish();
                                break;
                            }
                        }
                    }
                });
        tipsDialog.show();
    }

    /**
     * A fresh Intent is built on each click; only the drug branches and the dosage, usage, advice
     * and memo branches use it.
     */
    public void click(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.toback: {
                returnValidate();
                break;
            }
            case R.id.btn_sex: {
                showSexSelect();
                break;
            }
            case R.id.iv_patient_selected: {
                showActualPatientSelect();
                break;
            }
            // The patient list returns its choice under request code 20.
            case R.id.tv_pick_patient: {
                Intent pickIntent = PatientListActivity.newIntent(this, true);
                startActivityForResult(pickIntent, 20);
                break;
            }
            // Opens the drug picker for ZY and KLJ or the other picker for other types with no
            // existing list; the result comes back under request code 1.
            case R.id.rl_drug_add: {
                intent.putExtra("drugType", drugType);
                intent.putExtra("isNew", true);
                intent.putExtra("addCommon", false);
                intent.putExtra("patientAccountNo", patientAccountNo);
                if (drugType.equals("ZY") || drugType.equals("KLJ")) {
                    intent.setClass(this, PrescribeAdjustZYActivity.class);
                } else {

                    intent.setClass(this, PrescribeXYActivity.class);
                    intent.putExtra("PRESCRIBE_TYPE_KEY", drugType);
                }
                startActivityForResult(intent, 1);
                break;
            }
            // Same pickers, but they are sent the current list: ZY and KLJ get Drug objects as
            // they are, and other types get the list converted to Medicine.
            case R.id.iv_adjust_btn: {
                intent.putExtra("drugType", drugType);
                intent.putExtra("isNew", true);
                intent.putExtra("addCommon", false);
                if (drugList == null) {
                    drugList = new ArrayList<>();
                }
                if (drugType.equals("ZY") || drugType.equals("KLJ")) {
                    intent.putExtra("list", (ArrayList) drugList);
                    intent.setClass(this, PrescribeAdjustZYActivity.class);
                } else {
                    intent.putExtra("list", (ArrayList<Medicine>) transferToMedicine(drugList));
                    intent.setClass(this, PrescribeXYActivity.class);
                    intent.putExtra("PRESCRIBE_TYPE_KEY", drugType);
                }
                startActivityForResult(intent, 1);
                break;
            }
            // The dosage and usage choices come from the background threads; an empty list means
            // they have not loaded yet, so the tap is ignored.
            case R.id.tv_dosage: {
                if (dosageList.size() == 0) {
                    return;
                }
                intent.putStringArrayListExtra("list", (ArrayList<String>) dosageList);
                intent.setClass(this, BottomSelectDialogActivity.class);
                startActivityForResult(intent, 6);
                overridePendingTransition(R.anim.activity_open_from_bottom,
                        R.anim.activity_close_from_top);
                break;
            }
            case R.id.tv_usage: {
                if (usageList.size() == 0) {
                    return;
                }
                intent.putStringArrayListExtra("list", (ArrayList<String>) usageList);
                intent.setClass(this, BottomSelectDialogActivity.class);
                startActivityForResult(intent, 5);
                overridePendingTransition(R.anim.activity_open_from_bottom,
                        R.anim.activity_close_from_top);
                break;
            }
            // Sends the advice in its two parts so that the advice screen can restore its
            // selection; the result comes back under request code 3.
            case R.id.tv_doctor_advice: {
                intent.setClass(this, DoctorAdviceActivity.class);
                intent.putExtra("advices", advices);
                intent.putExtra("otherAdvices", otherAdvices);
                startActivityForResult(intent, 3);
                break;
            }
            // Reuses the generic edit screen for the memo, starting from the current remark; the
            // result comes back under request code 4.
            case R.id.tv_memo: {
                intent.putExtra("number", false);
                intent.putExtra("title", "处方备注");
                intent.putExtra("isWide", true);
                intent.putExtra("content", remark);
                intent.setClass(this, EditActivity.class);
                startActivityForResult(intent, 4);
                break;
            }
            case R.id.tv_take_time: {
                showTakeTimeSelect();
                break;
            }
            case R.id.tv_processing_way: {
                showProcessingWaySelect();
                break;
            }
            case R.id.rl_prescription_confirm: {
                toPrescriptionConfirmView();
                break;
            }
        }
    }

    /**
     * Hides the keyboard before opening the bottom picker with the two sex options; the answer
     * comes back under request code 11.
     */
    private void showSexSelect() {
        InputMethodManager imm =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sexET.getWindowToken(), 0);
        Intent intent = new Intent();
        ArrayList<String> l = new ArrayList<>();
        l.add("男");
        l.add("女");
        intent.putStringArrayListExtra("list", l);
        intent.setClass(this, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 11);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    /**
     * Does nothing without a patient account or before any actual patients are loaded. It lists
     * the actual patients by full name, and request code 14 later matches the chosen name.
     */
    private void showActualPatientSelect() {
        if (TextUtils.isEmpty(patientAccountNo)) {
            return;
        }
        if (actualPatientList != null && actualPatientList.size() > 0) {
            ArrayList<String> l = new ArrayList<>();
            for (ActualPatient p : actualPatientList) {
                l.add(p.getFullName());
            }
            InputMethodManager imm =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(sexET.getWindowToken(), 0);
            Intent intent = new Intent();
            intent.putStringArrayListExtra("list", l);
            intent.setClass(this, BottomSelectDialogActivity.class);
            startActivityForResult(intent, 14);
            overridePendingTransition(R.anim.activity_open_from_bottom,
                    R.anim.activity_close_from_top);
        }
    }

    /**
     * Copies each Drug into a Medicine for the picker of non-herbal types. Ids and prices become
     * strings (a drug id of 42 becomes "42"), and null text fields become "".
     */
    private List<Medicine> transferToMedicine(List<Drug> drugs) {
        List<Medicine> medicines = new ArrayList<Medicine>();
        if (drugs != null && drugs.size() > 0) {
            for (Drug d : drugs) {
                Medicine m = new Medicine();
                m.setName(d.getDrugName());
                m.setDrugId("" + d.getDrugId());
                m.setUnitPrice("" + d.getUnitPrice());
                m.setSpec(d.getSpec() != null ? d.getSpec() : "");
                m.setSupplier(d.getSupplier() != null ? d.getSupplier() : "");
                m.setUsage(d.getUsage() != null ? d.getUsage() : "");
                m.setDosage(d.getDosage() != null ? d.getDosage() : "");
                m.setUnit(d.getUnit() != null ? d.getUnit() : "");
                m.setQty(d.getQty());
                medicines.add(m);
            }
        }
        return medicines;
    }

    /**
     * Offers processing-way labels that request code 12 maps back to codes.
     */
    private void showProcessingWaySelect() {
        Intent intent = new Intent();
        ArrayList<String> l = new ArrayList<>();
        l.add("制丸");
        l.add("膏方");
        l.add("汤剂");
        intent.putStringArrayListExtra("list", l);
        intent.setClass(this, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 12);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    /**
     * Offers the fixed take-time labels; the chosen text is stored as it is under request code 13.
     */
    private void showTakeTimeSelect() {
        Intent intent = new Intent();
        ArrayList<String> l = new ArrayList<>();
        l.add("饭前半小时");
        l.add("饭后半小时");
        l.add("随餐服用");
        l.add("晨起空腹");
        l.add("睡前服用");
        intent.putStringArrayListExtra("list", l);
        intent.setClass(this, BottomSelectDialogActivity.class);
        startActivityForResult(intent, 13);
        overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
    }

    /**
     * Cancelled pickers are ignored; each request code updates its field and its label.
     */
    @SuppressWarnings("unchecked") @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    drugList = (ArrayList<Drug>) data.getSerializableExtra("list");
                    dataJson = data.getStringExtra("dataJson");
                    // Recounts from the returned list; the summary is shown first with the old
                    // unit price, and the server price request then refreshes it.
                    drugQty = calculateSelectedMedicine(drugList);
                    String diagnosisStr = data.getStringExtra("diagnosis");
                    // The picker's diagnosis fills the field only while it is empty, so a
                    // diagnosis the doctor has typed is kept.
                    if (TextUtils.isEmpty(diagnosisET.getText().toString()) && !TextUtils.isEmpty(
                            diagnosisStr)) {
                        diagnosisET.setText(diagnosisStr);
                    }
                    initSummary();
                    initGridView();
                    calPrescriptionPrice();
                    break;
                }
                case 3: {
                    advices = data.getStringExtra("advices");
                    otherAdvices = data.getStringExtra("otherAdvices");
                    // Adds a comma only when known advices exist; for example, "A" and "B" give
                    // "A,B", and an empty advices with "B" gives "B".
                    String comma = TextUtils.isEmpty(advices) ? "" : ",";
                    doctorAdvice = advices + comma + otherAdvices;
                    doctorAdviceTV.setText(doctorAdvice);
                    break;
                }
                case 4: {
                    remark = data.getStringExtra("content");
                    remark = remark == null ? "" : remark;
                    memoTV.setText(remark);
                    break;
                }
                case 5: {
                    usage = data.getStringExtra("content");
                    usage = usage == null ? "" : usage;
                    usageTV.setText(usage);
                    break;
                }
                case 6: {
                    dosage = data.getStringExtra("content");
                    dosage = dosage == null ? "" : dosage;
                    dosageTV.setText(dosage);
                    break;
                }
                case 11: {
                    sex = data.getStringExtra("content");
                    if (sex != null) {
                        sexET.setText(sex);
                    }
                    break;
                }
                // Maps the chosen label back to its code; an unrecognized label leaves the old
                // code but still shows the label.
                case 12: {
                    String processingWayStr = data.getStringExtra("content");
                    processingWayStr = processingWayStr == null ? "" : processingWayStr;
                    if (processingWayStr.equals("汤剂")) {
                        processingWay = 0;
                    } else if (processingWayStr.equals("膏方")) {
                        processingWay = 3;
                    } else if (processingWayStr.equals("制丸")) {
                        processingWay = 1;
                    } else if (processingWayStr.equals("打粉")) {
                        processingWay = 2;
                    }
                    processingWayTV.setText(processingWayStr);
                    break;
                }
                case 13: {
                    takeMedicineTime = data.getStringExtra("content");
                    takeMedicineTime = takeMedicineTime == null ? "" : takeMedicineTime;
                    takeMedicineTimeTV.setText(takeMedicineTime);
                    break;
                }
                // Matches the chosen name against every actual patient; each match writes the form
                // fields, so with duplicate names the last one wins. An age is shown only when it
                // is greater than 0.
                case 14: {
                    String sel = data.getStringExtra("content");
                    for (ActualPatient p : actualPatientList) {
                        if (sel.equals(p.getFullName())) {
                            fullnameET.setText(p.getFullName() != null ? p.getFullName() : "");
                            mobileET.setText(p.getMobile() != null ? p.getMobile() : "");
                            sex = p.getSex() != null ? p.getSex() : "";
                            sexET.setText(sex);
                            Integer tmpAge = p.getAge();
                            if(tmpAge != null && tmpAge > 0){
                                ageET.setText(tmpAge+"");
                            }else{
                                ageET.setText("");
                            }

                        }
                    }
                    break;
                }
                // A newly picked patient replaces the account, hides the actual-patient selector,
                // and triggers a new load of actual patients.
                case 20:
                    patient = (Patient) data.getSerializableExtra("patient");
                    initPatientInfo(patient, null, true);
                    new LoadActualPatientThread().start();
                    break;
            }
        }
    }

    /**
     * Returns the first actual patient flagged as default, or null when none is flagged.
     */
    private ActualPatient findActualPatient(
            ArrayList<ActualPatient> actualPatients) {
        for (ActualPatient actualPatient : actualPatients) {
            if (actualPatient.isDefaultPatient()) {
                return actualPatient;
            }
        }
        return null;
    }

    /**
     * Always sets patientAccountNo from the patient, using "" for null. It refreshes the patient
     * card only for a non-null patient. When hide is true the actual-patient selector is hidden.
     */
    private void initPatientInfo(Patient patient, ActualPatient actualPatient,
            boolean hide) {
        this.patientAccountNo = (patient == null) ? "" : patient.getAccountNo();
        if (patient != null) {
            refreshReceiveAccount(patient);
        }
        // On a reorder the copied name, sex, age and mobile must stay, so the form is not
        // overwritten.
        if (!isFromOneMoreOrder) {
            refreshActualPatient(actualPatient);
        }
        patientSelectedTV.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    /**
     * A null actual patient clears the four fields to empty text.
     */
    private void refreshActualPatient(ActualPatient actualPatient) {
        String actualPatientName = "";
        String actualPatientSex = "";
        String actualPatientAge = "";
        String actualPatientMobile = "";

        if (actualPatient != null) {
            actualPatientName = actualPatient.getFullName();
            actualPatientSex = actualPatient.getSex();
            // A null age is shown as empty.
            actualPatientAge = actualPatient.getAge() != null ? String.valueOf(actualPatient.getAge()) : "";
            actualPatientMobile = actualPatient.getMobile();
        }
        fullnameET.setText(actualPatientName);
        sexET.setText(actualPatientSex);
        ageET.setText(actualPatientAge);
        mobileET.setText(actualPatientMobile);
    }

    /**
     * Shows the card as name, sex, age with its unit, and mobile, joined by full-width commas.
     */
    private void refreshReceiveAccount(Patient patient) {
        if (patient == null) {
            selectedPatienetRL.setVisibility(View.GONE);
        } else {
            selectedPatienetRL.setVisibility(View.VISIBLE);
            String patientName = patient.getFullName();
            String patientSex = patient.getSex();
            String patientAge = patient.getAge() + "岁";
            String patientMobile = patient.getMobile();
            String patientString =
                    String.format("%s，%s，%s，%s", patientName, patientSex, patientAge, patientMobile);
            selectedPatienetTV.setText(patientString);
        }
    }

    /**
     * Checks in order: name, then mobile (required only when no patient account is linked),
     * diagnosis, and at least one drug. The first missing item shows a toast and stops.
     */
    private void toPrescriptionConfirmView() {
        fullname = fullnameET.getText().toString();
        if (UtilString.isEmpty(fullname)) {
            Toast.makeText(this, "请输入患者姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        mobile = mobileET.getText().toString();
        if (TextUtils.isEmpty(patientAccountNo) && UtilString.isEmpty(mobile)) {
            Toast.makeText(this, "请输入患者手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        diagnosis = diagnosisET.getText().toString();
        if (UtilString.isEmpty(diagnosis)) {
            Toast.makeText(this, "请输入诊断病名", Toast.LENGTH_SHORT).show();
            return;
        }
        if (drugList == null || drugList.size() <= 0) {
            Toast.makeText(this, "请添加药方", Toast.LENGTH_SHORT).show();
            return;
        }
        // Dose count, usage and dosage are required only for ZY and KLJ. Usage is checked from the
        // stored choice, but dosage and dose count are re-read from their views.
        if (drugType.equals("ZY") || drugType.equals("KLJ")) {
            //中药处方必填
            qty = qtyET.getText().toString();

            if (UtilString.isEmpty(qty)) {
                Toast.makeText(this, "请输入剂数", Toast.LENGTH_SHORT).show();
                return;
            }
            if (UtilString.isEmpty(usage)) {
                Toast.makeText(this, "请选择用法", Toast.LENGTH_SHORT).show();
                return;
            }
            dosage = dosageTV.getText().toString();
            if (UtilString.isEmpty(dosage)) {
                Toast.makeText(this, "请选择用量", Toast.LENGTH_SHORT).show();
                return;
            }
            prescriptionName = preNameET.getText().toString().trim();
        }
        // An empty fee field is sent as "0" so that Double.valueOf below has a number to parse.
        inquiryFee = inquiryFeeET.getText().toString();
        if (UtilString.isEmpty(inquiryFee)) {
            inquiryFee = "0";
        }
        age = ageET.getText().toString().trim();
        Intent intent = new Intent();
        intent.setClass(PrescriptionAddActivity.this, PrescriptionPreviewActivity.class);
        Prescription prescription = new Prescription();
        prescription.setPatientAccountNo(patientAccountNo);
        prescription.setDrugType(drugType);
        prescription.setProcessingWay(processingWay);
        prescription.setFullname(fullname);
        prescription.setMobile(mobile);
        prescription.setAge(age);
        prescription.setSex(sex);
        prescription.setUsage(usage);
        prescription.setDosage(dosage);
        prescription.setPrescriptionName(prescriptionName);
        prescription.setInquiryFee(Double.valueOf(inquiryFee));
        prescription.setQty(Integer.valueOf(qty));
        prescription.setTakeMedicineTime(takeMedicineTime);
        prescription.setDoctorAdvice(doctorAdvice);
        prescription.setMemo(remark);
        prescription.setItems(drugList);
        prescription.setDiagnosis(diagnosis);
        // The preview receives the prices as last formatted on screen, not recomputed values.
        prescription.setUnitPrice(unitPrice);
        prescription.setTotalPrice(totalPrice);
        intent.putExtra("prescription", prescription);
        startActivity(intent);
    }

    /**
     * Each call starts a new thread, so rapid edits can start overlapping requests; the result
     * applied last is the one shown.
     */
    private void calPrescriptionPrice() {
        new GetPriceThread().start();
    }

    /**
     * Posts the current dose count, type, fee and drug JSON to the price service with a 15-second
     * timeout. The processing way is sent only for ZY. On an ACK reply it stores the server's
     * totalPrice and unitPrice and sends message 1 to update the UI.
     */
    private class GetPriceThread extends Thread {
        @Override public void run() {
            try {
                Map<String, String> param = new HashMap<>();
                param.put("doctorAccountNo", doctorAccountNo);
                param.put("qty", "" + qty);
                param.put("drugType", drugType);
                param.put("inquiryFee", "" + inquiryFee);
                if (drugType != null && drugType.equals("ZY")) {
                    param.put("processingWay", "" + String.valueOf(processingWay));
                }
                param.put("dataJson", dataJson);
                WebRequestUtils.getInstance(getApplicationContext()).setTimeout(15000);
                String sret = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.clinic.example/gateway/calPrescription.action", param);
                // Message 8 is also sent on failure; MyHandler acts only on message 1, so the
                // display changes only after a successful reply.
                handler.sendEmptyMessage(8);
                if (sret != null && sret.length() > 0) {
                    Log.e("获取处方价格返回值", sret);
                    JSONObject jsonObject = new JSONObject(sret);
                    String ackCode = jsonObject.getString("errorCode");
                    if (ackCode != null && ackCode.equals("ACK")) {
                        totalPrice = jsonObject.getString("totalPrice");
                        unitPrice = jsonObject.getString("unitPrice");
                        handler.sendEmptyMessage(1);
                    }
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(8);
                e.printStackTrace();
            }
            super.run();
        }

    }

    /**
     * Static handler with a weak reference to the activity, so queued messages do not keep a
     * destroyed activity alive; a message that arrives after the activity has been collected is
     * dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<PrescriptionAddActivity> mActivity;

        MyHandler(PrescriptionAddActivity activity) {
            mActivity = new WeakReference<PrescriptionAddActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            PrescriptionAddActivity activity = mActivity.get();
            if (activity != null && msg.what == 1) {
                activity.afterPriceLoaded();
            }
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fetches the actual patients for the current patient account. On an ACK it replaces both the
     * in-memory list and the local cache. If the list ends up empty it reads the cache. It then
     * applies the default actual patient on the main thread.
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
                Map<String, String> params = new HashMap<>();
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("patientAccountNo", patientAccountNo);
                String sret = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.clinic.example/gateway/getDoctorActualPatientsV2.action", params);
                if (sret != null && sret.length() > 0) {
                    JSONObject jsonObject = new JSONObject(sret);
                    String errorCode = jsonObject.getString("errorCode");
                    // The list is cleared on any non-empty reply, so a non-ACK reply leads to the
                    // cache fallback below.
                    actualPatientList.clear();
                    if (errorCode != null && errorCode.equals("ACK")) {
                        JSONArray ja = jsonObject.getJSONArray("actualPatients");
                        if (ja != null && ja.length() > 0) {
                            // The old cached rows are deleted only when the server returned at
                            // least one actual patient, so an empty server list leaves the cache
                            // intact.
                            deleteActualPatient();
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject tmpJo = ja.getJSONObject(i);
                                ActualPatient actualPatient = new Gson().fromJson(tmpJo.toString(), ActualPatient.class);
                                if (actualPatient != null) {
                                    actualPatient.setPatientAccountNo(patientAccountNo);
                                    actualPatientList.add(actualPatient);
                                    finalDb.save(actualPatient);
                                }
                            }
                        }
                        // An ACK reply also carries the account holder's details; these replace
                        // the fields of the current Patient object before the card is redrawn.
                        JSONObject pjo = jsonObject.getJSONObject("patient");
                        patient.setFullName(pjo.getString("fullName"));
                        patient.setSex(pjo.getString("sex"));
                        patient.setAge(pjo.getInt("age"));
                        patient.setMobile(pjo.getString("mobile"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (actualPatientList.size() <= 0) {
                loadActualPatientsFromLocal();
            }
            final ActualPatient actualPatient = findActualPatient(actualPatientList);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The selector is hidden when there is at most one actual patient, because
                    // there is nothing to choose between.
                    initPatientInfo(patient, actualPatient, actualPatientList.size() <= 1);
                }
            });
        }
    }

    /**
     * Removes every cached actual patient of the current account; a database error is logged and
     * does not stop the reload.
     */
    private void deleteActualPatient() {
        try {
            String where = "patientAccountNo='" + escapeSql(patientAccountNo) + "'";
            finalDb.deleteByWhere(ActualPatient.class, where);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the list reference with the cached rows in descending actualPatientId order, using
     * an empty list when the query returns null.
     */
    private void loadActualPatientsFromLocal() {
        String where = "patientAccountNo='" + escapeSql(patientAccountNo) + "'";
        actualPatientList = (ArrayList<ActualPatient>) finalDb.findAllByWhere(ActualPatient.class, where,
                "actualPatientId desc");
        if (actualPatientList == null) {
            actualPatientList = new ArrayList<>();
        }
    }

    /**
     * Loads the usage choices for the current type and processing way; the list is replaced only
     * when the reply holds at least one entry.
     */
    private class GetUsageThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> param = new HashMap<>();
                param.put("drugType", drugType);
                param.put("processingWay", "" + String.valueOf(processingWay));
                String sret = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.clinic.example/gateway/getUsageInfo.action", param);
                if (sret != null && sret.length() > 0) {
                    Log.e("获取Usage返回值", sret);
                    JSONObject jsonObject = new JSONObject(sret);
                    JSONArray jsonArray = jsonObject.getJSONArray("usages");
                    int len = jsonArray.length();
                    if (len > 0) {
                        usageList.clear();
                        for (int i = 0; i < len; i++) {
                            usageList.add(jsonArray.getString(i));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * Loads the dosage choices from the same kind of reply; the entries are also read from the
     * "usages" array, and an empty array keeps the old list.
     */
    private class GetDosageThread extends Thread {
        @Override
        public void run() {
            try {
                Map<String, String> param = new HashMap<>();
                param.put("drugType", drugType);
                param.put("processingWay", "" + String.valueOf(processingWay));
                String sret = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.clinic.example/gateway/getDosageInfo.action", param);
                if (sret != null && sret.length() > 0) {
                    Log.e("获取Dosage返回值", sret);
                    JSONObject jsonObject = new JSONObject(sret);
                    JSONArray jsonArray = jsonObject.getJSONArray("usages");
                    int len = jsonArray.length();
                    if (len > 0) {
                        dosageList.clear();
                        for (int i = 0; i < len; i++) {
                            dosageList.add(jsonArray.getString(i));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.run();
        }
    }

    /**
     * ZY and KLJ count each drug once; other types add up the quantities, so three drugs with
     * quantities 2, 1 and 4 give 7.
     */
    private int calculateSelectedMedicine(List<Drug> drugs) {
        int count = 0;
        for (Drug d : drugs) {
            if (drugType.equals("ZY") || drugType.equals("KLJ")) {
                count += 1;
            } else {
                count += d.getQty();
            }
        }
        return count;
    }

    /**
     * Quantities are changed in place on the shared drugList, so a full refresh is enough to pick
     * them up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMedicineAmountChangeEvent(MedicineAmountChangeEvent event) {
        refreshView();
    }

    /**
     * The JSON must be rebuilt before the price request, because GetPriceThread sends whatever
     * dataJson holds.
     */
    private void refreshView() {
        dataJson = JsonUtil.getDrugJson(drugList);
        drugQty = calculateSelectedMedicine(drugList);
        initSummary();
        initGridView();
        calPrescriptionPrice();
    }

    /**
     * Keeps the drug from the event until the user answers the confirmation dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveRemoveMedicineEvent(MedicineRemoveEvent event) {
        removedDrug = event.drug;
        showRemoveMedicineConfirmDialog(
                String.format("确认删除药品：%s?", removedDrug.getDrugName()));
    }

    /**
     * The rl_confirm button keeps the drug and the rl_cancel button removes it; in both cases the
     * pending drug is cleared afterwards.
     */
    private void showRemoveMedicineConfirmDialog(String title) {
        tipsDialog =
                new DialogSelect(context, title, "", "保留", "删除", new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.rl_confirm: {
                                removedDrug = null;
                                tipsDialog.dismiss();
                                break;
                            }
                            case R.id.rl_cancel: {
                                tipsDialog.dismiss();
                                removeMedicineAndRefresh(removedDrug);
                                removedDrug = null;
                                break;
                            }
                        }
                    }
                });
        tipsDialog.show();
    }

    /**
     * Removes only the first drug with a matching id and then refreshes the count, grid and price.
     */
    private void removeMedicineAndRefresh(Drug remove) {
        for (int i = 0; i < drugList.size(); i++) {
            Drug tmp = drugList.get(i);
            if (tmp.getDrugId() == remove.getDrugId()) {
                drugList.remove(i);
                break;
            }
        }
        refreshView();
    }

    /**
     * Subscribes while in the foreground; onPause balances this call, so events are not received
     * while another screen is on top.
     */
    @Override protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }
}
