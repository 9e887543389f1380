/*
 * Logs a doctor in: it checks the account and password fields and the network, shows a loading
 * dialog, then posts the credentials from a background UserConfirmThread. The thread parses the
 * reply and stores the IM signature fields on the activity. It caches the doctor info in the
 * "data" preferences, then reports back to the UI thread through MyHandler using message codes.
 * Code 6 runs afterLoginSuccess, which saves per-account keys and sets the IM user singleton. The
 * user then goes to the home screen, through LoadingActivity on first use, or to
 * BindMobileActivity when no phone is bound. The worker thread writes accountNo, bindedMobile,
 * userSig and expireTime, and the UI thread reads them after message 6.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.tencent.qcloud.timchat.model.UserInfo;
import com.brivolia.doctor.data.SPData;
import com.brivolia.model.Doctor;
import com.brivolia.model.Result;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * <B>登录页面(LoginActivity.java)</B>
 */
public class LoginActivity extends BaseActivity {
    /**
     * Each field is bound to the view with the given id; entries with click name click(View) as
     * their click handler.
     */
    @ViewInject(id = R.id.login_accountno)
    private EditText name;
    @ViewInject(id = R.id.login_password)
    private EditText password;
    @ViewInject(click = "click", id = R.id.login_btn_submit)
    private Button login;
    @ViewInject(click = "click", id = R.id.login_tv_forget_password)
    private LinearLayout forgetPasswordTV;
    @ViewInject(click = "click", id = R.id.tips1)
    private View tips1;
    @ViewInject(click = "click", id = R.id.tips2)
    private View tips2;

    /**
     * Starts as the typed account but may be replaced by the server's identifier, and every
     * per-account preference key uses the final value.
     */
    private String accountNo;
    private String passwordVal;
    private MyHandler handler;
    private Context context;
    private SharedPreferences sharedata;
    /**
     * Stays null until a successful reply; only the value 1 counts as a bound phone.
     */
    private Integer bindedMobile;

    private String userSig;
    private String expireTime;
    private String identifier;

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        // Must exist before any toast or delayed message is posted through it.
        handler = new MyHandler(this);
        sharedata = context.getSharedPreferences("data", Context.MODE_PRIVATE);

        //设置密码输入框右下角确定按钮
        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Pressing Done on the keyboard starts the same login as the button, after a
                    // 500 ms delay via message 9; returning false leaves the IME's default action
                    // in place.
                    handler.sendEmptyMessageDelayed(9, 500);
                }
                return false;
            }
        });
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity alive.
     */
    static class MyHandler extends Handler {
        WeakReference<LoginActivity> mActivity;

        MyHandler(LoginActivity activity) {
            mActivity = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoginActivity theActivity = mActivity.get();

            switch (msg.what) {
                // Code 1 is what sendToast posts for validation and network errors in gotoLogin.
                case 1:
                    theActivity.showToast();
                    break;
                // Sent by the worker on any failure; the text is always this generic one, even
                // when a server message is attached.
                case 5:
                    theActivity.hideLoadingDialog();
                    Toast.makeText(theActivity, "用户名或密码错误", Toast.LENGTH_SHORT).show();
                    break;
                // Shows the toast without hiding the loading dialog.
                case 8:
                    //登录聊天服务器失败
                    Toast.makeText(theActivity, "登陆聊天服务器失败", Toast.LENGTH_SHORT).show();
                    break;
                // Sent after the worker has stored every reply field, so afterLoginSuccess can
                // read them.
                case 6:
                    theActivity.hideLoadingDialog();
                    theActivity.afterLoginSuccess();
                    break;
                // Posted with a delay from the keyboard Done action.
                case 9:
                    theActivity.gotoLogin(theActivity);
                    break;
                // Skips saving the login and goes straight to the bound-phone check.
                case 7:
                    theActivity.afterLoginTimServer();
                    break;
                // Any other code only dismisses the loading dialog.
                default:
                    theActivity.hideLoadingDialog();
            }
        }
    }

    /**
     * 点击事件
     */
    public void click(View v) {
        switch (v.getId()) {
            case R.id.login_btn_submit:
                //登录逻辑
                gotoLogin(LoginActivity.this);

                break;
            case R.id.login_tv_forget_password:
                Intent it = new Intent();
                it.setClass(this, ForgetPasswordActivity.class);
                it.putExtra("opt", "forgetPassword");
                // Request code 1 is what onActivityResult checks to pick up the recovered
                // credentials.
                startActivityForResult(it, 1);
                break;
            case R.id.tips1:
                Intent tipsIntent = new Intent();
                tipsIntent.setClass(this, WebViewActivity.class);
                tipsIntent.putExtra("pageUrl", "https://m.clinicapp.example/service-agreement.jsp");
                startActivity(tipsIntent);
                break;
            case R.id.tips2:
                Intent tipsIntent2 = new Intent();
                tipsIntent2.setClass(this, WebViewActivity.class);
                tipsIntent2.putExtra("pageUrl", "https://www.clinicapp.example/privacy");
                startActivity(tipsIntent2);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the forgotten-password flow succeeds, the returned account and password fill the
        // fields and log in at once; both must be non-empty.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                String returnedAccountNo = data.getStringExtra("accountNo");
                String returnedPassword = data.getStringExtra("password");
                if (!TextUtils.isEmpty(returnedAccountNo) && !TextUtils.isEmpty(returnedPassword)) {
                    name.setText(returnedAccountNo);
                    password.setText(returnedPassword);
                    gotoLogin(LoginActivity.this);

                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * 登录成功
     */
    private void afterLoginSuccess() {

        // Keys carry the account as a suffix, so several accounts coexist; account "d100" stores
        // its signature under "IMUserSig_d100".
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        //保存IM第三方userSig
        editor.putString("loginname", accountNo);
        editor.putString("IMUserSig_" + accountNo, userSig);
        editor.putString("IMUserSigExpireTime_" + accountNo, expireTime);

        // A null binding becomes 0 and is saved as the string "0"; the field changes too, so
        // afterLoginTimServer then opens the bind page.
        if (bindedMobile == null) {
            bindedMobile = 0;
        }
        editor.putString("IM_USER_BINDMOBILE_" + accountNo, bindedMobile + "");

        editor.commit();

        // The IM user singleton is filled before any screen that may use it is opened.
        UserInfo.getInstance().setId(accountNo);
        UserInfo.getInstance().setUserSig(userSig);

        afterLoginTimServer();
    }

    /**
     * 已绑定手机则进入主页，否则跳转到绑定手机页面
     */
    private void afterLoginTimServer() {
        // Only exactly 1 goes home; null, 0 or any other value opens BindMobileActivity, and this
        // screen stays open underneath.
        if (bindedMobile != null && bindedMobile == 1) {
            goToIndex();
        } else {
            Intent it = new Intent(context, BindMobileActivity.class);
            it.putExtra("accountNo", accountNo);
            startActivity(it);
        }
    }

    /**
     * 登录
     */
    private void gotoLogin(Context context) {
        // Both values are trimmed, so input made only of spaces counts as empty.
        accountNo = name.getText().toString().trim();
        passwordVal = password.getText().toString().trim();

        if (accountNo == null || accountNo.trim().equals("")) {
            sendToast(handler, 1, Toast.LENGTH_SHORT, "请输入账号");
            return;
        }
        if (passwordVal == null || passwordVal.trim().equals("")) {
            sendToast(handler, 1, Toast.LENGTH_SHORT, "请输入密码");
            return;
        }

        // Checked before the dialog is shown, so an offline attempt leaves no dialog to dismiss.
        if (!NetworkUtil.isNetworkAvail(this)) {
            sendToast(handler, 1, Toast.LENGTH_SHORT, "请检查网络连接");

            return;
        }

        // Dismissed later by message 5, 6 or the handler's default case.
        showLoadingDialog("登录中");

        // 登录
        new UserConfirmThread().start();
    }

    private void goToIndex() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("loginname", accountNo);
        // Drops any stored password so only the login name survives.
        editor.remove("loginpassword");
        editor.commit();
        // Defaults to true when the key is absent, so an account with no stored flag goes through
        // LoadingActivity.
        Boolean emchatfirstuse = getSharedPreferences().getBoolean("emchatfirstuse" + accountNo, true);
        if (emchatfirstuse) {
            Intent it = new Intent(LoginActivity.this, LoadingActivity.class);
            it.putExtra("USERID", accountNo);
            it.putExtra("initChatListnerer", "Y");
            startActivity(it);
            finish();


        } else {
            Intent it = new Intent(LoginActivity.this, IndexActivity.class);
            // Starts IndexActivity with NEW_TASK before this screen finishes.
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.putExtra("USERID", accountNo);
            it.putExtra("initChatListnerer", "Y");
            startActivity(it);
            finish();
        }
    }

    /**
     * Runs the blocking request off the UI thread and reports only through handler messages.
     */
    private class UserConfirmThread extends Thread {

        @Override
        public void run() {

            try {

                Map<String, String> map = new HashMap<String, String>();
                map.put("fromAccountType", "doctor");
                map.put("accountNo", accountNo);
                map.put("password", passwordVal);
                String login_url = "https://m.clinicapp.example/im/login.action";
                Log.e("==登陆==", "");
                // synPost blocks until the server replies, which is why this runs on a worker
                // thread.
                String result = WebRequestUtils.getInstance(getApplicationContext()).synPost(login_url, map);
                Log.e("==登陆结果==", "");
                Result resultTemp = new Gson().fromJson(result, Result.class);


                // Success needs errorCode exactly "ACK"; any other code goes to the failure
                // branch.
                if (resultTemp != null && resultTemp.getErrorCode() != null && resultTemp.getErrorCode().equals("ACK")) {
                    bindedMobile = resultTemp.getBindedMobile();
                    userSig = resultTemp.getUserSig();
                    expireTime = resultTemp.getExpireTime();
                    identifier = resultTemp.getIdentifier();

                    // Saves the server's hand password through SPData for later use in the app.
                    SPData.setIncomePassword(resultTemp.getHandPassword());

                    // A non-empty server identifier replaces the typed account for all keys
                    // written below and after login.
                    if (!TextUtils.isEmpty(identifier)) {
                        accountNo = identifier;
                    }


                    // The raw reply is parsed again to read doctorInfo as text, which is cached
                    // verbatim under "doctor" plus the account.
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.has("doctorInfo")) {
                        String doctorInfo = jsonObject.getString("doctorInfo");
                        Double dAnswerPrice = null;
                        Double dInquiryFee = null;
                        // A doctor-info parse error only loses the two prices; the raw text is
                        // still saved.
                        try {
                            Doctor doctor = new Gson().fromJson(doctorInfo, Doctor.class);
                            if (doctor != null) {
                                dAnswerPrice = doctor.getAnswerPrice();
                                dInquiryFee = doctor.getInquiryFee();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        SharedPreferences.Editor editor = sharedata.edit();
                        editor.putString("doctor" + accountNo, doctorInfo);
                        // The answer price is saved only when above zero, while the inquiry fee is
                        // saved whenever present, so 0.0 is stored as "0.0".
                        if (dAnswerPrice != null && dAnswerPrice > 0)
                            editor.putString("answerPrice_" + accountNo, dAnswerPrice + "");
                        if (dInquiryFee != null)
                            editor.putString("inquiryFee_" + accountNo, dInquiryFee + "");
                        editor.commit();

                    }


                    // Sent only after the preferences commit, so the UI thread sees every stored
                    // value.
                    handler.sendEmptyMessage(6);

                } else {
                    handler.obtainMessage(5, resultTemp.getMessage()).sendToTarget();
                }

            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(5);
            }

            super.run();
        }
    }
}
