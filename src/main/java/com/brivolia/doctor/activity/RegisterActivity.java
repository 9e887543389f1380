/*
 * Collects a new user's registration details (account, password, full name, sex, marital status,
 * birthday and an optional avatar) and submits them to a gateway. Tapping the avatar opens a
 * dialog to pick from the gallery or take a photo. Both results pass through CropImageActivity via
 * onActivityResult, and the cropped path and decoded bitmap are kept in fields. On submit,
 * createAccount validates the inputs and then either posts the profile directly, or saves the
 * bitmap as a PNG, uploads it on a worker thread and posts the profile only after the upload is
 * acknowledged. Server replies come back through the WebRequestUtils callback and are turned into
 * UI actions by a Handler keyed on message codes.
 */
package com.brivolia.doctor.activity;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.model.Result;
import com.brivolia.thirdparty.icon.CropImageActivity;
import com.brivolia.thirdparty.icon.ModifyAvatarDialog;
import com.brivolia.util.FileUploadUtil;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.DialogLoading;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * Implements CallBack<String> so the asynPost issued in updatePatient reports back to onSuccess,
 * onFailure and onLoading on this activity.
 */
public class RegisterActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    @ViewInject(id = R.id.register_et_fullname)
    private EditText fullnameET;
    @ViewInject(id = R.id.register_et_accountno)
    private EditText accountNoEt;
    @ViewInject(id = R.id.register_et_password)
    private EditText password;
    @ViewInject(id = R.id.register_sp_sex)
    private Spinner sexSpinner;
    @ViewInject(id = R.id.register_sp_marriage)
    private Spinner mgeSpinner;

    /**
     * Filled in onCreate with two entries each; the selected string itself is what updatePatient
     * sends as "sex" or "marriage".
     */
    private List<String> sexList = new ArrayList<String>();
    private List<String> marriageList = new ArrayList<String>();
    private ArrayAdapter<String> sexAdapter, mgeAdapter;
    // 展示对话框
    private DialogLoading dialog_load;
    private TextView error_des;
    /**
     * Taken from the launching intent's "mobile" extra; it prefills the account field and is also
     * sent as the "mobile" parameter.
     */
    private String mobile;
    @ViewInject(id = R.id.account_iv_pic)
    private ImageView accountIconIV;
    // 账户头像地址
    private String accountIconPath;
    private static final int FLAG_CHOOSE_IMG = 5;
    private static final int FLAG_CHOOSE_PHONE = 6;
    private static final int FLAG_MODIFY_FINISH = 7;
    // 定义一个相册将要展示的bitmap
    private Bitmap preUploadBM;
    // 拍照时候保存照片名称
    private static String localTempImageFileName = "";
    public static final String IMAGE_PATH = "brivolia";
    public static final File FILE_SDCARD = Environment.getExternalStorageDirectory();
    public static final File FILE_LOCAL = new File(FILE_SDCARD, "brivolia");
    /**
     * Resolves to brivolia/images/screenshots under external storage; camera photos are written
     * here.
     */
    public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL, "images/screenshots");
    /**
     * Built in createAccount as the account number plus the cropped file's extension, then used as
     * the upload file name and the "pic" parameter.
     */
    private String accountIconName;

    @ViewInject(click = "click", id = R.id.register_tv_submit)
    private TextView registerIv;
    @ViewInject(click = "click", id = R.id.login_btn_submit)
    private Button submitBtn;
    /**
     * In onCreate this listener is registered only on the password field, and it acts only when a
     * field gains focus.
     */
    View.OnFocusChangeListener focusListener = new OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                switch (v.getId()) {
                    case R.id.register_et_accountno:
                        String accountText = accountNoEt.getText().toString();
                        if (accountText.equals("请输入您的账号")) {
                            accountNoEt.setText("");
                        }
                        break;
                    case R.id.register_et_password:
                        String password1 = password.getText().toString();
                        if (password1.equals("设置至少6位登陆密码")) {
                            // The input type is switched to masked password text before the prompt
                            // text is cleared, so characters typed afterwards are hidden.
                            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            password.setText("");
                        }
                        break;
                }

            }
        }
    };

    /**
     * Read from the account field in both createAccount and updatePatient; it also goes into the
     * upload URL and the saved login name.
     */
    private String accountNo;

    private String passwordVal;
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView tobackIV;
    @ViewInject(click = "click", id = R.id.register_tv_birthday)
    private TextView birthdayTV;
    DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        // DatePicker months are zero-based, so one is added and month and day are zero-padded;
        // year 1980, month 6, day 5 gives "1980-07-05".
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            String m = (month + 1) < 10 ? "0" + (month + 1) : (month + 1) + "";
            String d = day < 10 ? "0" + day : day + "";
            String date = year + "-" + m + "-" + d;
            birthdayTV.setText(date);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_register);
        dialog_load = new DialogLoading(this);
        mobile = getIntent().getStringExtra("mobile");
        // TYPE_NULL keeps the soft keyboard from editing the birthday, so its text comes only from
        // the date picker.
        birthdayTV.setInputType(InputType.TYPE_NULL);
        birthdayTV.clearFocus();
        accountNoEt.setText(mobile);
        password.setOnFocusChangeListener(focusListener);
        sexList.add("男");
        sexList.add("女");
        marriageList.add("未婚");
        marriageList.add("已婚");
        sexAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sexList);
        mgeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, marriageList);
        sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mgeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sexSpinner.setAdapter(sexAdapter);
        mgeSpinner.setAdapter(mgeAdapter);
        // Both spinner listeners only force the spinner visible on every selection event; the
        // selection itself is read later in updatePatient.
        sexSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                parent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                parent.setVisibility(View.VISIBLE);
            }
        });
        mgeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                parent.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                parent.setVisibility(View.VISIBLE);
            }
        });
        accountIconIV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Anonymous subclass that supplies the dialog's two actions: gallery pick and
                // camera capture.
                ModifyAvatarDialog modifyAvatarDialog = new ModifyAvatarDialog(RegisterActivity.this) {
                    @Override
                    public void doGoToImg() {
                        dismiss();
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        // The gallery result comes back to onActivityResult under FLAG_CHOOSE_IMG.
                        startActivityForResult(intent, FLAG_CHOOSE_IMG);

                    }

                    @Override
                    public void doGoToPhone() {
                        dismiss();
                        // The camera is launched only when external storage is mounted; otherwise
                        // the tap does nothing after the dialog closes.
                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                            try {
                                localTempImageFileName = "";
                                localTempImageFileName = String.valueOf((new Date()).getTime()) + ".png";
                                File dir = FILE_PIC_SCREENSHOT;
                                if (!dir.exists())
                                    dir.mkdirs();
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Passing a file URI as EXTRA_OUTPUT makes the camera write the
                                // full image to that file instead of returning it in the intent;
                                // onActivityResult reconstructs the same path from
                                // localTempImageFileName.
                                Uri u = Uri.fromFile(new File(dir, localTempImageFileName));
                                intent.putExtra("orientation", 0);
                                intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, u);
                                startActivityForResult(intent, FLAG_CHOOSE_PHONE);
                            } catch (ActivityNotFoundException e) {
                                // 没有可处理拍照的应用
                            }
                        }

                    }
                };

                // Centers the dialog title and sets it to 25 density-independent pixels (the true
                // flag on AbsoluteSizeSpan).
                final AlignmentSpan.Standard center = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                AbsoluteSizeSpan titleSize = new AbsoluteSizeSpan(25, true);
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                String title = getString(R.string.gl_choose_title);
                ssb.append(title);
                ssb.setSpan(center, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.setSpan(titleSize, 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                modifyAvatarDialog.setTitle(ssb);
                modifyAvatarDialog.show();

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
            if (data != null) {
                Uri thisUri = data.getData();
                String thisPath;
                // Content URIs carry an authority and are resolved to a file path through the DATA
                // column; URIs without one are treated as file URIs and their path is used
                // directly.
                if (!TextUtils.isEmpty(thisUri.getAuthority())) {
                    // 查询选择图片
                    Cursor cursor = getContentResolver().query(thisUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                    // 返回 没找到选择图片
                    if (null == cursor) {
                        Toast.makeText(this, "图片没找到", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 光标移动至开头 获取图片路径
                    cursor.moveToFirst();

                    thisPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    cursor.close();
                    Log.i("iamge path", "path=" + thisPath);
                    Intent intent = new Intent(RegisterActivity.this, CropImageActivity.class);
                    intent.putExtra("path", thisPath);
                    startActivityForResult(intent, FLAG_MODIFY_FINISH);
                } else {
                    thisPath = thisUri.getPath();
                    Log.i("iamge path", "path=" + thisPath);

                    Intent intent = new Intent(RegisterActivity.this, CropImageActivity.class);
                    intent.putExtra("path", thisPath);
                    startActivityForResult(intent, FLAG_MODIFY_FINISH);
                }

            }
        } else if (requestCode == FLAG_CHOOSE_PHONE && resultCode == RESULT_OK) {
            // No intent data is needed here because the camera wrote to the file named before
            // launch.
            File temp = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
            Intent intent = new Intent(RegisterActivity.this, CropImageActivity.class);
            intent.putExtra("path", temp.getAbsolutePath());
            startActivityForResult(intent, FLAG_MODIFY_FINISH);
        } else if (requestCode == FLAG_MODIFY_FINISH && resultCode == RESULT_OK) {
            if (data != null) {
                // CropImageActivity returns the cropped image's path in the "path" extra.
                String path = data.getStringExtra("path");
                Log.i("image path", "截取到的图片路径是 = " + path);
                File file = new File(path);
                // The avatar is replaced only if the cropped file exists; a non-empty
                // accountIconPath is what later tells createAccount to upload an image.
                if (file.exists()) {
                    preUploadBM = BitmapFactory.decodeFile(path);
                    // 将处理过的图片显示在界面上
                    accountIconIV.setImageBitmap(preUploadBM);
                    accountIconPath = path;

                }
            }
        }
    }

    /**
     * Message codes sent from this class are 1 and 2 from uploadFile, and 4 and 100 from
     * onSuccess. Code 1 does nothing, code 2 reports failure, code 4 stores the login, and
     * unlisted codes such as 100 only dismiss the loading dialog.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    dialog_load.dismiss();
                    Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    dialog_load.dismiss();
                    SharedPreferences sharedPreferences = getSharedPreferences("data", MODE_PRIVATE);
                    Editor editor = sharedPreferences.edit();

                    editor.putString("loginname", accountNo);
                    // Only the new login name is kept in the "data" preferences; any stored
                    // "loginpassword" entry is removed, and commit writes synchronously.
                    editor.remove("loginpassword");
                    editor.commit();
                    Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
                    break;

                case 5:
                    dialog_load.dismiss();
                    Intent intent = new Intent();
                    // Cases 5 to 7 leave this screen by implicit intent action and finish the
                    // activity so Back does not return to it.
                    intent.setAction("com.brivolia.doctor.activity.index");
                    startActivity(intent);
                    finish();
                    break;
                case 6:
                    dialog_load.dismiss();
                    Intent intent1 = new Intent();
                    intent1.setAction("com.brivolia.doctor.activity.login");
                    startActivity(intent1);
                    finish();
                    Toast.makeText(RegisterActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    dialog_load.dismiss();
                    Intent intent2 = new Intent();
                    intent2.setAction("com.brivolia.doctor.activity.login");
                    startActivity(intent2);
                    finish();
                    Toast.makeText(RegisterActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                    break;

                default:
                    dialog_load.dismiss();
                    break;
            }
        }

    };

    /**
     * Uploads the saved avatar on a new thread and parses the response as a Result. Only errorCode
     * "ACK" goes on to updatePatient, which then posts the profile from that background thread; an
     * empty or non-ACK response sends message 2.
     */
    public void uploadFile(final String filePath, final String fileName) {
        try{
            // accountNo was set by createAccount just before this call, so the upload is tagged
            // with the account being registered.
            final String requestUrl = "https://image.medapp.example/uploadServlet?fromAccountNo=" + accountNo;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String response = FileUploadUtil.uploadFile(requestUrl, filePath, fileName);
                    // A null or empty response counts as a failed upload, just like a non-ACK
                    // reply.
                    if ((null != response) && (!response.equals(""))) {
                        Gson gson = new Gson();
                        Result result = gson.fromJson(response, Result.class);
                        if ((null != result) && (null != result.getErrorCode()) && ("ACK".equals(result.getErrorCode()))) {
                            updatePatient(accountIconName);
                            handler.sendEmptyMessage(1);
                        } else {
                            handler.sendEmptyMessage(2);// 上传失败
                        }

                    } else {
                        handler.sendEmptyMessage(2);// 上传失败
                    }
                }
            }).start();
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Target named in the ViewInject click attributes for the birthday, submit and back views.
     */
    public void click(View v) {

        switch (v.getId()) {
            case R.id.register_tv_birthday:
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides any open keyboard before the date dialog appears.
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Initial month 6 is zero-based, so the picker opens on 15 July 1980.
                DatePickerDialog dialog = new DatePickerDialog(this, onDateSetListener, 1980, 6, 15);
                dialog.show();
                break;
            case R.id.register_tv_submit:
                register(this);

                break;
            case R.id.toback:
                finish();

                break;

            default:
                break;
        }

    }

    private void register(Context context) {
        createAccount();
    }

    /**
     * Checks run in order and stop at the first failure with a toast: account, password, full
     * name, then birthday. Account and password must only be non-empty, while name and birthday
     * are trimmed, so a whitespace-only name is rejected.
     */
    private void createAccount() {
        // 校验输入
        accountNo = accountNoEt.getText().toString();
        passwordVal = password.getText().toString();
        String birthday = birthdayTV.getText().toString();
        if ((null == accountNo) || (accountNo.equals(""))) {
            Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
            return;
        }
        if ((null == passwordVal) || (passwordVal.equals(""))) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }

        String fullname = fullnameET.getText().toString();
        if ((null == fullname) || (fullname.trim().equals(""))) {
            Toast.makeText(this, "请选输入姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        if ((null == birthday) || (birthday.trim().equals(""))) {
            Toast.makeText(this, "请选择出生年月", Toast.LENGTH_SHORT).show();
            return;
        }
        // The loading dialog is shown before either branch and is dismissed later through the
        // handler or onSuccess.
        dialog_load.show();
        // With no avatar the profile is posted at once; otherwise the image upload must succeed
        // first, and only then is the profile sent.
        if ((null == accountIconPath) || (accountIconPath.equals(""))) {
            updatePatient("");
        } else {
            // The extension includes the dot, so a cropped path ending "crop.jpg" for account
            // "abc" gives accountIconName "abc.jpg".
            String end = accountIconPath.substring(accountIconPath.lastIndexOf("."));
            File filedirs = Environment.getExternalStorageDirectory();
            // Uploaded avatars are staged in the hidden folder .brivolia/account/icon under
            // external storage.
            String dir = filedirs + "/" + ".brivolia/account/icon/";
            accountIconName = accountNo + end;
            // The bitmap is re-encoded as PNG under accountIconName, and the returned path is what
            // gets uploaded.
            String filePath = savePhotoToSDCard(dir, accountIconName, preUploadBM);
            uploadFile(filePath, accountIconName);// 先上传图片，在上传数据
        }

    }

    private void updatePatient(String pic) {
        // Fields are reread here because this also runs from the upload thread after createAccount
        // has returned.
        accountNo = accountNoEt.getText().toString();
        passwordVal = password.getText().toString();
        String fullname = fullnameET.getText().toString();

        // Each adapter holds two entries and a spinner selects its first item by default, so
        // getSelectedItem has a value to return.
        String sex = sexSpinner.getSelectedItem().toString();
        String marriage = mgeSpinner.getSelectedItem().toString();
        String birthday = birthdayTV.getText().toString();

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("fromAccountNo", accountNo);// 账号
        paramsMap.put("password", passwordVal);
        paramsMap.put("fullName", fullname);
        paramsMap.put("sex", sex);
        paramsMap.put("marriage", marriage);
        paramsMap.put("birthday", birthday);
        paramsMap.put("mobile", mobile);
        // Carries the accountIconName field, which is null when no avatar was uploaded in this
        // activity.
        paramsMap.put("pic", accountIconName);// 图片名

        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.medapp.example/gateway/updatePatient.action", paramsMap,
                RegisterActivity.this);
    }

    /**
     * 保存图片到SD卡
     * 
     * @param path
     *            路径
     * @param fileName
     *            文件名
     * @param bitmap
     *            图片
     */

    public String savePhotoToSDCard(String path, String fileName, Bitmap bitmap) {
        // Returns the absolute target path whenever storage is mounted, even if the bitmap is null
        // or writing fails; the empty string is returned only when external storage is not
        // mounted.
        String filePath = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs(); // 创建文件夹

            }

            File file = new File(path, fileName);
            filePath = file.getAbsolutePath();
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(file);
                // The quality argument has no effect for PNG because it is lossless; the stream is
                // flushed only when compression reports success.
                if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)) {
                    fileOutputStream.flush();

                }
            } catch (FileNotFoundException e) {
                // A file that could not be opened or written is deleted so no partial image is
                // left behind.
                file.delete();
                e.printStackTrace();
            } catch (IOException e) {
                file.delete();
                e.printStackTrace();
            } finally {
                // Closing in finally releases the stream on both the success and exception paths.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        return filePath;

    }

    @Override
    protected void onDestroy() {
        // Dismissal is guarded so an exception from the dialog cannot stop super.onDestroy from
        // running.
        try {
            dialog_load.dismiss();
        } catch (Exception e) {
            System.out.println("myDialog取消，失败！");
        }

        super.onDestroy();
    };

    @Override
    public void onLoading(long count, long current) {

    }

    @Override
    public void onSuccess(String url, String data) {
        if (TextUtils.equals(url, "https://m.medapp.example/gateway/updatePatient.action")) {
            Result result = new Gson().fromJson(data, Result.class);
            if ((null != result) && (null != result.getErrorCode()) && ("ACK".equals(result.getErrorCode()))) {
                dialog_load.dismiss();
                handler.sendEmptyMessage(4);
            } else {
                if (result != null) {
                    Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT).show();
                }
                handler.sendEmptyMessage(100);// 提交失败
            }
        }

    }

    @Override
    public void onFailure(String url) {

    }

}
