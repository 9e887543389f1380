/*
 * Logs out of the IM service as soon as it opens, then clears the local session and ends the
 * process. The account to clear comes from the stored "loginname" in the "data" preferences.
 * Cleanup runs from both IM callbacks, so it happens whether the IM logout succeeds or fails.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;
import com.tencent.qcloud.presentation.event.MessageEvent;
import com.tencent.qcloud.timchat.model.FriendshipInfo;
import com.tencent.qcloud.timchat.model.UserInfo;
import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.refactor.core.activity.AbstractPortraitActivity;

/**
 * <B>退出应用提示框(LogoutActivity.java)</B>
 */
public class LogoutActivity extends AbstractPortraitActivity {
    private SharedPreferences sharedata;
    private Context context;

    private String doctorAccountNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logout_dialog);

        context = this;

        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);

        // Empty when no one is logged in, which makes the keys cleared below "IMUserSig_" and
        // "IMUserSigExpireTime_".
        doctorAccountNo = sharedata.getString("loginname", "");

        logout();

    }

    private void logout() {

        // Both callbacks call logoutSuccess, so a failed IM logout still clears local state.
        TIMManager.getInstance().logout(new TIMCallBack() {//登出操作

            @Override
            public void onError(int code, String message) {

                Log.d("TIMManager out", "logout failed. code: " + code + " errmsg: " + message);

                logoutSuccess();

            }

            @Override
            public void onSuccess() {
                Log.e("", "MI PUSH REGISTER SUCCESS");
                logoutSuccess();
            }
        });

    }

    /**
     * Resets the IM singletons, blanks the stored login and signature, and resets the SPData
     * password values.
     */
    private void logoutSuccess() {
        UserInfo.getInstance().setId(null);
        MessageEvent.getInstance().clear();
        FriendshipInfo.getInstance().clear();

        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("loginname", "");

        // Overwritten with empty strings instead of removed, so the keys remain with no value.
        editor.putString("IMUserSig_" + doctorAccountNo, "");
        editor.putString("IMUserSigExpireTime_" + doctorAccountNo, "");
        editor.commit();

        SPData.setIncomePassword("");
        SPData.setIncomePasswordPathShow(true);

        // System.exit ends the whole process, not just this screen.
        finish();
        System.exit(0);
    }

}
