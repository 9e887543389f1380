/*
 * Lets a doctor write a text prescription for one patient and post it to a gateway endpoint. The
 * doctor's account comes from the "data" preferences and the patient's from the launching intent.
 * Pressing submit opens a confirm dialog whose positive button checks the network and the content,
 * keeps the dialog, and starts an asynchronous post with this activity as the callback. A success
 * for that URL dismisses the kept dialog and closes the screen, while a failure goes through a
 * handler to show a toast.
 */
package com.brivolia.doctor.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brivolia.application.MyApplication;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.WebRequestUtils;
import com.brivolia.view.TitleImageView;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class WritePrescriptionActivity extends BaseActivity implements WebRequestUtils.CallBack<String>
{
	@ViewInject(click = "click", id = R.id.toback)
	private TitleImageView toBack;// 返回

	private String patientAccountNo;// 病人的账号
	private String mAccountNo;// 医生的账号
	private SharedPreferences sharedata;// 存储账号用到的
	/**
	 * Set after the network check but before the content check, so an attempt with empty content
	 * still stores the dialog; onSuccess dismisses it and only closes the screen when it is
	 * non-null.
	 */
	private DialogInterface mDialog;
	@ViewInject(id = R.id.et_writeprescription_content)
	private EditText etContent;
	@ViewInject(click = "click", id = R.id.btn_submit)
	private Button btnSumbit;

	/**
	 * onFailure posts message 0 here so the toast is shown on the thread whose looper this handler
	 * was created with; other what values are ignored.
	 */
	private Handler mhandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				Toast.makeText(WritePrescriptionActivity.this, "处方提交失败", Toast.LENGTH_SHORT).show();
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// A window feature has to be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.writeprescription);
		sharedata = getSharedPreferences("data", Context.MODE_PRIVATE);
		// Falls back to an empty string when no login name was saved, and that value is still sent
		// as fromAccountNo.
		mAccountNo = sharedata.getString("loginname", "");
		// Null when the launching intent carries no such extra.
		patientAccountNo = getIntent().getStringExtra("patientAccountNo");
	}

	private void submitPrescription(DialogInterface dialog)
	{
		if (!NetworkUtil.isNetworkAvail(MyApplication.getInstance()))
		{
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			return;
		}
		mDialog = dialog;
		String content = etContent.getText().toString();
		if (TextUtils.isEmpty(content))
		{
			Toast.makeText(this, "处方内容不可以为空", Toast.LENGTH_SHORT).show();
			return;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("fromAccountNo", mAccountNo);
		map.put("fromAccountType", "doctor");
		map.put("patientAccountNo", patientAccountNo);
		map.put("picType", "text");
		map.put("content", content);
		WebRequestUtils.getInstance(getApplicationContext()).asynPost("https://m.clinic.example/gateway/addPicturePrescription.action", map,
				this);
	}

	public void click(View v)
	{
		switch (v.getId())
		{
		case R.id.toback:
			finish();
			break;
		case R.id.btn_submit:
			// Only the positive button leads to submitPrescription, and it passes its dialog so
			// the success callback can dismiss it later.
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("您确认要提交该处方吗?");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					submitPrescription(dialog);
				}
			});
			builder.show();

			break;
		default:
			break;
		}

	}

	@Override
	public void onLoading(long count, long current)
	{

	}

	@Override
	public void onSuccess(String url, String response)
	{
		// Matched against the same literal URL used in submitPrescription; the response body is
		// not examined, so any success for that URL closes the screen.
		if (TextUtils.equals(url, "https://m.clinic.example/gateway/addPicturePrescription.action"))
		{
			if (mDialog != null)
			{
				mDialog.dismiss();
				finish();
			}
		}
	}

	@Override
	public void onFailure(String error)
	{
		mhandler.sendEmptyMessage(0);
	}

}
