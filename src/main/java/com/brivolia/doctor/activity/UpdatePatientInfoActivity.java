/*
 * Lets a doctor edit one patient's profile (name, sex, birthday, marriage, location, mobile, memo
 * and avatar) and saves it to the server and then to the local database. The patient object and
 * account number come from the launching intent, and a shared handler carries every background
 * result back to the main thread as an integer message code. Choices are made in child activities
 * started for a result, and onActivityResult writes each choice into a view or field. Saving
 * validates the views, fills the patient object, posts it on a worker thread, and only after the
 * server answers ACK updates the local row, broadcasts the change and finishes with the patient as
 * the result.
 */
package com.brivolia.doctor.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.doctor.refactor.core.util.MotherFuckerSqlTools;
import com.brivolia.model.Patient;
import com.brivolia.model.Result;
import com.brivolia.thirdparty.icon.CropImageActivity;
import com.brivolia.util.FileUploadUtil;
import com.brivolia.util.ImageCache;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.MyRoundImageView2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePatientInfoActivity extends BaseActivity implements
        View.OnClickListener, WebRequestUtils.CallBack<String> {
    private Context context;
    private MyHandler handler;
    /**
     * Request codes for child activities; FLAG_MODIFY_FINISH (7) is also the handler message code
     * that triggers a save, because the request codes and the handler's message codes are separate
     * number spaces.
     */
    private static final int FLAG_CHOOSE_IMG = 5;
    private static final int FLAG_TAKE_PHOTO = 6;
    private static final int FLAG_MODIFY_FINISH = 7;
    private static final int FLAG_PICK_LOCATION = 8;
    private static final int FLAG_PICK_MARRIAGE = 9;
    private static final int FLAG_PICK_GENDER = 10;
    private static final int FLAG_PICK_DATE = 11;
    /**
     * Static so the camera's output file name, chosen before launching the camera, is still known
     * when the FLAG_TAKE_PHOTO result arrives.
     */
    private static String localTempImageFileName = "";
    private ArrayList<String> sexList = new ArrayList<String>();
    private ArrayList<String> marriageList = new ArrayList<String>();
    /**
     * The province and city lists are filled in parallel by onSuccess: index i of provinceList
     * matches index i of cityLists, and city j inside it matches cityIdLists.get(i).get(j).
     */
    public static ArrayList<String> provinceList;
    public static ArrayList<ArrayList<String>> cityLists;
    private ArrayList<String> provinceIdList;
    private ArrayList<ArrayList<String>> cityIdLists;
    private MyRoundImageView2 accountIconIV;
    private ImageView accountIconChangeIV;
    private TextView accountNoTV;
    private EditText fullNameET, mobileEt, memoEt;
    private TextView sexTV, birthdayTV, locationTV, marriageTV;
    private String accountNo;
    /**
     * Among these, cityId stays null until a location is picked, city starts as the patient's
     * saved city name, and pic is set only by a successful avatar upload.
     */
    private String sex, marriage, province, city, cityId, mobile, pic;
    private Intent intent2;
    private RelativeLayout rlLocation, rlSex, rlName, rlMarriage,
            rlBirthday, rlLoading;
    private Button exitBtn;
    private Button  mShareBtn;
    private String  doctorAccountNo;
    private TextView tvupdateInfo;
    // 病人对象
    private Patient patient;
    // 页面返回键
    private ImageView backIV;
    /**
     * The private "data" preferences supply the logged-in doctor's account ("loginname") and hold
     * per-patient avatar keys.
     */
    private SharedPreferences sharedata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_patient_update);
        context = this;
        // MyHandler keeps only a weak reference to this activity, so queued messages do not hold
        // it alive.
        handler = new MyHandler(this);
        sharedata=context.getSharedPreferences("data", MODE_PRIVATE);
        // The views must be bound before initData fills them and before initEvent attaches
        // listeners.
        initView();
        initData();
        initEvent();
    }

    private void initEvent() {
        accountIconIV.setOnClickListener(this);
        accountIconChangeIV.setOnClickListener(this);
        rlName.setOnClickListener(this);
        rlSex.setOnClickListener(this);
        rlBirthday.setOnClickListener(this);
        rlMarriage.setOnClickListener(this);
        rlLocation.setOnClickListener(this);
        backIV.setOnClickListener(this);
        tvupdateInfo.setOnClickListener(this);
    }

    /**
     * Resets the parallel location lists, reads the patient and account number from the intent,
     * and copies the patient's fields into the views.
     */
    private void initData() {
        sexList.add("男");
        sexList.add("女");
        marriageList.add("未婚");
        marriageList.add("已婚");
        provinceList = new ArrayList<String>();
        cityLists = new ArrayList<ArrayList<String>>();
        provinceIdList = new ArrayList<String>();
        cityIdLists = new ArrayList<ArrayList<String>>();
        //获得accountNo
        accountNo =getIntent().getStringExtra("account");
       //获得病人对象
        patient = (Patient) getIntent().getSerializableExtra("patient");
        // Logs and stops filling the views only when both the patient extra and the account number
        // are missing.
        if(patient==null&&TextUtils.isEmpty(accountNo)){
            Log.e("患者数据传送失败","患者数据传送失败");
            return;
        }
        // An empty string is used when no doctor is logged in; it is sent later as
        // doctorAccountNo.
        doctorAccountNo=sharedata.getString("loginname","");
        setIcon();
        accountNoTV.setText(patient.getAccountNo());
        fullNameET.setText(patient.getFullName());
        sexTV.setText(patient.getSex());
        birthdayTV.setText(patient.getBirthday());
        locationTV.setText(patient.getCityName());
        // Seeds the uploaded city name with the saved one, so saving without picking a new
        // location keeps it.
        city = locationTV.getText().toString();
        marriageTV.setText(patient.getMarriage());
        mobileEt.setText(patient.getMobile());
        memoEt.setText(patient.getMemo());
    }

    /**
     * Hides the soft keyboard, then opens the bottom selection list with the two sex options; the
     * chosen text comes back as the "content" extra under FLAG_PICK_GENDER.
     */
    private void showSexSelect() {
        InputMethodManager m = (InputMethodManager) context
                .getSystemService(INPUT_METHOD_SERVICE);
        m.hideSoftInputFromWindow(sexTV.getWindowToken(), 0);
        Intent intent = new Intent();
        intent.putStringArrayListExtra("list", sexList);
        intent.setClass(this, BottomSelectDialogActivity.class);// 性别
        startActivityForResult(intent, FLAG_PICK_GENDER);
        overridePendingTransition(R.anim.activity_open_from_bottom,
                R.anim.activity_close_from_top);
    }

    /**
     * Same flow as the sex picker, with the two marriage options returned under
     * FLAG_PICK_MARRIAGE.
     */
    private void showMarriageSelect() {
        InputMethodManager m = (InputMethodManager) context
                .getSystemService(INPUT_METHOD_SERVICE);
        m.hideSoftInputFromWindow(marriageTV.getWindowToken(), 0);
        Intent intent = new Intent();
        intent.putStringArrayListExtra("list", marriageList);
        intent.setClass(this, BottomSelectDialogActivity.class); // 婚姻
        startActivityForResult(intent, FLAG_PICK_MARRIAGE);
        overridePendingTransition(R.anim.activity_open_from_bottom,
                R.anim.activity_close_from_top);
    }

    /**
     * Loads the avatar from the patient's pic path, or from a default icon path chosen by sex when
     * pic is empty.
     */
    private void setIcon() {
        String pic = patient.getPic();
        if (TextUtils.isEmpty(pic)) {
            String sex = patient.getSex();
            // An empty sex is treated as male, so the male icon is chosen; any sex other than the
            // two known values leaves pic empty and only the image host is requested.
            if (TextUtils.isEmpty(sex)) {
                sex = "男";
            }
            if (sex.equals("男")) {
                pic = "/media/account/icon_man.png";
            } else if (sex.equals("女")) {
                pic = "/media/account/icon_women.png";
            }
        }
        try {
            // The relative pic path is appended to the image host to form the full URL.
            String url = "https://image.mediapp.example" + pic;
            ((BaseActivity) context).refreshImageView(accountIconIV, url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        accountIconIV = (MyRoundImageView2)findViewById(R.id.account_iv_pic);
        accountIconChangeIV = (ImageView) findViewById(R.id.account_iv_1);
        accountNoTV = (TextView) findViewById(R.id.account_tv_account_no);
        fullNameET = (EditText) findViewById(R.id.fullname_et);
        sexTV = (TextView) findViewById(R.id.account_tv_sex);
        marriageTV = (TextView) findViewById(R.id.account_tv_marriage);
        mobileEt = (EditText) findViewById(R.id.mobile_et);
        memoEt = (EditText) findViewById(R.id.memo_et);
        tvupdateInfo = (TextView) findViewById(R.id.tst_updateInfo);
        tvupdateInfo.setText("保存");
        birthdayTV = (TextView) findViewById(R.id.account_tv_birthday);
        locationTV = (TextView) findViewById(R.id.account_tv_location);

        rlName = (RelativeLayout) findViewById(R.id.rl_name);
        rlSex = (RelativeLayout) findViewById(R.id.rl_sex);
        rlBirthday = (RelativeLayout) findViewById(R.id.rl_birthday);
        rlMarriage = (RelativeLayout) findViewById(R.id.rl_Marriage);
        rlLocation = (RelativeLayout) findViewById(R.id.rl_location);
        rlLoading = (RelativeLayout) findViewById(R.id.rl_loading);
        backIV =(ImageView) findViewById(R.id.toback);
    }

    /**
     * Routes each row and button click to its picker or action; rows without a case here do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toback://返回箭头
                finish();
            break;
            case R.id.tst_updateInfo://保存
                Log.e("确认提交","确认提交");
                // Saving goes through the handler, which calls checkInfoAndUpdate on the main
                // thread.
                handler.sendEmptyMessage(FLAG_MODIFY_FINISH);
             break;
            case R.id.account_iv_1:
            case R.id.account_iv_pic:
                showTakePictureSelect();
                break;

            case R.id.rl_Marriage:
                showMarriageSelect();
                break;
            case R.id.rl_birthday:
                intent2 = new Intent();
                // The date picker opens on the patient's saved birthday, or 1990-01-01 when none
                // is saved.
                intent2.putExtra("birthday", TextUtils.isEmpty(patient
                        .getBirthday()) ? "1990-01-01" : patient.getBirthday());
                intent2.setClass(this, DatePickActivity.class);
                intent2.putExtra("title", "请选择出生日期");
                startActivityForResult(intent2, FLAG_PICK_DATE);
                break;

            case R.id.rl_location:
                // Disables the row and shows the loading view while the province list downloads;
                // hideLocation, the location result, or the offline branch below re-enables it.
                if (rlLocation != null) {
                    rlLocation.setEnabled(false);
                }
                rlLoading.setVisibility(View.VISIBLE);
                if (NetworkUtil.isNetworkAvail(getApplicationContext())) {
                    getCityList();
                } else {
                    Toast.makeText(UpdatePatientInfoActivity.this,
                            "网络无法连接", Toast.LENGTH_SHORT).show();
                    if (rlLocation != null) {
                        rlLocation.setEnabled(true);
                        rlLoading.setVisibility(View.GONE);
                    }
                }
                break;
            case R.id.rl_sex:
                showSexSelect();
                break;
        }
    }

    /**
     * Offers "take photo" and "choose from album"; the chosen text comes back under
     * ACTIVITY_REQUEST_TAKE_PICTRUE and starts the camera or the gallery.
     */
    protected void showTakePictureSelect() {
        Intent aIntent = new Intent();
        ArrayList<String> list = new ArrayList<String>();
        list.add("拍照");
        list.add("从相册选择");
        aIntent.putStringArrayListExtra("list", list);
        aIntent.setClass(this, BottomSelectDialogActivity.class);
        startActivityForResult(aIntent, ACTIVITY_REQUEST_TAKE_PICTRUE);
        overridePendingTransition(R.anim.activity_open_from_bottom,
                R.anim.activity_close_from_top);
    }

    /**
     * Dispatches every child-activity result by request code; the avatar flow chains several of
     * them: picture source, then camera or gallery, then crop, then save and upload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == 1) {
            String name = data.getStringExtra("content");
            fullNameET.setText(name);
        } else if (requestCode == FLAG_PICK_GENDER
                && resultCode == RESULT_OK) {
            sex = data.getStringExtra("content");
            if (sex != null) {
                sexTV.setText(sex);
            }
        } else if (requestCode == FLAG_PICK_DATE && resultCode == RESULT_OK) {
            if (data != null) {
                birthdayTV.setText(data.getStringExtra("birthday"));
            }
        } else if (requestCode == FLAG_PICK_MARRIAGE
                && resultCode == RESULT_OK) {
            marriage = data.getStringExtra("content");
            if (marriage != null) {
                marriageTV.setText(marriage);
            }
        } else if (requestCode == FLAG_PICK_LOCATION && resultCode == RESULT_OK) {
            if (data != null) {
                // The returned positions index the parallel lists; for example, province 1 and
                // city 2 give provinceList.get(1), cityLists.get(1).get(2) and
                // cityIdLists.get(1).get(2).
                int provincePosition = data.getIntExtra("province", 0);
                province = provinceList.get(provincePosition);
                int cityPosition = data.getIntExtra("city", 0);
                cityId = cityIdLists.get(provincePosition).get(cityPosition);
                city = cityLists.get(provincePosition).get(cityPosition);
                locationTV.setText(province + " , " + city);
                if (rlLocation != null) {
                    rlLocation.setEnabled(true);
                }
                rlLoading.setVisibility(View.GONE);
            }
        } else if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
            if (data != null) {
                Uri mPath = data.getData();
                // A content URI has an authority and is resolved to a file path through the
                // MediaStore DATA column; a URI without one is treated as a file path directly.
                String file = mPath.getAuthority();
                if (!TextUtils.isEmpty(file)) {
                    Cursor cursor = context.getContentResolver().query(mPath,
                            new String[]{MediaStore.Images.Media.DATA},
                            null, null, null);
                    if (cursor == null) {
                        Toast.makeText(context, "图片没找到", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    } else {
                        cursor.moveToFirst();
                        String path = cursor
                                .getString(cursor
                                        .getColumnIndex(MediaStore.Images.Media.DATA));
                        cursor.close();
                        Log.i("iamge path", "path=" + path);
                        Intent intent1 = new Intent(context,
                                CropImageActivity.class);
                        intent1.putExtra("path", path);
                        // The crop screen reports back under FLAG_MODIFY_FINISH with the cropped
                        // file's "path".
                        startActivityForResult(intent1, FLAG_MODIFY_FINISH);
                    }
                } else {
                    Log.i("iamge path", "path=" + mPath.getPath());
                    Intent intent1 = new Intent(context,
                            CropImageActivity.class);
                    intent1.putExtra("path", mPath.getPath());
                    startActivityForResult(intent1, FLAG_MODIFY_FINISH);
                }
            }
        } else if (requestCode == FLAG_TAKE_PHOTO && resultCode == RESULT_OK) {
            // Rebuilds the camera's output file from the static name chosen when the camera was
            // launched.
            File picture = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
            Intent intent1 = new Intent(context, CropImageActivity.class);
            intent1.putExtra("path", picture.getAbsolutePath());
            startActivityForResult(intent1, FLAG_MODIFY_FINISH);
        } else if (requestCode == FLAG_MODIFY_FINISH
                && resultCode == RESULT_OK) {
            if (data != null) {
                String path = data.getStringExtra("path");
                Log.i("image path","截取到的图片路径是 = " + path);
                // Checks that the cropped file exists before decoding and uploading it.
                if (new File(path).exists()) {// 防止用户在裁剪页面返回
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    // Caches the bitmap under the account number so uploadPicSuccess can show it
                    // after the server accepts the upload.
                    ImageCache.getInstance().save(accountNo, bitmap);

                    // Keeps the cropped file's extension; for example, ".../crop_123.jpg" gives
                    // ".jpg" and a saved name of accountNo + ".jpg".
                    String extendName = path.substring(path.lastIndexOf("."));
                    String dirPath = Environment
                            .getExternalStorageDirectory()
                            + "/.mediapp/account/icon/";
                    String fileName = accountNo + extendName;
                    String filePath = savePhotoToSDCard(dirPath, fileName,
                            bitmap);// 此filePath用于上传到服务器

                    String iconPath = "/.mediapp/account/icon/"
                            + accountNo
                            + extendName;
                    // Stores the icon's path relative to external storage under a key per patient
                    // account.
                    sharedata.edit().putString("iconfilepath" + accountNo, iconPath)
                            .commit();
                    Log.e("上传图片路径",filePath);
                    // Uploads the saved copy; on success the server's returned path becomes pic,
                    // which the next save sends.
                    uploadFile(filePath, fileName);
                }
            }
        } else if (requestCode == ACTIVITY_REQUEST_TAKE_PICTRUE && resultCode == RESULT_OK) {
            // A null choice becomes an empty string, so neither branch runs.
            String name = data.getStringExtra("content");
            if (name == null) {
                name = "";
            }
            if (name.equals("拍照")) {
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    try {
                        localTempImageFileName = "";
                        // The file name is the current time in milliseconds plus ".png", for
                        // example 1700000000000.png, which makes each photo's name distinct.
                        localTempImageFileName = String.valueOf((new Date())
                                .getTime())
                                + ".png";
                        File filePath = FILE_PIC_SCREENSHOT;
                        if (!filePath.exists()) {
                            filePath.mkdirs();
                        }
                        Intent intent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        File f = new File(filePath, localTempImageFileName);
                        Uri u = Uri.fromFile(f);
                        intent.putExtra("orientation", 0);
                        // EXTRA_OUTPUT makes the camera write the full image to this file instead
                        // of returning a thumbnail.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                        startActivityForResult(intent, FLAG_TAKE_PHOTO);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            } else if (name.equals("从相册选择")) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, FLAG_CHOOSE_IMG);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 将图片保存到本地
     */
    public String savePhotoToSDCard(String path, String photoName,
                                    Bitmap photoBitmap) {
        // Writes the bitmap as PNG into path/photoName, creating the folder if needed, and returns
        // the absolute file path; it returns an empty string when external storage is not mounted.
        String filePath = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File photoFile = new File(path, photoName);
            filePath = photoFile.getAbsolutePath();
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(photoFile);
                if (photoBitmap != null) {
                    // Flushes the stream only when compression succeeds; the finally block closes
                    // it in every case.
                    if (photoBitmap.compress(Bitmap.CompressFormat.PNG, 100,
                            fileOutputStream)) {
                        fileOutputStream.flush();
                    }
                }
            } catch (FileNotFoundException e) {
                // On a write error the partially written file is deleted, but its path is still
                // returned.
                photoFile.delete();
                e.printStackTrace();
            } catch (IOException e) {
                photoFile.delete();
                e.printStackTrace();
            } finally {
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return filePath;
    }

    /**
     * Fetches all provinces with their cities asynchronously; this activity's onSuccess or
     * onFailure receives the answer.
     */
    private void getCityList() {
        WebRequestUtils util = WebRequestUtils
                .getInstance(getApplicationContext());
        String url = "https://m.mediapp.example/gateway/getProvincesWithCities.action";
        util.asynGet(url, this);
    }

    /**
     * Reads the current view texts, requires name, sex, birthday, marriage and location, and
     * leaves mobile and memo optional.
     */
    private void checkInfoAndUpdate() {
        String fullName = fullNameET.getText().toString();
        String sex = sexTV.getText().toString();
        String birthdate = birthdayTV.getText().toString();
        String marriage = marriageTV.getText().toString();
        String city = locationTV.getText().toString();
        String mobile = mobileEt.getText().toString();
        String memo = memoEt.getText().toString();

        // Applies a newly uploaded avatar path before validation, so it sticks to the patient even
        // when validation then fails.
        if (!TextUtils.isEmpty(pic)) {
            patient.setPic(pic);
        }
        if (TextUtils.isEmpty(fullName)) {
            Toast.makeText(this, "姓名不可以为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(sex)) {
            Toast.makeText(this, "性别不可以为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(birthdate)) {
            Toast.makeText(this, "生日不可以为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(marriage)) {
            Toast.makeText(this, "婚姻不可以为空", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(city)) {
            Toast.makeText(this, "居住地不可以为空", Toast.LENGTH_SHORT).show();
            return;
        }
        patient.setFullName(fullName);
        // The initials string and its letter number are stored on the patient, for example "ZS"
        // and 26.
        String pingyin = getPingYin(fullName);
        patient.setPingyin(pingyin);
        int pingYinOrderNo = getPingYinOrderNo(pingyin);
        patient.setPingyinOrderNo(pingYinOrderNo);

        Log.e("患者姓名", fullName);
        Log.e("患者拼音", pingyin);
        Log.e("患者拼音号码", getPingYinOrderNo(pingyin) + "");

        patient.setSex(sex);
        patient.setBirthday(birthdate);
        patient.setMarriage(marriage);
        patient.setMobile(mobile);
        patient.setCityName(city);
        patient.setMemo(memo);
        // 上传的城市名取自选择结果（没选时是原居住地），而非输入框文字
        UpdatePatientInfo patientInfo = new UpdatePatientInfo(fullName, mobile,
                sex, birthdate, marriage, cityId, this.city, memo, patient.getPic());
        // The worker thread reports back only through the activity's shared handler.
        patientInfo.setHandler(handler);
        patientInfo.start();
    }

    /**
     * Builds an upper-case initials string by taking the first letter of the first pinyin reading
     * of each Chinese character and keeping other characters as they are.
     */
    private String getPingYin(String name) {
        String str = "";
        for (int i = 0; i < name.length(); i++) {
            char word = name.charAt(i); // 提取汉字
            String[] pinyinArray = PinyinHelper
                    .toHanyuPinyinStringArray(word); // 将汉字的几种全拼都存到pinyinArray数组
            if (pinyinArray != null) {
                // pinyin4j returns readings such as "zhang1"; only the first character is kept, so
                // "张三" becomes "zs" and then "ZS".
                str += pinyinArray[0].charAt(0); // 取出该汉字的首字母
            } else {
                str += word; // 如果不是汉字直接取出字符
            }
        }
        Log.e("姓名字母", str.toUpperCase().trim() + "----------------");
        String capitalStr = str.toUpperCase().trim();
        // Accepts the result only when it starts with A to Z; an empty name, or one starting with
        // a digit or symbol, gives "{}".
        if (capitalStr.toCharArray().length > 0) {
            char firstChar = capitalStr.toCharArray()[0];
            if (firstChar >= 'A' && firstChar <= 'Z') {
                return capitalStr;
            }
        }
        return "{}";
    }

    /**
     * Maps the first letter to its alphabet position, A=1 to Z=26, and anything else, including
     * "{}" or an empty string, to 27.
     */
    private int getPingYinOrderNo(String pingYin) {
        if (pingYin == null || pingYin.equals("")) {
            return 27;
        } else {
            char firstChar = pingYin.trim().toCharArray()[0];
            Log.e("char", firstChar + "");
            if (firstChar >= 'A' && firstChar <= 'Z') {
                // 'A' is 65, so for example 'C' (67) gives 67 - 65 + 1 = 3.
                return ((int) firstChar) - 65 + 1;
            }
        }
        return 27;
    }

    // 修改病人信息
    private class UpdatePatientInfo extends Thread {
        /**
         * A single-use thread holding a snapshot of the form values taken when the save started.
         */
        private String fullName;
        private String sex;
        private String marriage;
        private String birthdate;
        private String cityName;
        private String cityId;
        private String memo;
        private String mobile;
        private String pic;
        private Handler mHandler;

        public UpdatePatientInfo(String name, String mobile, String sex,
                                 String birthdate, String marriage, String cityId,
                                 String cityName, String memo, String pic) {
            this.fullName = name;
            this.mobile = mobile;
            this.sex = sex;
            this.birthdate = birthdate;
            this.marriage = marriage;
            this.cityId = cityId;
            this.cityName = cityName;
            this.memo = memo;
            this.pic = pic;
        }

        /**
         * The handler passed in is stored, but run() reports through the activity's own handler
         * field.
         */
        public void setHandler(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void run() {
            // Sends the form as POST parameters together with the activity's patient and doctor
            // account numbers.
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("patientAccountNo", accountNo);
                params.put("fullName", fullName);
                params.put("mobile", mobile);
                params.put("sex", sex);
                params.put("marriage", marriage);
                params.put("birthday", birthdate);
                params.put("memo", memo);
                params.put("cityId", cityId);
                params.put("cityName", cityName);
                params.put("doctorAccountNo", doctorAccountNo);
                params.put("pic", pic);
                Log.e("pic", String.valueOf(pic));
                WebRequestUtils util = WebRequestUtils
                        .getInstance(getApplicationContext());
                String url = "https://m.mediapp.example/gateway/updatePatientInfo.action";
                // The request is synchronous, which is why it runs on this worker thread.
                String res = util.synPost(url, params);
                if (res != null) {
                    JSONObject json = new JSONObject(res);
                    if (json != null) {
                        // errorCode "ACK" sends message 6 to write the patient to the local
                        // database; any other code sends message 11 with the server's message to
                        // show as a toast; a null reply or a reply without errorCode sends
                        // nothing.
                        if (json.has("errorCode")) {
                            if (json.getString("errorCode") != null
                                    && json.getString("errorCode").equals("ACK")) {//更新数据库
                                handler.sendEmptyMessage(6);
                            } else {
                                // A reply without "message" throws here and ends up in the catch
                                // block below.
                                String message = json.getString("message");
                                Log.e("错误信息",message);
                                handler.obtainMessage(11, message)
                                        .sendToTarget();
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Message 100 has no case of its own in MyHandler, so it shows the default network
                // error toast.
                e.printStackTrace();
                handler.sendEmptyMessage(100);
            }
            // Thread.run() without a target does nothing.
            super.run();
        }
    }

    /**
     * Turns message codes from worker threads and callbacks into UI actions on the main thread.
     */
    static class MyHandler extends Handler {
        WeakReference<UpdatePatientInfoActivity> mActivity;

        MyHandler(UpdatePatientInfoActivity activity) {
            mActivity = new WeakReference<UpdatePatientInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Returns null once the activity has been garbage collected.
            UpdatePatientInfoActivity activity = mActivity.get();
            switch (msg.what) {
                case 1://上传头像到服务器成功
                    activity.uploadPicSuccess();
                    break;
                case 2:
                    Toast.makeText(activity, "头像上传服务器失败", Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    activity.showLocation();
                    break;
                case 6:
                    activity.syncPatientToLocalDB();//更新到数据库
                    break;
                // 7 is posted by the save button and starts validation and upload.
                case FLAG_MODIFY_FINISH:
                    Log.e("更新个人信息","更新个人信息");
                    activity.checkInfoAndUpdate();
                    break;
                case 10:
                    activity.hideLocation();
                    break;
                case 11:
                    Toast.makeText(activity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                // Any unlisted code, such as 100 from a failed save, shows the network error
                // toast.
                default:
                    Toast.makeText(activity, "网络异常", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * 上传头像图片到服务器中
     */
    public void uploadFile(final String filePath, final String fileTempName) {
        // Uploads the avatar file on a new thread to the image server, tagged with the patient's
        // account number; the result arrives as message 1 or 2.
        try {
            final String url = "https://image.mediapp.example/"
                    + "uploadServlet?fromAccountNo=" + accountNo;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String response = FileUploadUtil.uploadFile(url, filePath,
                            fileTempName);
                    // An empty reply, or one without errorCode "ACK", counts as failure (message
                    // 2).
                    if (response == null || response.equals("")) {
                        handler.sendEmptyMessage(2);
                    } else {
                        Result answer = new Gson().fromJson(response,
                                Result.class);
                        if (answer != null && answer.getErrorCode() != null&& "ACK".equals(answer.getErrorCode())) {
                            if (!TextUtils.isEmpty(answer.getResult())) {
                                // The server's result replaces pic only when it is not empty; pic
                                // is read later on the main thread by checkInfoAndUpdate.
                                pic = answer.getResult();
                            }
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upload progress from the request callback is ignored.
     */
    @Override
    public void onLoading(long total, long current) {

    }

    //上传头像到服务器成功
    private void uploadPicSuccess() {
        // Shows the bitmap cached under the account number when the crop was saved, and clears the
        // per-patient "profilestring" preference.
        Toast.makeText(context, "头像上传服务器成功", Toast.LENGTH_SHORT).show();
        accountIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(
                accountNo));
        sharedata.edit().putString("profilestring" + accountNo, "")
                .commit();
    }

    /**
     * Writes the edited patient to the local database, but only after the server has accepted the
     * change.
     */
    private void syncPatientToLocalDB() {
        // The account number is quoted and escaped with sqlEscapeString, so an account containing
        // ' still forms a valid WHERE clause.
        MotherFuckerSqlTools.getDB().update(
                patient,
                "accountNo="
                        + DatabaseUtils.sqlEscapeString(String.valueOf(patient.getAccountNo())));
        //广播消息给PatientActivity，用来更新PatientActivity界面

        Intent intent = new Intent();
        // Listeners for "action.updatePatient" get the account number and guest value, not the
        // full patient.
        intent.putExtra("patient", patient.getAccountNo());
        intent.putExtra("patientGuest", patient.getGuest());
        intent.setAction("action.updatePatient");
        sendBroadcast(intent);
        Log.e("患者信息更新完成","患者信息更新完成");
       //返回给PatientActivity,用来更新界面
        Intent resultIntent= new Intent(UpdatePatientInfoActivity.this, PatientActivity.class);
        // The caller receives the whole updated patient as the result before this screen closes.
        resultIntent.putExtra("patient",patient);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Runs after a failed province download; it re-enables the location row and hides the loading
     * view.
     */
    private void hideLocation() {
        if (rlLocation != null) {
            rlLocation.setEnabled(true);
        }
        rlLoading.setVisibility(View.GONE);
    }

    /**
     * Runs after the province lists are filled; it hides the loading view and opens the picker,
     * whose positions come back under FLAG_PICK_LOCATION.
     */
    private void showLocation() {
        rlLoading.setVisibility(View.GONE);
        intent2 = new Intent();
        intent2.setClass(UpdatePatientInfoActivity.this, LocationPickActivity.class);
        // isUpdate is passed as true to the location picker.
        intent2.putExtra("isUpdate", true);
        startActivityForResult(intent2, FLAG_PICK_LOCATION);
    }

    /**
     * Handles only the province-and-city reply; replies for other URLs are ignored.
     */
    @Override
    public void onSuccess(String url, String data) {
        // Expects {"provinces":[{"locId","name","cities":[{"locId","name"}]}]} and appends to the
        // lists without clearing them first.
        if (TextUtils.equals(url,
                "https://m.mediapp.example/gateway/getProvincesWithCities.action")) {//获取所有省份和城市
            Log.e("省", data);
            try {
                JSONObject json = new JSONObject(data);
                JSONArray provinces = json.getJSONArray("provinces");
                for (int i = 0; i < provinces.length(); i++) {
                    // The id and name of each province go in at the same index, keeping the four
                    // lists aligned.
                    provinceIdList.add(provinces.getJSONObject(i).getString("locId"));
                    provinceList.add(provinces.getJSONObject(i).getString("name"));
                    JSONArray cities = provinces.getJSONObject(i).getJSONArray(
                            "cities");

                    ArrayList<String> cityIdList = new ArrayList<String>();
                    ArrayList<String> cityList = new ArrayList<String>();
                    for (int j = 0; j < cities.length(); j++) {
                        cityIdList.add(provinces.getJSONObject(i)
                                .getJSONArray("cities").getJSONObject(j)
                                .getString("locId"));
                        cityList.add(provinces.getJSONObject(i)
                                .getJSONArray("cities").getJSONObject(j)
                                .getString("name"));
                    }
                    // Each province's city ids and names are added together, so cityLists.get(i)
                    // and cityIdLists.get(i) match province i.
                    cityIdLists.add(cityIdList);
                    cityLists.add(cityList);
                }
                // Message 5 opens the picker only after every province has been parsed.
                handler.sendEmptyMessage(5);
            } catch (JSONException e) {
                // A malformed reply sends message 10, which re-enables the row instead of opening
                // the picker.
                handler.sendEmptyMessage(10);
                e.printStackTrace();
            }
        }
    }

    /**
     * A failed request re-enables the location row and hides the loading view through message 10.
     */
    @Override
    public void onFailure(String url) {
        handler.sendEmptyMessage(10);
    }

}// end activity
