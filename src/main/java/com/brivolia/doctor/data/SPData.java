/*
 * Static helpers that read and write the logged-in doctor's settings through the
 * SharedPreferenceUtils singleton, always using the application context. The IM signature and the
 * cached doctor JSON are stored under keys that end in the current login name, which getAccountNo
 * reads from the "loginname" value.
 */
package com.brivolia.doctor.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.brivolia.application.MyApplication;
import com.brivolia.doctor.refactor.core.util.SharedPreferenceUtils;
import com.brivolia.model.Doctor;

public class SPData {

    /**
     * The key is "IMUserSig_" followed by the stored login name. With no login name it is just the
     * prefix, and an absent value comes back as "".
     */
    public static String getUserSig(){
        String accountNo = getAccountNo();
        return SharedPreferenceUtils.getInstance(MyApplication.getContext()).
                getStringValue("IMUserSig_" + accountNo, "");
    }

    /**
     * The Context argument is ignored. This delegates to the no-argument version.
     */
    public static String getAccountNo(Context context){
        return getAccountNo();
    }

    public static void clearUserSig(Context context){

    }

    public static String getAccountNo(){
        return SharedPreferenceUtils.getInstance(MyApplication.getContext()).
                getStringValue("loginname", "");
    }

    public static String getIncomePassword(){
        return SharedPreferenceUtils.getInstance(MyApplication.getContext()).
                getStringValue("incomepassword", "");
    }

    public static void setIncomePassword(String password){
        SharedPreferenceUtils.getInstance(MyApplication.getContext()).
                setValue("incomepassword", password);
    }

    /**
     * Defaults to true until setIncomePasswordPathShow stores a value.
     */
    public static boolean isIncomePasswordPathShow(){
        return SharedPreferenceUtils.getInstance(MyApplication.getContext())
                .getBooleanValue("incomepasswordpathshow", true);
    }

    public static void setHandPasswordTryTimes(int times){
        SharedPreferenceUtils.getInstance(MyApplication.getContext())
                .setValue("incomepasswordtrytimes", times);
    }

    /**
     * Returns 0 when no count has been stored yet.
     */
    public static int getHandPasswordTryTimes(){
       return SharedPreferenceUtils.getInstance(MyApplication.getContext())
                .getIntValue("incomepasswordtrytimes",0);
    }

    /**
     * Reads the JSON stored under "doctor" plus the login name and returns null when it is missing
     * or empty. Gson parsing is not wrapped here, so malformed JSON throws JsonSyntaxException to
     * the caller.
     */
    public static Doctor getDoctor(){
        String doctorJson = SharedPreferenceUtils.getInstance(MyApplication.getContext())
                .getStringValue("doctor" + getAccountNo(), "");
        if(TextUtils.isEmpty(doctorJson)){
            return null;
        }else{
            return new Gson().fromJson(doctorJson, Doctor.class);
        }
    }

    public static void setIncomePasswordPathShow(boolean isShow){
        SharedPreferenceUtils.getInstance(MyApplication.getContext())
                .setValue("incomepasswordpathshow", isShow);
    }
}
