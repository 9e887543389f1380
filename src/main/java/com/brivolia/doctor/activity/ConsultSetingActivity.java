/*
 * Lets a doctor view and change two service prices, an inquiry fee and an answer price. On start
 * it fills both fields from values cached in preferences under the login account, then asks the
 * server for current values. Each returned item is posted to MyHandler, which writes it into its
 * field and re-caches both fields. Saving validates the input, then a background thread posts both
 * prices synchronously. The outcome goes back through MyHandler, which either caches the fields
 * and possibly returns to the chat screen, or reports the error and reloads from the server.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.model.Result;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.TitleImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The asynchronous fetch in loadServiceSetting reports back through the CallBack methods below,
 * with onSuccess doing all the parsing.
 */
public class ConsultSetingActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

    @ViewInject(click = "click",id = R.id.toback)
    private TitleImageView toBack;
    @ViewInject( click = "click",id = R.id.tv_edit_bank)
    private TextView tvUpdateBtn;

    @ViewInject(id = R.id.et_inquiry_fee)
    private EditText etInquiryFee;
    @ViewInject(id = R.id.et_answer_price)
    private EditText etAnswerPrice;
    @ViewInject(id = R.id.ll_consult_set)
    private LinearLayout llConsultSet;

    /**
     * Every UI change from network results goes through this handler, keyed by message code: 1
     * update succeeded, 2 one fetched item, 3 fetch error, 4 update error.
     */
    private MyHandler handler;

    private SharedPreferences sharedata;
    /**
     * Suffix of the preference keys, so cached prices are kept separately for each logged-in
     * account.
     */
    private String doctorAccountNo;
    /**
     * Holds the text last read from or written to the field; updateServiceSettingThread sends this
     * value, not the field.
     */
    private String answerPrice;
    private String inquiryFee;
    /**
     * Replaced in onCreate by the intent extra, which may be null; backToChatWindow tests with
     * TextUtils.isEmpty, which accepts null.
     */
    private String fromPage = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_consult_setting);

        handler = new MyHandler(this);
        sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        doctorAccountNo = sharedata.getString("loginname", "");
        answerPrice = sharedata.getString("answerPrice_" + doctorAccountNo, "");
        inquiryFee = sharedata.getString("inquiryFee_" + doctorAccountNo, "");

        // Showing cached values first means the fields are filled even if the fetch never answers.
        etAnswerPrice.setText(answerPrice.trim());
        etInquiryFee.setText(inquiryFee.trim());

        fromPage = getIntent().getStringExtra("fromActivity");

        //拉取最新信息
        loadServiceSetting();
    }

    /**
     * Called at creation and again after a failed update, so the server's values overwrite the
     * edits it rejected.
     */
    private void loadServiceSetting(){
        Map<String,String> params = new HashMap<>();
        params.put("doctorAccountNo",doctorAccountNo);
        WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic-portal.example/gateway/getDoctorServiceSetting.action",params,ConsultSetingActivity.this);
    }

    /**
     * Bound to both clickable views through the click attribute of their ViewInject annotations.
     */
    public void click(View v){
        switch (v.getId()){
            case R.id.toback:
                finish();
                break;
            case R.id.tv_edit_bank:
                updatePrice();
                break;
        }
    }

    /**
     * Checks the inquiry fee before the answer price and stops at the first bad field. For
     * example, an inquiry fee of 350 fails the 300 limit and nothing is sent.
     */
    private void updatePrice(){
        inquiryFee = etInquiryFee.getText().toString();
        //判断资费范围
        Double price = 0.0;
        // An empty field skips the range check and is sent as an empty string.
        if(!TextUtils.isEmpty(inquiryFee) ){
            try{
                price = Double.parseDouble(inquiryFee.trim());
                if(price < 0){
                    Toast.makeText(this,"诊金不可以小于0元",Toast.LENGTH_SHORT).show();
                    return;
                }else if(price > 300){
                    Toast.makeText(this,"诊金不可以大于300元",Toast.LENGTH_SHORT).show();
                    return;
                }
            }catch (NumberFormatException ex){
                Toast.makeText(this,"诊金格式有误，请重新输入",Toast.LENGTH_SHORT).show();
                return;
            }
        }
        answerPrice = etAnswerPrice.getText().toString();
        if(!TextUtils.isEmpty(answerPrice) ){
            try{
                price = Double.parseDouble(answerPrice.trim());
                if(price < 0){
                    Toast.makeText(this,"咨询费不可以小于0元",Toast.LENGTH_SHORT).show();
                    return;
                }else if(price > 100){
                    Toast.makeText(this,"咨询费不可以大于100元",Toast.LENGTH_SHORT).show();
                    return;
                }
            }catch (NumberFormatException ex){
                Toast.makeText(this,"咨询费格式有误，请重新输入",Toast.LENGTH_SHORT).show();
                return;
            }
        }
        //关闭键盘
        closeKeyboard(handler,200);
        showLoadingDialog();
        // The thread reads the inquiryFee and answerPrice fields assigned above, so they must be
        // set before it starts.
        new updateServiceSettingThread().start();
    }

    @Override
    public void onSuccess(String url, String content) {

        boolean isSuccess = false;
        String errorMsg = "";
        try{
            JSONObject responseJson = new JSONObject(content);
            String errorCode = responseJson.getString("errorCode");
            if(TextUtils.equals(url,"https://m.clinic-portal.example/gateway/getDoctorServiceSetting.action")){
                Log.e("GET_SERVICE_SETTING","GET_SERVICE_SETTING");
                if(errorCode != null && errorCode.equals("ACK")) {
                    JSONArray array = responseJson.getJSONArray("services");
                    // Posts one message per service item, so each item runs its own updateSetting
                    // and preference commit.
                    for(int i=0;i<array.length();i++){
                        JSONObject obj = array.getJSONObject(i);
                        String itemName = obj.getString("itemName");
                        Double itemValue = obj.getDouble("itemValue");
                        if(itemValue == null) itemValue = 0.0;
                        Message msg = handler.obtainMessage(2);
                        msg.getData().putString("itemName",itemName);
                        msg.getData().putDouble("itemValue",itemValue);
                        handler.sendMessage(msg);
                    }
                    isSuccess = true;
                }else{
                    errorMsg = responseJson.getString("message");
                }
            }else if(TextUtils.equals(url,"https://m.clinic-portal.example/gateway/updateAnswerPrice.action")){
                Log.e("开通结果","开通成功");
                if(responseJson.has("message")){
                    Toast.makeText(getApplicationContext(),responseJson.getString("message"),Toast.LENGTH_SHORT).show();
                }
                Intent listIntent = new Intent();
                listIntent.setAction("action_new_payAnswers");
                sendBroadcast(listIntent);
                finish();
            }
        }catch (JSONException e){
            e.printStackTrace();
            errorMsg = "网络异常，请稍后再试";
        }

        // Reported as message 3, which only shows a toast and does not reload.
        if(!isSuccess){
            if(TextUtils.isEmpty(errorMsg)) errorMsg = "请求失败，请稍后重试";
            Message msg = handler.obtainMessage(3);
            msg.getData().putString("errorMsg",errorMsg);
            handler.sendMessage(msg);
        }
    }
    /**
     * Left empty, so a failed fetch keeps the cached values on screen with no message.
     */
    @Override
    public void onFailure(String error) {

    }
    @Override
    public void onLoading(long count, long current) {

    }

    /**
     * Whole units are displayed by truncation, for example 25.8 becomes "25". An unknown item name
     * changes no field but still re-saves both.
     */
    private void updateSetting(String itemName,Double itemValue){
        if(itemName.equals("inquiryFee")){
            etInquiryFee.setText(itemValue.intValue() + "");
        }else if(itemName.equals("answerPrice")){
            etAnswerPrice.setText(itemValue.intValue()+"");
        }
        saveSettingToLocal();
    }

    /**
     * Reads back from the fields, so the cache matches exactly what is on screen; commit writes
     * synchronously.
     */
    private void saveSettingToLocal(){
        inquiryFee = etInquiryFee.getText().toString().trim();
        answerPrice = etAnswerPrice.getText().toString().trim();
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString("answerPrice_"+doctorAccountNo,answerPrice);
        editor.putString("inquiryFee_"+doctorAccountNo,inquiryFee);
        editor.commit();
    }

    /**
     * Only when opened from the chat screen does it set RESULT_OK and close; otherwise the screen
     * stays open after saving.
     */
    private void backToChatWindow(){
        if(!TextUtils.isEmpty(fromPage) && fromPage.equals("chat")){
            Intent data = new Intent();
            setResult(Activity.RESULT_OK,data);
            finish();
        }
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a finished activity in memory.
     */
    static class MyHandler extends Handler{
        WeakReference<ConsultSetingActivity> mActivity;
        MyHandler(ConsultSetingActivity activity){
            mActivity = new WeakReference<ConsultSetingActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            ConsultSetingActivity ac = mActivity.get();
            // the activity may already have been collected
            if(ac == null) return;
            // Runs for every message code, including each per-item message 2, so the first message
            // to arrive dismisses the dialog.
            ac.hideLoadingDialog();
            switch (msg.what){
                // The fields are cached only after the server confirms them, and only then may the
                // screen close.
                case 1:
                    Toast.makeText(ac,"更新成功",Toast.LENGTH_SHORT).show();
                    ac.saveSettingToLocal();
                    ac.backToChatWindow();
                    break;
                case 2:
                    ac.updateSetting(msg.getData().getString("itemName"),msg.getData().getDouble("itemValue"));
                    break;
                case 3:
                    Toast.makeText(ac,msg.getData().getString("errorMsg"),Toast.LENGTH_SHORT).show();
                    break;
                // Unlike message 3, this also refetches, so rejected edits are replaced by the
                // server's values.
                case 4:
                    Toast.makeText(ac,msg.getData().getString("errorMsg"),Toast.LENGTH_SHORT).show();
                    ac.loadServiceSetting();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Uses the blocking synPost, so it must run off the main thread; it reports results only
     * through handler messages.
     */
    private class updateServiceSettingThread extends Thread{
        @Override
        public void run() {
            super.run();
            String errorMsg = "更新失败";
            boolean isSuccess = false;
            try{
                Map<String,String> params = new HashMap<>();
                params.put("doctorAccountNo",doctorAccountNo);
                params.put("answerPrice",answerPrice);
                params.put("inquiryFee",inquiryFee);
                // A null response leaves isSuccess false, so the default failure text is sent as
                // message 4.
                String content = WebRequestUtils.getInstance(getApplicationContext()).synPost("https://m.clinic-portal.example/gateway/updateDoctorServiceSetting.action",params);
                if(content != null){
                    Gson gson = new Gson();
                    Result result = gson.fromJson(content,Result.class);
                    // Success requires the error code to be exactly "ACK"; any other value uses
                    // the server's message, or the default text when that is empty.
                    if(result != null && result.getErrorCode() != null && "ACK".equals(result.getErrorCode())){
                        handler.sendEmptyMessage(1);
                        isSuccess = true;
                    }else{
                        errorMsg = result.getMessage();
                        if(TextUtils.isEmpty(errorMsg)) errorMsg = "更新失败";
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
                errorMsg = "网络异常，请稍后重试";
            }

            // All failure paths meet here, so message 4 is sent at most once per update.
            if(!isSuccess){
                Message msg = handler.obtainMessage(4);
                msg.getData().putString("errorMsg",errorMsg);
                handler.sendMessage(msg);
            }
        }
    }
}
