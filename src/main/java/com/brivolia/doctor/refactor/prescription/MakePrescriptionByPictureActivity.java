/*
 * Lets a doctor submit a prescription made of up to three photographed or picked pictures,
 * together with patient name, phone, diagnosis, fee and memo. The chosen picture paths live in
 * mSelectedPics, which the grid adapter shows; the list ends in a placeholder add tile while there
 * is room for more. Submitting checks the form, goes through a signature screen when no signature
 * is stored, and then uploads each picture on its own thread. Each upload posts one message to
 * MyHandler, which stores the returned url in that picture's slot. Once all uploads have reported,
 * a second thread posts the prescription, and the handler either opens the finished page or
 * re-enables submit and shows the error.
 */
package com.brivolia.doctor.refactor.prescription;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.brivolia.doctor.activity.BottomSelectDialogActivity;
import com.brivolia.doctor.activity.CameraActivity;
import com.brivolia.doctor.activity.NameEditActivity;
import com.brivolia.doctor.activity.PatientListActivity;
import com.brivolia.doctor.activity.PrescriptionFinishedActivity;
import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.activity.SignatureActivity;
import com.brivolia.doctor.refactor.core.activity.AbstractBaseActivity;
import com.brivolia.doctor.refactor.core.third.glide.GlideApp;
import com.brivolia.doctor.refactor.core.third.glide.GlideRequest;
import com.brivolia.doctor.refactor.core.third.glide.GlideRequests;
import com.brivolia.doctor.refactor.core.third.matisse.GlideV4Engine;
import com.brivolia.doctor.refactor.core.util.LogUtils;
import com.brivolia.doctor.refactor.permission.DialogWithGoSettingOnAnyDeniedMultiplePermissionsListener;
import com.brivolia.doctor.refactor.prescription.adapter.UploadImageViewHolder;
import com.brivolia.doctor.refactor.prescription.adapter.UploadPrescriptionPictureAdapter;
import com.brivolia.model.Doctor;
import com.brivolia.model.Patient;
import com.brivolia.thirdparty.zoomimage.PicturePreviewActivity;
import com.brivolia.util.BitmapUtil;
import com.brivolia.util.FileUploadUtil;
import com.brivolia.util.StringFormater;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.DialogLoading;
import com.brivolia.view.DialogSelect;
import com.brivolia.view.TitleImageView;
import com.brivolia.view.TitleTextView;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Receives the adapter's add, preview and delete taps, and the clicks of the back, demo, memo and
 * submit views.
 */
public class MakePrescriptionByPictureActivity extends AbstractBaseActivity implements View.OnClickListener, UploadPrescriptionPictureAdapter.Callbacks {

    private static final String TAG = MakePrescriptionByPictureActivity.class.getSimpleName();

    /**
     * These two labels are both the options shown in the bottom select screen and the switch keys
     * in openUploadContainer, so a chosen label must come back unchanged to be handled.
     */
    private static final String UPLOAD_TYPE_BY_CAMERA = "拍照";
    private static final String UPLOAD_TYPE_BY_GALLERY = "相册";

    public final static File FILE_SDCARD = Environment.getExternalStorageDirectory();

    /**
     * A folder named brivolia at the root of external storage; IMAGE_PATH holds the same name as a
     * plain string.
     */
    public final static File FILE_LOCAL = new File(FILE_SDCARD, "brivolia");
    public final static String IMAGE_PATH = "brivolia";

    private Context context;
    private MyHandler handler;

    /**
     * Overwritten with the fee box text just before the prescription thread starts; the thread
     * sends this value as inquiryFee.
     */
    private String cost = "0";
    private String patientAccountNo;          //选中病人帐号
    private SharedPreferences sharedata;
    private EditText costET;                  //咨询费用
    private EditText patientNameET;     //处方单上患者姓名
    private EditText patientPhoneET;    //处方单上患者电话
    private EditText diagnosisET;       //处方单上病症
    private String mAccountNo;                  //账户名
    private DialogLoading dialog_load;
    private TitleImageView backTV;

    private Button submitBtn;

    /**
     * Counted in prepareSubmitOrder as the items before the first placeholder, and compared with
     * resultNumber to tell when every upload has reported.
     */
    private int upLoadThreadCount; //需要上传的图片个数

    /**
     * Parsed from the doctor JSON saved for the logged-in account; it stays null when that value
     * is absent or malformed, and a null doctor sends submission through the signature screen.
     */
    private Doctor doctor;

    /**
     * Taken from the starting intent and sent unchanged with the prescription.
     */
    private String recordContent;

    /**
     * Set from the intent, but the server receives the diagnosis box text under the same key,
     * because that value is put into the map later and replaces this one.
     */
    private String diagnosis;

    private RelativeLayout rlMemo;  //备注layout

    private TextView tvMemo;//备注显示

    private String memo;

    private DialogSelect existDialog;

    private TitleTextView ttvTitleName;

    private LinearLayout prescriptionDemoLL;

    @BindView(R.id.prescription_rv_upload_container)
    RecyclerView mUploadPictureContainer;

    private UploadPrescriptionPictureAdapter mAdapter;

    /**
     * Holds picture path strings in display order, followed by the shared placeholder while fewer
     * than three pictures are chosen; at three pictures the placeholder is dropped.
     */
    private List<Object> mSelectedPics = new ArrayList<>();

    /**
     * One shared instance serves as the add tile; the code finds it with instanceof checks rather
     * than by identity.
     */
    private static final UploadPrescriptionPictureAdapter.UploadPlaceHolder UPLOAD_PICTURE_PLACEHOLDER = new UploadPrescriptionPictureAdapter.UploadPlaceHolder();

    GlideRequests mGlideRequests;
    GlideRequest<Drawable> mPictureRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Glide requests are tied to this activity's lifecycle. The drawable request goes to
        // the adapter for thumbnails, and the same requests object clears recycled views.
        mGlideRequests = GlideApp.with(this);
        mPictureRequest = mGlideRequests.asDrawable();
        context = this;
        setContentView(R.layout.prescription_by_pictures_activity);
        ButterKnife.bind(this);
        handler = new MyHandler(this);
        // Upload bookkeeping starts empty: no counted pictures, no results, and three empty url
        // slots, one per possible picture.
        upLoadThreadCount = 0;
        resultNumber = 0;
        urls = new String[3];
        urls[0] = "";
        urls[1] = "";
        urls[2] = "";
        backTV = findViewById(R.id.toback);
        backTV.setOnClickListener(this);

        prescriptionDemoLL = findViewById(R.id.ll_view_demo);
        prescriptionDemoLL.setOnClickListener(this);

        costET = findViewById(R.id.cost_et);
        patientNameET = findViewById(R.id.patient_name);
        patientPhoneET = findViewById(R.id.patient_phone);
        diagnosisET = findViewById(R.id.diagnosis);

        submitBtn = findViewById(R.id.btn_submit);
        submitBtn.setOnClickListener(this);
        rlMemo = findViewById(R.id.memo_rl);
        rlMemo.setOnClickListener(this);
        tvMemo = (TextView) findViewById(R.id.tv_memo);
        // The patient account is sent as patientAccountNo and may be null when the starting intent
        // carries none.
        patientAccountNo = getIntent().getStringExtra("patientAccountNo");
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        mAccountNo = sharedata.getString("loginname", "");
        dialog_load = new DialogLoading(this);
        ttvTitleName = findViewById(R.id.chat_tv_tousername);
        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title)) {
            ttvTitleName.setText(title);
        }
        //设置默认处方收费
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String username = sharedata.getString("loginname", "");
        String cost = sharedata.getString("inquiryFee_" + username, "");
        if (TextUtils.isEmpty(cost)) {
            cost = "0";
        }
        costET.setText(StringFormater.coverStringToInt(cost));
        // The doctor record is stored as JSON under doctor plus the login name; a malformed value
        // is logged and leaves doctor null.
        String docStr = sharedata.getString("doctor" + username, "");

        if (!docStr.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(docStr, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        diagnosis = getIntent().getStringExtra("diagnosis");

        recordContent = getIntent().getStringExtra("recordContent");

        // The patient picked from the list comes back under request code 20, where its name and
        // mobile fill the two patient boxes.
        findViewById(R.id.pick_patient).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = PatientListActivity.newIntent(MakePrescriptionByPictureActivity.this, true);
                startActivityForResult(intent, 20);
            }
        });

        initUploadContainer();
    }


    /**
     * The placeholder is added before the adapter is built, so the grid starts with a single add
     * tile; the grid has three columns, one per picture slot.
     */
    private void initUploadContainer() {
        //先添加占位符
        mSelectedPics.add(UPLOAD_PICTURE_PLACEHOLDER);
        // The adapter gets this same list object, so each later setData call shows the current
        // selection.
        mAdapter = new UploadPrescriptionPictureAdapter(3, this, mPictureRequest, mSelectedPics);
        mUploadPictureContainer.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        mUploadPictureContainer.setLayoutManager(gridLayoutManager);
        mUploadPictureContainer.setAdapter(mAdapter);

        // Clearing the Glide load on a recycled picture holder stops a pending or finished image
        // from landing in a view that is rebound to another item.
        mUploadPictureContainer.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (holder instanceof UploadImageViewHolder) {
                    UploadImageViewHolder viewHolder = (UploadImageViewHolder) holder;
                    mGlideRequests.clear(viewHolder.ivUploadView);
                }
            }
        });
    }

    @Override
    public void onAddPictureClickedEvent() {
        Intent intent = new Intent();

        ArrayList<String> list = new ArrayList<String>();
        list.add(UPLOAD_TYPE_BY_CAMERA);
        list.add(UPLOAD_TYPE_BY_GALLERY);

        intent.putStringArrayListExtra("list", list);
        intent.setClass(context, BottomSelectDialogActivity.class);

        startActivityForResult(intent, 20001);
        overridePendingTransition(R.anim.activity_open_from_bottom,
                R.anim.activity_close_from_top);
    }

    @Override
    public void onShowPictureDetailClickedEvent(String url) {
        Intent intent = new Intent(this, PicturePreviewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("isDemo", "N");
        startActivity(intent);
    }

    @Override
    public void onDeletePictureClickedEvent(int position) {
        LogUtils.LOGD(TAG, String.format("current delete postion is %d", position));
        mSelectedPics.remove(position);
        Object obj = mSelectedPics.get(mSelectedPics.size() - 1);
        if (!(obj instanceof UploadPrescriptionPictureAdapter.UploadPlaceHolder)) {
            mSelectedPics.add(UPLOAD_PICTURE_PLACEHOLDER);
        }
        mAdapter.setData(mSelectedPics);
    }

    /**
     * While the placeholder is in the list, size is pictures plus one, so the result is the number
     * of free slots. Example: [a, placeholder] gives 4 - 2 = 2.
     */
    private int calculateMaxSelectPictureNum() {
        return 4 - mSelectedPics.size();
    }

    /**
     * Opens the finished page, marked as coming from the picture flow, and closes this screen so
     * back does not return to the submitted form.
     */
    private void gotoFinishPage() {
        Intent intent = new Intent(this, PrescriptionFinishedActivity.class);
        intent.putExtra("fromActivity", "picture");
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("requestCode %d ,resultCode %d data %s", requestCode, resultCode, data));
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 20002) {//打开照相机成功
                handleSelectPictureByCamera(data);
            } else if (requestCode == 27) {
                // Passes the result of request 27 on to this activity's caller and closes.
                setResult(Activity.RESULT_OK, data);
                finish();
            } else if (requestCode == 20003) { //签名成功回调
                // Only the returned signature is checked here. upLoadThreadCount still holds the
                // count made in prepareSubmitOrder, and gotoSubtmit relies on it.
                String doctorSignPic = data.getStringExtra("doctorSignPic");
                if (TextUtils.isEmpty(doctorSignPic)) {
                    Toast.makeText(this, "签名失败，处方不能提交", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    gotoSubtmit();
                }
            } else if (requestCode == 20) {
                // A null name or mobile is shown as empty text in the boxes.
                Patient patient = (Patient) data.getSerializableExtra("patient");
                List<Patient> list = (List<Patient>) data.getSerializableExtra("actualPatientList");
                String mobile = patient.getMobile();
                String name = patient.getFullName();
                if (mobile == null)
                    mobile = "";
                if (name == null)
                    name = "";
                patientNameET.setText(name);
                patientPhoneET.setText(mobile);
            } else if (requestCode == 20000) { //图库选择
                // Matisse returns the chosen file paths, which are then inserted before the
                // placeholder.
                List<String> mSelected = Matisse.obtainPathResult(data);
                LogUtils.LOGD(TAG, mSelected.toString());
                handleSelectPicture(mSelected);
            } else if (requestCode == 20001) {
                String mType = BottomSelectDialogActivity.obtainResult(data);
                openUploadContainer(mType);
            }
        }

        if (3 == requestCode && 1 == resultCode) {
            String memo = data.getStringExtra("content");
            tvMemo.setText(memo);
        }
    }

    /**
     * The camera screen returns one file path under path; an empty or missing path leaves the list
     * unchanged.
     */
    private void handleSelectPictureByCamera(Intent data) {
        String currentPath = data.getStringExtra("path");
        LogUtils.LOGD(TAG, String.format("current path is %s", currentPath));
        if (TextUtils.isEmpty(currentPath)) {
            return;
        }
        List<String> list = new ArrayList<>();
        list.add(currentPath);
        handleSelectPicture(list);
    }

    /**
     * Switches on the label returned by the bottom sheet, and any other value does nothing. The
     * gallery picker is limited to the free slots, and its result returns under code 20000.
     */
    private void openUploadContainer(String type) {
        switch (type) {
            case UPLOAD_TYPE_BY_CAMERA: {
                //检测权限
                requestOpenCamera();
            }
            break;
            case UPLOAD_TYPE_BY_GALLERY: {
                Matisse.from(this)
                        .choose(MimeType.ofImage())
                        .showSingleMediaType(true)
                        .theme(com.zhihu.matisse.R.style.Matisse_Dracula)
                        .countable(false)
                        .maxSelectable(calculateMaxSelectPictureNum())
                        .imageEngine(new GlideV4Engine())
                        .forResult(20000);
            }
            break;
        }
    }

    private void openCamera() {
        Intent intent = new Intent();
        intent.setClass(this, CameraActivity.class);
        startActivityForResult(intent, 20002);
    }

    /**
     * Combines two listeners. One shows a dialog with a button to the app's settings page when
     * camera permission is denied; the other opens the camera only when the report lists no denied
     * permission.
     */
    private void requestOpenCamera() {
        MultiplePermissionsListener dialogPermissionListener =
                DialogWithGoSettingOnAnyDeniedMultiplePermissionsListener.Builder
                        .withContext(context)
                        .withTitle("缺少访问摄像头权限")
                        .withMessage("需要通过摄像头进行拍摄")
                        .withButtonText(android.R.string.ok)
                        .withIcon(R.drawable.brivolia_logo)
                        .withConfirmClickListener(new DialogWithGoSettingOnAnyDeniedMultiplePermissionsListener.OnConfirmClickListener() {
                            @Override
                            public void onConfirm() {
                                // Opens this app's system settings page so the permission can be
                                // granted by hand; NEW_TASK is set because the start goes through
                                // the stored context.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            }
                        })
                        .build();
        MultiplePermissionsListener allPermissionListener = new BaseMultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                List<PermissionDeniedResponse> mDenyList = report.getDeniedPermissionResponses();
                if (mDenyList.size() == 0) {
                    openCamera();
                }
            }
        };
        MultiplePermissionsListener permissionListener = new CompositeMultiplePermissionsListener(dialogPermissionListener, allPermissionListener);
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CAMERA)
                .withListener(permissionListener)
                .check();
    }

    /**
     * Inserts the new paths just before the last item, which must be the placeholder; this holds
     * while fewer than three pictures are chosen. The last item is then dropped once the list
     * holds more than three. Example: [a, placeholder] plus [b, c] gives [a, b, c, placeholder],
     * size 4, so it becomes [a, b, c]. [placeholder] plus [a, b] gives [a, b, placeholder] and
     * keeps the add tile.
     */
    private void handleSelectPicture(List<String> mSelected) {
        mSelectedPics.addAll(mSelectedPics.size() - 1, mSelected);
        if (mSelectedPics.size() > 3) {
            mSelectedPics.remove(mSelectedPics.size() - 1);
        }
        mAdapter.setData(mSelectedPics);
    }

    /**
     * Created in onCreate on the main thread, so it runs on that looper, and the upload threads
     * reach the views only through its messages. The activity is held weakly so a pending message
     * does not keep a closed screen in memory.
     */
    static class MyHandler extends Handler {
        WeakReference<MakePrescriptionByPictureActivity> mActivity;

        MyHandler(MakePrescriptionByPictureActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MakePrescriptionByPictureActivity activity = mActivity.get();
            // Message codes: 1 means the prescription was accepted, 2 means the server refused
            // with a message, 3 means one picture upload finished with its slot in arg1 and url or
            // null in obj, and 5 means a network or parse failure.
            switch (msg.what) {
                case 1:
                    activity.gotoFinishPage();
                    break;
                case 2:
                    String failResponse = (String) msg.obj;
                    activity.submitPicturePreFailure(failResponse);
                    break;
                case 3:
                    activity.uplaodPictureSuccess(msg);
                    break;
                case 5:
                    activity.submitPicturePreFailure("网络异常，请稍后重试");
                    break;
            }
        }
    }


    /**
     * Called once per started upload, on success or failure. The prescription is posted only after
     * every upload has reported, because resultNumber is compared with upLoadThreadCount. A failed
     * upload leaves its slot with a null obj, and that null is written into urls; the prescription
     * is then not posted and the failure is shown.
     */
    private void uplaodPictureSuccess(Message msg) {
        resultNumber++;
        String url = (String) msg.obj;
        urls[msg.arg1] = url;
        if (resultNumber >= upLoadThreadCount) {
            if (Arrays.asList(urls).contains(null)) {
                submitPicturePreFailure("网络异常，请稍后重试");
                return;
            }
            // Fee and memo are read here on the main thread and kept in fields for the posting
            // thread.
            memo = tvMemo.getText().toString();
            cost = costET.getText().toString();
            UploadPrescriptionThread thread = new UploadPrescriptionThread();
            thread.start();
        }
    }

    /**
     * Undoes the busy state set in gotoSubtmit by hiding the loading dialog and re-enabling
     * submit, so the user can retry.
     */
    private void submitPicturePreFailure(String failResponse) {
        if (dialog_load != null)
            dialog_load.dismiss();
        submitBtn.setEnabled(true);
        Toast.makeText(this, failResponse, Toast.LENGTH_SHORT).show();
    }

    private int resultNumber;// 已返回结果的图片上传数

    private String[] urls;//3个图片存放的url

    /**
     * Posts the prescription form on a background thread and reports to the handler with exactly
     * one of codes 1, 2 or 5.
     */
    private class UploadPrescriptionThread extends Thread {

        @Override
        public void run() {
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountNo", mAccountNo);
                map.put("fromAccountType", "doctor");
                map.put("patientAccountNo", patientAccountNo);
                map.put("picType", "picture");
                // Slots not filled by an upload keep the empty string set in gotoSubtmit, so a
                // single picture sends two empty picture paths.
                map.put("picPath", urls[0]);
                map.put("picPath2", urls[1]);
                map.put("picPath3", urls[2]);
                map.put("memo", memo);
                map.put("inquiryFee", cost);
                map.put("diagnosis", diagnosis);
                map.put("recordContent", recordContent);
                map.put("fullName", patientNameET.getText().toString());
                map.put("mobile", patientPhoneET.getText().toString());
                // This second put under diagnosis replaces the intent value put above, so the
                // server receives the diagnosis box text.
                map.put("diagnosis", diagnosisET.getText().toString());
                String response = WebRequestUtils.getInstance(getApplicationContext()).synPost(
                        "https://m.example/gateway/addPicturePrescription.action", map);
                // The flag records that a result message was sent, not that the prescription was
                // accepted: a refusal with a message also sets it. Only a missing or unrecognised
                // reply falls through to code 5, and a JSON error goes there through the catch.
                boolean uploadSuccess = false;
                if (response != null) {
                    Log.e("收到上传图片处方返回值", response);
                    JSONObject json = new JSONObject(response);
                    if (json != null && json.has("errorCode")) {
                        if (json.getString("errorCode") != null
                                && json.getString("errorCode").equals("ACK")) {
                            uploadSuccess = true;
                            String result = json.getString("message");
                            Message msg = handler.obtainMessage(1);
                            msg.obj = result;
                            msg.sendToTarget();
                        } else if (json.has("message")) {
                            String failResponse = json.getString("message");
                            if (failResponse != null) {
                                uploadSuccess = true;
                                Message msg = handler.obtainMessage(2);//网络请求成功，业务处理失败
                                msg.obj = failResponse;
                                msg.sendToTarget();
                            }
                        }
                    }
                }
                if (!uploadSuccess) {
                    handler.sendEmptyMessage(5);//网络请求失败
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(5);
            }
            super.run();
        }
    }

    /**
     * Builds an android.resource string from the sample drawable's package, type and entry names
     * and returns it through File.getAbsolutePath; the demo preview receives the result as its
     * url.
     */
    private String getIdentify() {
        Resources resources = getResources();
        int drawableId = R.drawable.prescription_demo;
        String uriPath = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                resources.getResourcePackageName(drawableId) + "/" +
                resources.getResourceTypeName(drawableId) + "/" +
                resources.getResourceEntryName(drawableId);
        File file = new File(uriPath);
        return file.getAbsolutePath();
    }

    @Override
    public void onClick(View v) {
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.btn_submit: {//提交本地图片的方法
                prepareSubmitOrder();
            }
            break;
            case R.id.ll_view_demo: {
                Intent demoIntent = new Intent(this, PicturePreviewActivity.class);
                String imagePath = getIdentify();
                demoIntent.putExtra("url", imagePath);
                demoIntent.putExtra("smallPath", imagePath);
                demoIntent.putExtra("isDemo", "Y");
                startActivity(demoIntent);
            }
            break;
            case R.id.toback: {
                tryToFinishMakePrescription();
            }
            break;
            case R.id.memo_rl: {
                Intent memoIntent = new Intent(this, NameEditActivity.class);
                memoIntent.putExtra("title", "备注");
                memoIntent.putExtra("content", tvMemo.getText().toString());
                startActivityForResult(memoIntent, 3);
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        tryToFinishMakePrescription();
    }

    /**
     * More than one item means at least one picture is chosen, since an empty selection is only
     * the placeholder. Only in that case is the user asked before the screen closes.
     */
    private void tryToFinishMakePrescription() {
        if (mSelectedPics.size() > 1) {
            showExistDialog();
        } else {
            finish();
        }
    }

    /**
     * Checks name, phone and diagnosis in that order and stops at the first empty one with a
     * toast. It then counts the pictures up to the first placeholder and submits directly only
     * when the stored doctor has a signature picture; otherwise the signature screen opens and its
     * result under 20003 continues the submit.
     */
    private void prepareSubmitOrder() {
        String patientName = patientNameET.getText().toString();
        if (TextUtils.isEmpty(patientName)) {
            Toast.makeText(this, "请输入患者姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        String patientPhone = patientPhoneET.getText().toString();
        if (TextUtils.isEmpty(patientPhone)) {
            Toast.makeText(this, "请输入患者电话", Toast.LENGTH_SHORT).show();
            return;
        }

        String diagnosis = diagnosisET.getText().toString();
        if (TextUtils.isEmpty(diagnosis)) {
            Toast.makeText(this, "请输入诊断病名", Toast.LENGTH_SHORT).show();
            return;
        }

        upLoadThreadCount = 0;

        for (Object obj : mSelectedPics) {
            if (obj instanceof UploadPrescriptionPictureAdapter.UploadPlaceHolder) {
                break;
            }
            upLoadThreadCount++;
        }

        if (upLoadThreadCount == 0) {
            Toast.makeText(this, "请添加至少一张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        if (doctor == null || TextUtils.isEmpty(doctor.getDoctorSignPic())) {//跳转到签名页面
            // The activity's own intent is retargeted to the signature screen, so its extras go
            // along with fromActivity.
            Intent intent = getIntent();
            intent.setClass(context, SignatureActivity.class);
            intent.putExtra("fromActivity", "prescription");
            startActivityForResult(intent, 20003);
        } else {
            gotoSubtmit();
        }
    }

    private void showExistDialog() {
        // rl_cancel dismisses the dialog and closes the screen, dropping the chosen pictures;
        // rl_confirm only dismisses it and editing continues.
        existDialog = new DialogSelect(context, "您上传了处方,是否放弃？", "", "继续编辑", "放弃", new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        existDialog.dismiss();
                        finish();
                        break;
                    case R.id.rl_confirm:
                        existDialog.dismiss();
                        break;
                }
            }
        });

        existDialog.show();
    }

    /**
     * Disables submit and shows the loading dialog until a final message arrives, then starts one
     * upload per path. index counts only path strings, so slots fill from 0 in list order and
     * their number matches upLoadThreadCount.
     */
    private void gotoSubtmit() {
        if (upLoadThreadCount == 0) {
            Toast.makeText(this, "请添加至少一张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        submitBtn.setEnabled(false);
        if (dialog_load != null)
            dialog_load.show();
        // The counter and the url slots are reset before the uploads start, so a retry after a
        // failure waits for a fresh set of results and sends no url of a removed picture.
        resultNumber = 0;
        urls = new String[]{"", "", ""};
        int index = 0;
        for (Object obj : mSelectedPics) {
            if (obj instanceof String) {
                uploadFile((String) obj, index);
                index++;
            }
        }
    }

    /**
     * Compresses the picture and uploads it on a new thread. Every path through run sends exactly
     * one code 3 message with order in arg1. It carries the returned url when the reply has
     * errorCode ACK and a result, and a null obj otherwise, including after any exception such as
     * a missing JSON key.
     */
    public void uploadFile(final String filePath, final int order) {//filePath是图片的路径

        // Logs only the file name, the part after the last slash.
        Log.e("上传文件名", filePath.substring(filePath.lastIndexOf("/") + 1));
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isGoToNext = false;
                try {
                    File upLoadFile = BitmapUtil.compressImage(filePath);
                    String response = FileUploadUtil.uploadFile(
                            "https://image.example/uploadServlet?picType=prescription",
                            upLoadFile);
                    if (response != null && !response.equals("")) {
                        Log.e("上传图片返回值", response);
                        JSONObject json = new JSONObject(response);
                        if (json != null && json.getString("errorCode") != null
                                && json.getString("errorCode").equals("ACK")) {
                            String result = json.getString("result");
                            if (result != null) {
                                isGoToNext = true;
                                Message msg = handler.obtainMessage(3);
                                msg.arg1 = order;
                                msg.obj = result;
                                msg.sendToTarget();
                            }
                        }
                    } else {
                        Log.e("上传图片返回值", "为空");
                    }
                    if (!isGoToNext) {
                        Message msg = handler.obtainMessage(3);
                        msg.arg1 = order;
                        msg.sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = handler.obtainMessage(3);
                    msg.arg1 = order;
                    msg.sendToTarget();
                }
            }
        }).start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideKeyboard(v, ev)) {
                hideKeyboard(v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Compares the touch point with the box's window bounds using strict inequalities, so a touch
     * on an edge counts as outside. Example: a box at left 40, top 200, 300 by 80, spans to 340
     * and 280; a touch at (100, 250) keeps the keyboard and one at (100, 300) hides it. A focused
     * view that is not an EditText gives false.
     */
    private boolean isShouldHideKeyboard(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) {
            int[] l = {0, 0};
            //获取输入框当前的location位置
            v.getLocationInWindow(l);
            int left = l[0];
            int top = l[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            return !(event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom);
        }
        return false;
    }

    /**
     * A null token, from a view without a window, skips the call.
     */
    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
