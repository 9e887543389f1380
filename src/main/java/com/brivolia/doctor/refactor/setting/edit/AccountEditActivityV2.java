/*
 * Shows the logged-in doctor's profile and lets them edit parts of it. onCreate reads the doctor's
 * JSON cached in the "data" SharedPreferences and fills the views through initView. It then
 * requests fresh details, and onSuccess stores the reply as the new cache and refreshes the views.
 * The avatar comes from ImageCache first, then from a local file, and otherwise from a download on
 * a background thread that reaches the UI through MyHandler. The description and summary rows open
 * an editor whose returned text onActivityResult shows, and when opened from "mine" a logout row
 * asks for confirmation, logs out of TIMManager and posts a Logout event.
 */
package com.brivolia.doctor.refactor.setting.edit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.brivolia.application.MyApplication;
import com.brivolia.doctor.activity.AccountUpdateActivity;
import com.brivolia.doctor.activity.BusinessCardActivity;
import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.activity.WorkTimeActivity;
import com.brivolia.doctor.refactor.core.activity.AbstractBaseActivity;
import com.brivolia.doctor.refactor.core.eventbus.SubscribedEvent;
import com.brivolia.model.Doctor;
import com.brivolia.util.BitmapUtil;
import com.brivolia.util.ImageCache;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.UtilDate;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.DialogSelect;
import com.brivolia.view.MyRoundImageView2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.greenrobot.eventbus.EventBus;

public class AccountEditActivityV2 extends AbstractBaseActivity implements WebRequestUtils.CallBack<String> {

    /**
     * Set to this activity in onCreate; it is used as the Context for the preferences and the
     * logout dialog.
     */
    private Context context;
    /**
     * Created in onCreate before the network request starts. The download thread, the web callback
     * and the logout callback all reach the UI only through it, using what codes 1 (picture), 2
     * (refresh views) and 3 or 4 (logout).
     */
    private MyHandler handler;

    @ViewInject(id = R.id.doctor_detail_iv_pic)
    private MyRoundImageView2 doctorIconIV;
    @ViewInject(id = R.id.doctor_detail_tv_fullname)
    private TextView doctorFullNameTV;
    @ViewInject(id = R.id.doctor_detail_tv_professional)
    private TextView doctorProTV;
    @ViewInject(id = R.id.doctor_detail_tv_dep)
    private TextView doctorDepTV;
    @ViewInject(id = R.id.doctor_detail_tv_desc)
    private TextView doctorDescTV;
    @ViewInject(id = R.id.doctor_detail_tv_summary)
    private TextView doctorSummaryTV;
    @ViewInject(click = "click", id = R.id.doctor_detail_btn_chat)
    private Button chatBtn;
    @ViewInject(click = "click", id = R.id.toback)
    private ImageView goBackIV;
    /**
     * Set by initView to the icon folder plus the account number plus the extension taken from
     * pic; the download thread writes the fetched bitmap there.
     */
    private String iconFilePath;

    @ViewInject(click = "click", id = R.id.iv_business_card)
    private ImageView ivBusinessCard;

    private SharedPreferences sharedata;
    private Doctor doctor;
    private String doctorAccountNo;
    /**
     * Formatted with UtilDate.DATE_EN in onCreate, and stored as the update date when fresh
     * details arrive.
     */
    private String today;
    /**
     * Holds the full text, never null once set, while the view may show a shortened copy; it is
     * passed to the editor as the original content.
     */
    private String description;
    private String summary;

    /**
     * Taken from the launching intent; only the value "mine" makes the logout row visible.
     */
    private String fromActivity;

    @ViewInject(click = "click", id = R.id.account_button_left)
    private RelativeLayout leftBtn;


    /**
     * Bound to account_button_left, the row whose click opens the logout dialog and whose
     * visibility onCreate sets from fromActivity.
     */
    @ViewInject(click = "click", id = R.id.account_button_left)
    private RelativeLayout rlLogout;
    @ViewInject(click = "click", id = R.id.rl_description)
    private RelativeLayout rlDescription;
    @ViewInject(click = "click", id = R.id.rl_summary)
    private RelativeLayout rlSummary;
    @ViewInject(click = "click", id = R.id.rl_worktime)
    private RelativeLayout rlWorktime;

    // 退出登录
    private DialogSelect logoutDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_account_edit_v2);
        handler = new MyHandler(this);
        // Both keys read below end with the login name, so each account keeps its own cached
        // details and update date.
        sharedata = context.getSharedPreferences("data", MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        String tempDoctorDetailTxt = sharedata.getString("doctor" + doctorAccountNo, "");
        // With no cached JSON, or JSON Gson cannot parse, doctor stays null, initView is skipped
        // and the views stay empty until a server reply fills them.
        if (!tempDoctorDetailTxt.equals("")) {
            Gson gson = new Gson();
            try {
                doctor = gson.fromJson(tempDoctorDetailTxt, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (doctor != null) {
                initView();
            }
        }

        String doctorUpdateTempDate = sharedata.getString("doctorupdatedate" + doctorAccountNo, "");
        today = UtilDate.formateDateToString(new Date(), UtilDate.DATE_EN);
        Log.d("医生信息更新日期", today + "/" + doctorUpdateTempDate);

        fromActivity = getIntent().getStringExtra("fromActivity");
        if (fromActivity != null && fromActivity.equals("mine")) {
            rlLogout.setVisibility(View.VISIBLE);
        } else {
            rlLogout.setVisibility(View.GONE);
        }

        // Runs whether or not a cached copy was shown; the reply arrives through onSuccess.
        loadDoctor(doctorAccountNo);
    }

    /**
     * Fills the views from doctor, and does nothing if it is null. It runs on the main thread,
     * both from onCreate and from handler message 2.
     */
    private void initView() {
        if (doctor != null) {
            doctorFullNameTV.setText(doctor.getName());
            doctorProTV.setText(doctor.getProfessional());
            doctorDepTV.setText(doctor.getHospitalName() + " " + doctor.getDepartmentName());
            description = doctor.getDescription();
            if (description == null) {
                description = "";
            }
            String descriptionTemp = description;
            // Text longer than 42 characters is cut to its first 42 plus "...", so a 50-character
            // description shows as 45 characters; the field keeps the full text for the editor.
            if (description.length() > 42) {
                descriptionTemp = description.substring(0, 42) + "...";
            }
            doctorDescTV.setText(descriptionTemp);

            summary = doctor.getSummary();
            if (summary == null) {
                summary = "";
            }
            String summaryTemp = summary;
            if (summary.length() > 42) {
                summaryTemp = summary.substring(0, 42) + "...";
            }
            doctorSummaryTV.setText(summaryTemp);

            // Avatar files live in this folder on external storage, which is created when missing
            // so the download thread can write into it.
            String iconFolderPath = Environment.getExternalStorageDirectory() + "/.medapp/account/icon/";

            File iconFolder = new File(iconFolderPath);
            if (!iconFolder.exists()) {
                iconFolder.mkdirs();
            }

            if (doctor.getPic() != null) {
                // Only a pic containing a dot is handled. The extension is taken from the last dot
                // onward, so "x/y.png" gives ".png" and the file becomes the account number plus
                // ".png".
                if (doctor.getPic().contains(".")) {
                    String iconFileFormat = "";
                    String picPath = doctor.getPic();
                    iconFileFormat = picPath.substring(picPath.lastIndexOf("."));
                    iconFilePath = iconFolderPath + File.separator + doctor.getAccountNo() + iconFileFormat;
                    File iconFile = new File(iconFilePath);

                    // 优先从内存中取图片
                    if (ImageCache.getInstance().getBitmap(doctor.getAccountNo()) != null) {
                        doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
                    } else if (iconFile.exists()) {
                        // 从本地取图片
                        ImageCache.getInstance().save(doctor.getAccountNo(), BitmapUtil.getBitmap(iconFilePath));
                        doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
                    } else {
                        // 从服务器下载图片
                        String url;
                        String pic = doctor.getPic();
                        // A pic with no slash is treated as a bare file name under the account
                        // media folder, while one with a slash is appended to the image host as a
                        // path.
                        if (pic.indexOf("/") < 0) {
                            url = "https://image.medapp.example/media/account/" + pic;
                        } else {
                            url = "https://image.medapp.example" + pic;
                        }
                        // The URL is checked with isDownloading and registered with
                        // addDownloadingUrl before the thread starts; no download starts while
                        // isDownloading reports true.
                        if (!ImageCache.getInstance().isDownloading(url)) {
                            ImageCache.getInstance().addDownloadingUrl(url);
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        URL iconURL = new URL(url);
                                        InputStream iconUrlIS = iconURL.openStream();
                                        Bitmap btm = BitmapFactory.decodeStream(iconUrlIS);
                                        iconUrlIS.close();
                                        // decodeStream returns null for data it cannot decode.
                                        // Throwing here sends that case to the same catch as a
                                        // network failure.
                                        if (btm == null) {
                                            throw new IOException("not an image: " + url);
                                        }
                                        // The bitmap goes into the memory cache before message 1
                                        // is sent, so updateDoctorPic on the main thread finds it.
                                        // The disk write below happens afterwards at the lowest
                                        // priority.
                                        ImageCache.getInstance().save(doctor.getAccountNo(), btm);
                                        handler.sendEmptyMessage(1);
                                        setPriority(Thread.MIN_PRIORITY);
                                        Thread.yield();

                                        try {
                                            // The file is written as PNG at quality 100, whatever
                                            // extension its name took from pic; a later initView
                                            // reads it back through BitmapUtil.
                                            iconFile.createNewFile();
                                            FileOutputStream iconFileOS = new FileOutputStream(iconFile);
                                            btm.compress(Bitmap.CompressFormat.PNG, 100, iconFileOS);
                                            iconFileOS.flush();
                                            iconFileOS.close();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (IOException e) {
                                        // On a network or read failure, or content that is not
                                        // an image, the URL is recorded as failed, and nothing is
                                        // shown; the icon stays as it was.
                                        ImageCache.getInstance().recordDownloadFailure(url);
                                        e.printStackTrace();
                                    }
                                    super.run();
                                }
                            }.start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Without a network this returns at once, leaving the cached copy in place. Otherwise the
     * reply comes back to this activity's onSuccess or onFailure, which match it by URL.
     */
    private void loadDoctor(String doctorAccountNo) {
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("doctorAccountNo", doctorAccountNo);
        String url = "https://m.medapp.example/gateway/getDoctorInfo.action";
        WebRequestUtils.getInstance(getApplicationContext()).asynPost(url, params, this);
    }

    /**
     * Called on the main thread for message 1; it shows the bitmap the download thread stored
     * under the account number.
     */
    private void updateDoctorPic() {
        doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
    }

    /**
     * Posts a Logout event on the default EventBus and does nothing else in this class.
     */
    private void logoutSuccess() {
        EventBus.getDefault().post(new SubscribedEvent.Logout());
    }

    public void click(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.toback:
                finish();
                break;

            case R.id.iv_business_card:
                intent.setClass(this, BusinessCardActivity.class);
                startActivity(intent);
                break;

            case R.id.rl_description:
                intent.setClass(this, AccountUpdateActivity.class);
                intent.putExtra("editField", "description");
                intent.putExtra("oriContent", description);
                startActivityForResult(intent, 1);
                break;

            case R.id.rl_summary:
                intent.setClass(this, AccountUpdateActivity.class);
                intent.putExtra("editField", "summary");
                intent.putExtra("oriContent", summary);
                startActivityForResult(intent, 2);
                break;

            case R.id.rl_worktime:
                intent.setClass(this, WorkTimeActivity.class);
                startActivity(intent);
                break;

            case R.id.account_button_left:
                showLogoutDialog();
                break;
        }
    }

    /**
     * Builds a new dialog on each call. Confirm dismisses it before calling TIMManager logout,
     * whose callback reports through the handler, so logoutSuccess runs on the main thread.
     */
    private void showLogoutDialog() {
        logoutDialog = new DialogSelect(context, "您确定退出登录吗？", "", null, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                switch (v.getId()) {
                    case R.id.rl_confirm:
                        logoutDialog.dismiss();
                        TIMManager.getInstance().logout(new TIMCallBack() {
                            @Override
                            public void onError(int i, String s) {
                                // The handler treats 4 like 3, so the Logout event is posted
                                // whether the logout reports an error or success.
                                handler.sendEmptyMessage(4);
                            }

                            @Override
                            public void onSuccess() {
                                handler.sendEmptyMessage(3);
                            }
                        });
                        break;
                    case R.id.rl_cancel:
                        logoutDialog.dismiss();
                        break;
                }
            }
        });
        logoutDialog.show();
    }

    /**
     * Static with a weak reference, so queued messages do not hold a finished activity; once it
     * has been collected, messages are dropped.
     */
    static class MyHandler extends Handler {
        WeakReference<AccountEditActivityV2> mActivity;

        MyHandler(AccountEditActivityV2 activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AccountEditActivityV2 theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // 1 shows the downloaded picture, 2 refills all views from doctor, and 3 or 4 post the
            // Logout event.
            switch (msg.what) {
                case 1:
                    theActivity.updateDoctorPic();
                    break;
                case 2:
                    theActivity.initView();
                    break;
                case 3:
                case 4:
                    theActivity.logoutSuccess();
                    break;
            }
        }
    }

    /**
     * Only RESULT_OK with request code 1 or 2 changes anything. The returned text is shown in full
     * without the 42-character cut, and a missing extra becomes an empty string; the field is
     * updated too, so the next edit starts from the new text.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {

            if (requestCode == 1) {//描述
                description = data.getStringExtra("newContent");
                if (description == null) {
                    description = "";
                }
                doctorDescTV.setText(description);
            } else if (requestCode == 2) {//简介
                summary = data.getStringExtra("newContent");
                if (summary == null) {
                    summary = "";
                }
                doctorSummaryTV.setText(summary);
            }
        }
    }

    @Override
    public void onLoading(long total, long current) {
    }

    /**
     * Only the getDoctorInfo reply is handled; other URLs are ignored.
     */
    @Override
    public void onSuccess(String url, String result) {
        if (TextUtils.equals(url, "https://m.medapp.example/gateway/getDoctorInfo.action")) {
            Doctor serverDoctor = null;
            try {
                serverDoctor = new Gson().fromJson(result, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // An empty or malformed reply keeps the cached copy, on screen and stored.
            if (serverDoctor == null) {
                return;
            }
            // doctor is replaced before message 2 is queued, so initView on the main thread uses
            // the fresh details.
            doctor = serverDoctor;
            handler.sendEmptyMessage(2);
            // The raw reply becomes the new cached JSON and today becomes its update date; commit
            // writes both synchronously before returning.
            sharedata.edit().putString("doctor" + doctorAccountNo, result).putString("doctorupdatedate" + doctorAccountNo, today).commit();
            doctor = new Gson().fromJson(result, Doctor.class);
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * A failed request leaves the cached copy on screen and in storage.
     */
    @Override
    public void onFailure(String error) {
    }

}
