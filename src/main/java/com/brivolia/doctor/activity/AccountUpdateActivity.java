/*
 * Edits one doctor profile field. The "editField" extra picks the title and is also used as the
 * POST parameter key, and "oriContent" prefills the text box. Save posts the account number and
 * the trimmed text asynchronously, with this activity as the callback. onSuccess parses a Result
 * and, on "ACK", returns the sent text as "newContent" with RESULT_OK; otherwise it shows a toast.
 * Both callbacks hide the loading dialog and re-enable the save button.
 */
package com.brivolia.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.brivolia.model.Result;
import com.brivolia.util.WebRequestUtils;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * @说明: 修改医生资料的一项（editField 为字段名，如 summary 简介、description 擅长），
 * 保存到服务器后以 newContent 返回新内容
 */
public class AccountUpdateActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {
    static final String URL_UPDATE_DOCTOR = "https://m.clinic.example/gateway/updateDoctorInfo.action";

    @ViewInject(id = R.id.toback, click = "click")
    private ImageView goBackIV;
    @ViewInject(id = R.id.title_tv)
    private TextView titleTV;
    @ViewInject(id = R.id.et_content)
    private EditText contentET;
    @ViewInject(id = R.id.tv_save, click = "click")
    private TextView saveTV;

    private String editField;
    private String newContent;
    private String doctorAccountNo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_update);
        SharedPreferences sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
        // The login account is read from the "data" preferences under "loginname", with "" if it
        // was never stored.
        doctorAccountNo = sharedata.getString("loginname", "");
        editField = getIntent().getStringExtra("editField");
        // Only "summary" and "description" set a title; any other field keeps the layout's default
        // title.
        if ("summary".equals(editField)) {
            titleTV.setText("个人简介");
        } else if ("description".equals(editField)) {
            titleTV.setText("擅长");
        }
        String oriContent = getIntent().getStringExtra("oriContent");
        if (oriContent != null) {
            contentET.setText(oriContent);
            // Puts the cursor after the existing text so typing continues at the end.
            contentET.setSelection(oriContent.length());
        }
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.toback:
                finish();
                break;
            case R.id.tv_save:
                // Kept in a field so onSuccess returns exactly the value that was sent, even if
                // the box is edited meanwhile.
                newContent = contentET.getText().toString().trim();
                // Stays disabled until onSuccess or onFailure runs, which blocks duplicate
                // submissions.
                saveTV.setEnabled(false);
                showLoadingDialog();
                Map<String, String> params = new HashMap<String, String>();
                params.put("doctorAccountNo", doctorAccountNo);
                // The field name itself is the key: editField "summary" sends summary=<text>.
                params.put(editField, newContent);
                WebRequestUtils.getInstance(getApplicationContext()).asynPost(URL_UPDATE_DOCTOR, params, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(String url, String res) {
        hideLoadingDialog();
        saveTV.setEnabled(true);
        Result result = new Gson().fromJson(res, Result.class);
        // Only errorCode "ACK" counts as saved. A null parse result, as Gson gives for an empty
        // body, falls into the failure branch.
        if (result != null && "ACK".equals(result.getErrorCode())) {
            Intent data = new Intent();
            data.putExtra("newContent", newContent);
            setResult(RESULT_OK, data);
            finish();
        } else {
            // The server message is shown when present; otherwise the generic failure text is
            // used.
            String msg = result == null ? null : result.getMessage();
            Toast.makeText(this, TextUtils.isEmpty(msg) ? "保存失败" : msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onFailure(String url) {
        hideLoadingDialog();
        saveTV.setEnabled(true);
        Toast.makeText(this, "网络异常,请稍后重试", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoading(long count, long current) {

    }
}
