/*
 * Shows the signed-in doctor's profile and lets it be edited or the session ended. onCreate reads
 * the doctor JSON cached in the "data" preferences under the login name and renders it at once,
 * then loadDoctor asks the server for a fresh copy. A parsed reply replaces the doctor, is saved
 * back with today's date, and is redrawn through message 2 of MyHandler. The icon comes from
 * ImageCache, then a file on external storage, then a background download that posts message 1.
 * Summary and description rows open an editor whose result returns through onActivityResult, and
 * logout runs the IM SDK logout before posting a Logout event.
 */
package com.brivolia.doctor.activity;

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

/**
 * @说明: 账户信息
 */
public class AccountEditActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    /**
     * Set to this activity in onCreate; used for the preferences and the logout dialog.
     */
    private Context context;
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
    @ViewInject(id = R.id.doctor_detail_btn_chat, click = "click")
    private Button chatBtn;

    /**
     * The "data" preferences, read for "loginname" and written under "doctor" plus account number
     * and "doctorupdatedate" plus account number.
     */
    private SharedPreferences sharedata;
    /**
     * Stays null when no cached JSON exists or it fails to parse; initView checks it before
     * touching any field.
     */
    private Doctor doctor;
    /**
     * Empty string when no login name is stored, in which case the keys become just "doctor" and
     * "doctorupdatedate".
     */
    private String doctorAccountNo;
    private String fromActivity;
    @ViewInject(id = R.id.account_button_left, click = "click")
    private RelativeLayout leftBtn;
    @ViewInject(id = R.id.rl_summary, click = "click")
    private RelativeLayout rlSummary;
    @ViewInject(id = R.id.rl_description, click = "click")
    private RelativeLayout rlDescription;
    @ViewInject(id = R.id.rl_worktime, click = "click")
    private RelativeLayout rlWorktime;
    /**
     * Bound to the same view id as leftBtn, so hiding it here hides the button whose clicks open
     * the logout dialog.
     */
    @ViewInject(id = R.id.account_button_left, click = "click")
    private RelativeLayout rlLogout;
    @ViewInject(id = R.id.toback, click = "click")
    private ImageView goBackIV;
    @ViewInject(id = R.id.iv_business_card, click = "click")
    private ImageView ivBusinessCard;
    /**
     * Full untruncated text; passed to the editor as its starting content and never null once
     * initView has run.
     */
    private String description;
    private String summary;
    private String iconFilePath;
    private MyHandler handler;
    private DialogSelect logoutDialog;
    /**
     * Today's date formatted with UtilDate.DATE_EN, stored as the update date after a successful
     * server load.
     */
    private String today;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_account_edit);
        // Created before any network or thread work, since every background result reaches the
        // screen through it.
        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");

        String doctor_str = sharedata.getString("doctor" + doctorAccountNo, "");
        if (!doctor_str.equals("")) {
            Gson gson = new Gson();
            try {
                // A JsonSyntaxException leaves doctor null, so the cached view is skipped and the
                // screen waits for the server reply.
                doctor = gson.fromJson(doctor_str, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            if (doctor != null) {
                initView();
            }
        }

        // Only logged; the load below runs whatever this date is.
        String doctor_date = sharedata.getString("doctorupdatedate" + doctorAccountNo, "");
        today = UtilDate.formateDateToString(new Date(), UtilDate.DATE_EN);
        Log.d("医生信息更新日期", today + "/" + doctor_date);

        // Only the value "mine" shows the logout button; a missing extra hides it.
        fromActivity = this.getIntent().getStringExtra("fromActivity");
        // 来自底部
        if (fromActivity != null && fromActivity.equals("mine")) {
            // 左下角退出登录按钮
            rlLogout.setVisibility(View.VISIBLE);
        } else {
            rlLogout.setVisibility(View.GONE);
        }


        // Runs after the cached render so the old profile shows while the request is in flight.
        loadDoctor(doctorAccountNo);
    }

    /**
     * Fills the text views from doctor and resolves the icon; run from onCreate and again from
     * message 2 after each server load.
     */
    private void initView() {
        if (doctor != null) {
            doctorFullNameTV.setText(doctor.getName());
            doctorProTV.setText(doctor.getProfessional());
            doctorDepTV.setText(doctor.getHospitalName() + " "
                    + doctor.getDepartmentName());

            description = doctor.getDescription();
            if (description == null) description = "";

            String descPrefix = description;
            // A 50-character description shows its first 42 characters plus "...", 45 in all; 42
            // or fewer are shown whole.
            if (descPrefix.length() > 42) {
                descPrefix = description.substring(0, 42) + "...";
            }
            doctorDescTV.setText(descPrefix);

            summary = doctor.getSummary();
            if (summary == null) summary = "";

            String summaryPrefix = summary;
            if (summaryPrefix.length() > 42) {
                summaryPrefix = summary.substring(0, 42) + "...";
            }
            doctorSummaryTV.setText(summaryPrefix);

            // The icon directory is created on first use so the download thread can write its copy
            // there.
            String iconFileDir = Environment
                    .getExternalStorageDirectory() + "/.clinic/account/icon/";
            File iconFileDirFile = new File(iconFileDir);
            if (!iconFileDirFile.exists()) {
                iconFileDirFile.mkdirs();
            }

            // A picture name without a dot gets no icon; for "x.jpg" the suffix is ".jpg" and the
            // file is named after the account number, like "123.jpg".
            if (doctor.getPic() != null && doctor.getPic().contains(".")) {
                String suffix = doctor.getPic().substring(
                        doctor.getPic().lastIndexOf("."));
                iconFilePath = iconFileDir + File.separator
                        + doctor.getAccountNo() + suffix;
                final File iconFile = new File(iconFilePath);

                // Lookup order is memory cache, then the saved file, then a download, so a network
                // fetch happens only when both copies are absent.
                if (ImageCache.getInstance().getBitmap(doctor.getAccountNo()) != null) {
                    doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
                } else {
                    if (iconFile.exists()) {
                        ImageCache.getInstance().save(doctor.getAccountNo(), BitmapUtil.getBitmap(iconFilePath));
                        doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
                    } else {
                        String loadUrl = "";
                        String lastDoctorPic = doctor.getPic();
                        // A bare file name is placed under the media/account path; a value
                        // containing a slash is appended to the image host as given.
                        if (lastDoctorPic.indexOf("/") < 0) {
                            loadUrl = "https://image.clinic.example/media/account/" + lastDoctorPic;
                        } else {
                            loadUrl = "https://image.clinic.example" + lastDoctorPic;
                        }

                        // The URL is marked as downloading before the thread starts, so a second
                        // initView call for the same URL starts no second thread.
                        if (!ImageCache.getInstance().isDownloading(loadUrl)) {
                            ImageCache.getInstance().addDownloadingUrl(loadUrl);

                            final String url = loadUrl;
                            new Thread() {
                                public void run() {
                                    try {
                                        URL imageUrl = new URL(url);
                                        InputStream is;
                                        is = imageUrl.openStream();

                                        // decodeStream returns null for content that is not an
                                        // image; the IOException sends that case to the failure
                                        // record below.
                                        Bitmap iconBitmap = BitmapFactory.decodeStream(is);
                                        is.close();
                                        if (iconBitmap == null) {
                                            throw new IOException("not an image: " + url);
                                        }
                                        // cache icon
                                        ImageCache.getInstance().save(doctor.getAccountNo(),
                                                iconBitmap);
                                        // The bitmap is cached before message 1 is sent, so
                                        // updateDoctorPic finds it when the handler runs.
                                        handler.sendEmptyMessage(1);
                                        // The icon is already on screen, so the file write below
                                        // runs at minimum priority.
                                        super.setPriority(Thread.MIN_PRIORITY);
                                        yield();

                                        try {
                                            iconFile.createNewFile();
                                            FileOutputStream fos;
                                            fos = new FileOutputStream(iconFile);

                                            // The file is written as PNG whatever its suffix; PNG
                                            // is lossless, so the quality value 100 has no effect.
                                            iconBitmap.compress(Bitmap.CompressFormat.PNG,
                                                    100, fos);
                                            fos.flush();
                                            fos.close();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    } catch (IOException e) {
                                        // IOExceptions, including content that does not decode
                                        // as an image, are recorded as failures.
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
     * With no network the request is skipped and the cached profile stays as shown; a reply
     * arrives in onSuccess.
     */
    private void loadDoctor(final String accountNo) {
        if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance()))
            return;
        Map<String, String> params = new HashMap<String, String>();
        params.put("doctorAccountNo", accountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/getDoctorInfo.action", params, this);
    }

    private void updateDoctorPic() {
        // Reads the bitmap the download thread cached for this account.
        doctorIconIV.setImageBitmap(ImageCache.getInstance().getBitmap(doctor.getAccountNo()));
    }

    private void logoutSuccess() {
        // Subscribers of SubscribedEvent.Logout carry out the rest of the logout.
        EventBus.getDefault().post(new SubscribedEvent.Logout());
    }

    /**
     * Routes every click by view id; an Intent is built on each click even though only the
     * navigation cases use it.
     */
    public void click(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.toback:
                this.finish();
                break;
            case R.id.account_button_left:
                // 退出登录
                showLogoutDialog();
                break;
            case R.id.rl_summary:
                intent.setClass(this, AccountUpdateActivity.class);
                intent.putExtra("editField", "summary");
                intent.putExtra("oriContent", summary);
                // Request code 2 marks a summary edit and 1 a description edit; onActivityResult
                // matches on these values.
                startActivityForResult(intent, 2);
                break;
            case R.id.rl_description:
                intent.setClass(this, AccountUpdateActivity.class);
                intent.putExtra("editField", "description");
                intent.putExtra("oriContent", description);
                startActivityForResult(intent, 1);
                break;
            case R.id.rl_worktime:
                intent.setClass(this, WorkTimeActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_business_card:
                intent.setClass(this, BusinessCardActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void showLogoutDialog() {
        logoutDialog = new DialogSelect(context, "您确定退出登录吗？", "", null, null, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rl_cancel:
                        logoutDialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        logoutDialog.dismiss();
                        // The waiting dialog is shown before the SDK call, and the handler's
                        // message 3 or 4 follows once it finishes.
                        showLogoutWaitingDialog();
                        // 调用IMSDK的logout方法
                        TIMManager.getInstance().logout(new TIMCallBack() {

                            @Override
                            public void onSuccess() {
                                // Callbacks may not run on the main thread, so both outcomes go
                                // through the handler.
                                handler.sendEmptyMessage(3);
                            }

                            @Override
                            public void onError(int code, String desc) {
                                handler.sendEmptyMessage(4);
                            }
                        });
                        break;
                }
            }
        });
        logoutDialog.show();
    }

    private void showLogoutWaitingDialog() {
        // loadingDialog belongs to the base activity; if one exists it is made non-cancelable
        // before the waiting message is shown.
        if (loadingDialog != null)
            loadingDialog.setCancelable(false);
        this.showLoadingDialog("退出中");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike initView, the new text is shown in full, without the 42-character cut.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                description = data.getStringExtra("newContent");
                if (description == null)
                    description = "";
                doctorDescTV.setText(description);
            } else if (requestCode == 2) {
                summary = data.getStringExtra("newContent");
                if (summary == null)
                    summary = "";
                doctorSummaryTV.setText(summary);
            }
        }
    }

    @Override
    public void onSuccess(String url, String res) {
        // Only the doctor-info reply is handled; replies from any other URL are ignored.
        if (TextUtils.equals(url, "https://m.clinic.example/gateway/getDoctorInfo.action")) {
            final Gson gson = new Gson();
            Doctor serverDoctor = null;
            try {
                serverDoctor = gson.fromJson(res, Doctor.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // An empty or malformed reply keeps the cached profile, on screen and saved.
            if (serverDoctor == null) {
                return;
            }
            // The parsed profile replaces the cached one and the raw reply is saved, so the next
            // onCreate renders this version.
            doctor = serverDoctor;
            handler.sendEmptyMessage(2);

            // 保存服务器端的医生信息
            sharedata.edit().putString("doctor" + doctorAccountNo, res).putString("doctorupdatedate" + doctorAccountNo, today).commit();

            doctor = gson.fromJson(res, Doctor.class);
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void onFailure(String errorMsg) {

    }

    @Override
    public void onLoading(long count, long current) {

    }

    /**
     * Holds the activity weakly so a pending message does not keep a finished activity alive; a
     * message that arrives after the activity is gone is dropped.
     * Codes: 1 icon ready, 2 profile loaded, 3 and 4 logout finished either way.
     */
    static class MyHandler extends Handler {
        /**
         * A weak reference, so a queued message does not keep the activity reachable.
         */
        WeakReference<AccountEditActivity> mActivity;

        MyHandler(AccountEditActivity activity) {
            mActivity = new WeakReference<AccountEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AccountEditActivity theActivity = mActivity.get();
            if (theActivity == null) {
                return;
            }
            // Codes outside 1 to 4 fall through the switch and are ignored.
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

}
