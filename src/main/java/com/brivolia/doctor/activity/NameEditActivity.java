/*
 * One screen serves several editing tasks chosen by the intent flags "number", "broadcast",
 * "isMsgTemplate" and "isDiagnosis". The flags pick a layout and are checked in that order, so the
 * first true one wins; with none set, a plain name editor is shown. On confirm, broadcast mode
 * asks for confirmation and then posts a notification to patients. Template mode posts a new
 * template with the selected group and returns RESULT_OK with groupId and content, and every other
 * mode returns the trimmed text. Notification outcomes go through MyHandler, which shows a toast
 * and closes the screen on success.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.brivolia.model.Result;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.DialogSelect;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NameEditActivity extends BaseActivity implements View.OnClickListener,
        WebRequestUtils.CallBack<String> {
    private EditText mEditText;
    private ImageView mBackIV;
    private TextView mtitleTV;
    private Button mConfirmBtn;
    private String content;
    private RelativeLayout groupRL1,groupRL2;
    private ImageView groupIV1,groupIV2;
    private int groupId;
    /**
     * Read once in onCreate; they decide the layout, the confirm action and what the back button
     * does.
     */
    private boolean isNumber,isBroadCast,isMsgTemplate,isDiagnosis;
    private Context context;
    private DialogSelect dialog;
    private String doctorAccountNo;
    private SharedPreferences sharedata;
    private TextView tvDiagnosis, tvRemark;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        context=this;
        // The handler must exist before any notification request can complete, since onSuccess and
        // onFailure post to it.
        handler= new MyHandler(this);
        sharedata=getSharedPreferences("data",MODE_PRIVATE);
        doctorAccountNo =sharedata.getString("loginname","");
        isNumber=getIntent().getBooleanExtra("number",false);
        isBroadCast=getIntent().getBooleanExtra("broadcast",false);
        isMsgTemplate=getIntent().getBooleanExtra("isMsgTemplate",false);
        isDiagnosis = getIntent().getBooleanExtra("isDiagnosis", false);
        if(isNumber){
            setContentView(R.layout.activity_edit_number);
        } else if (isBroadCast){
            setContentView(R.layout.activity_edit_broadcast);
        } else if(isMsgTemplate){
            setContentView(R.layout.activity_edit_msgtemplate);
            groupIV1=(ImageView)findViewById(R.id.iv_group1);
            groupIV2=(ImageView)findViewById(R.id.iv_group2);
            groupRL1=(RelativeLayout)findViewById(R.id.rl_group1);
            groupRL2=(RelativeLayout)findViewById(R.id.rl_group2);
            groupRL1.setOnClickListener(this);
            groupRL2.setOnClickListener(this);
        } else if (isDiagnosis){
            setContentView(R.layout.activity_edit_diagnosis);
            tvDiagnosis = (TextView) findViewById(R.id.tv_diagnosis);
            tvRemark = (TextView) findViewById(R.id.tv_remark);
            String diagnosis = getIntent().getStringExtra("diagnosis");
            String recordContent = getIntent().getStringExtra("recordContent");
            tvDiagnosis.setText(diagnosis);
            tvRemark.setText(recordContent);
        } else{
            setContentView(R.layout.activity_name_edit);
        }
        mBackIV=(ImageView)findViewById(R.id.toback);
        mBackIV.setOnClickListener(this);
        // The diagnosis layout only shows two passed strings, so the title, edit box and confirm
        // button stay null in that mode; the back branch guards on this.
        if(!isDiagnosis){
            mtitleTV=(TextView)findViewById(R.id.title_tv);
            mEditText = (EditText) findViewById(R.id.register_et_validate_code);
            mConfirmBtn = (Button) findViewById(R.id.register_btn_code_submit);
            mtitleTV.setText(getIntent().getStringExtra("title"));
            content=getIntent().getStringExtra("content");
            if(content!=null) {
                mEditText.setText(content);
                // Puts the cursor after any prefilled text.
                mEditText.setSelection(content.length());
            }
            if(getIntent().getBooleanExtra("noHint",false))
                mEditText.setHint("请输入姓名");
            if(isMsgTemplate){
                // Defaults to group 1 when the caller passes no groupId.
                groupId=getIntent().getIntExtra("groupId",1);
                showMsgGroup();
            }
            mConfirmBtn.setOnClickListener(this);
        }
    }

    /**
     * A groupId other than 1 or 2 leaves both check marks as the layout set them.
     */
    private void showMsgGroup(){
        if(groupId==1){
            groupIV1.setVisibility(View.VISIBLE);
            groupIV2.setVisibility(View.INVISIBLE);
        }else if(groupId==2){
            groupIV2.setVisibility(View.VISIBLE);
            groupIV1.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.register_btn_code_submit:
                if(isBroadCast) {
                    content = mEditText.getText().toString().trim();
                    if (TextUtils.isEmpty(content)){
                        Toast.makeText(this,"通知内容不可以为空",Toast.LENGTH_SHORT).show();
                    } else
                    showBroadcastConfirmDialog();
                } else if (isMsgTemplate){
                    // The button is disabled to block duplicate submits; it is enabled again on
                    // empty input and in both network callbacks.
                    mConfirmBtn.setEnabled(false);
                    addMsgTemplate();
                }
                else {
                    String newName = mEditText.getText().toString().trim();
                    Intent i = new Intent();
                    // Compares against the original content. For example, original "Li" and typed
                    // " Li " trim to equal strings, giving result 0; if no content was passed, any
                    // text counts as changed.
                    if (newName.equals(content)) {
                        // These modes return result codes 0 and 1 rather than RESULT_OK.
                        setResult(0, i);
                        finish();
                    } else {
                        i.putExtra("content", newName);
                        setResult(1, i);
                        finish();
                    }
                }
                break;
            case R.id.register_et_validate_code:
                mEditText.setCursorVisible(true);
                break;
            case R.id.rl_group1:
                groupId=1;
                showMsgGroup();
                break;
            case R.id.rl_group2:
                groupId=2;
                showMsgGroup();
                break;
            case R.id.toback:
                // In template mode no result is set, so the caller gets the default
                // RESULT_CANCELED and does not refetch.
                if (!isMsgTemplate) {
                    setResult(0);
                }
                if (!isDiagnosis && mEditText != null) {
                    // 隐藏软键盘
                    ((InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                }
                finish();
                break;
        }
    }

    /**
     * 发送通知确认对话框
     */
    private void showBroadcastConfirmDialog() {
        // Confirm sends the content field as stored when the button was pressed, then closes the
        // dialog.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()){
                    case R.id.rl_cancel:
                        dialog.dismiss();
                        break;
                    case R.id.rl_confirm:
                        sendToPatient(NameEditActivity.this.content);
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
        dialog = new DialogSelect(context, "确定要发送通知吗？", "",
                "发送", null, listener);
        dialog.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Maps a returned group name to groupId 1 or 2; any other name leaves groupId unchanged.
        if (resultCode == RESULT_OK && requestCode == 1&&data!=null
                &&data.getStringExtra("content")!=null) {
            String groupName = data.getStringExtra("content");
            if (groupName != null) {
                if (TextUtils.equals("快捷回复", groupName)) {
                    groupId = 1;
                } else if (TextUtils.equals("问诊", groupName)) {
                    groupId = 2;
                }
            }
        }
    }

    private void sendToPatient(String content){
        Map<String,String> paramMap = new HashMap<>();
        paramMap.put("doctorAccountNo",doctorAccountNo);
        paramMap.put("content",content);
        WebRequestUtils.getInstance(getApplicationContext())
                .asynPost("https://m.clinic.example/gateway/notifyDoctorPatient.action",paramMap,NameEditActivity.this);
    }

    /**
     * 新增快捷回复
     */
    private void addMsgTemplate() {
        // Stored in the field so that a successful reply can return the same text to the caller.
        content = mEditText.getText().toString().trim();
        if (TextUtils.isEmpty(content)){
            Toast.makeText(this,"请填写快捷回复模板的内容",Toast.LENGTH_SHORT).show();
            mConfirmBtn.setEnabled(true);
            return;
        }
        Map<String,String> paramMap = new HashMap<>();
        paramMap.put("doctorAccountNo",doctorAccountNo);
        paramMap.put("content",content);
        // groupId is sent as a string, matching the 1 and 2 values the list screen groups by.
        paramMap.put("groupId",groupId+"");
        WebRequestUtils.getInstance(getApplicationContext())
                .asynPost("https://m.clinic.example/gateway/addDoctorMsgTemplates.action",paramMap,NameEditActivity.this);
    }

    @Override
    public void onSuccess(String url, String result) {
        if(TextUtils.equals(url,"https://m.clinic.example/gateway/notifyDoctorPatient.action")){
            Gson gson=new Gson();
            Result ack = gson.fromJson(result, Result.class);
            // An errorCode of "ACK" means success. A null parse result, which Gson returns for an
            // empty body, is treated like a network failure, and any other reply shows the
            // server's message.
            if(ack!=null&&ack.getErrorCode()!=null && "ACK".equals(ack.getErrorCode())){
                handler.sendEmptyMessage(1);
            }else if(ack==null){
                handler.sendEmptyMessage(2);
            }else{
                Toast.makeText(this, ack.getMessage(), Toast.LENGTH_SHORT).show();
            }
        } else if(TextUtils.equals(url,"https://m.clinic.example/gateway/addDoctorMsgTemplates.action")){
            // Re-enabled before parsing, so the button stays usable even if the body is not JSON.
            mConfirmBtn.setEnabled(true);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // The server message is shown either way; only errorCode "ACK" ends the screen.
                Toast.makeText(this,jsonObject.getString("message"),Toast.LENGTH_SHORT).show();
                if(TextUtils.equals("ACK", jsonObject.getString("errorCode"))){
                    Intent i=new Intent();
                    i.putExtra("groupId",groupId);
                    i.putExtra("content", content);
                    // -1 equals RESULT_OK, which the caller checks together with request code 1
                    // before refetching.
                    setResult(-1,i);
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(String url) {
        // A failed notification shows the network error toast, and a failed template add only
        // restores the button.
        if(TextUtils.equals(url,"https://m.clinic.example/gateway/notifyDoctorPatient.action")){
            handler.sendEmptyMessage(2);
        } else if(TextUtils.equals(url,"https://m.clinic.example/gateway/addDoctorMsgTemplates.action")){
            mConfirmBtn.setEnabled(true);
        }
    }

    @Override
    public void onLoading(long total, long pos) {

    }
    private MyHandler handler;
    /**
     * Static and holding only a weak reference, so queued messages do not keep the activity alive;
     * what 1 reports a sent notification and closes the screen, and what 2 reports a network
     * error.
     */
    static class MyHandler extends Handler {
        WeakReference<NameEditActivity> mActivity;

        MyHandler(NameEditActivity activity) {
            mActivity = new WeakReference<NameEditActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            NameEditActivity theActivity = mActivity.get();
            switch (msg.what) {
                case 1:// 发送成功
                    Toast.makeText(theActivity, "发送成功", Toast.LENGTH_SHORT).show();
                    theActivity.finish();
                    break;
                case 2:
                    Toast.makeText(theActivity, "网络异常", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
