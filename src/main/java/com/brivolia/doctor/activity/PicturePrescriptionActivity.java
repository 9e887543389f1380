/*
 * Submits a picture prescription from the doctor for a patient as soon as the screen opens. Both
 * account numbers come from intent extras. A background thread posts the request and shows a toast
 * only when the submission fails. A successful submission gives no feedback and leaves the screen
 * open.
 */
package com.brivolia.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.brivolia.doctor.R;
import com.brivolia.util.WebRequestUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PicturePrescriptionActivity extends BaseActivity {
    private Intent intent;
    private String accountNo;
    private String patientAccountNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_prescribe);
        intent = getIntent();
        accountNo = intent.getStringExtra("doctorAccountNo");
        patientAccountNo = intent.getStringExtra("patientAccountNo");
        // Submits only on a fresh create, so a recreated activity, for example after rotation,
        // does not send the prescription twice.
        if (savedInstanceState == null) {
            new AddPicPrescriptionThread().start();
        }
    }

    private class AddPicPrescriptionThread extends Thread {

        @Override
        public void run() {
            boolean submitted = false;
            try {
                Map<String,String> params = new HashMap<>();
                params.put("fromAccountType","doctor");
                params.put("fromAccountNo",accountNo);
                params.put("picType","picture");
                params.put("picPath","picture");
                params.put("doctorSignPic","picture");
                params.put("patientAccountNo",patientAccountNo);
                Log.e("传递参数",params.toString());
                String result = WebRequestUtils.getInstance(getApplicationContext())
                        .synPost("https://m.clinic.example/gateway/addPicturePrescription.action",params);

                // A null or empty response leaves submitted false and counts as a failure.
                // Otherwise, success requires errorCode "ACK".
                if (result != null && result.length() > 0) {
                    Log.e("提交图片处方返回值",result);
                    submitted = "ACK".equals(new JSONObject(result).optString("errorCode"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A Toast needs a looper thread, so the failure message is posted to the UI thread.
            // Exceptions also reach this branch.
            if (!submitted) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PicturePrescriptionActivity.this, "处方提交失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            super.run();
        }
    }
}
