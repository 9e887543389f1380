/*
 * Shows the invite-a-doctor screen and opens the share board with the current doctor's profile.
 * The doctor comes from the launching intent, or else from JSON cached in the "data" preferences
 * under a key ending in the account number. If there is no usable doctor, or the cache was not
 * refreshed today, the profile is requested asynchronously. onSuccess replaces the doctor,
 * rewrites the cache and its date stamp, and posts message 2 so MyHandler calls initView.
 * MyHandler holds the activity through a weak reference, so a message arriving after the activity
 * has been collected is dropped.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivolia.application.MyApplication;
import com.brivolia.model.Doctor;
import com.brivolia.util.NetworkUtil;
import com.brivolia.util.UtilDate;
import com.brivolia.util.WebRequestUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

public class InviteDoctorActivity extends BaseActivity implements WebRequestUtils.CallBack<String> {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView backTV;
	@ViewInject(click = "click", id = R.id.btn_invite_doctor)
	private Button inviteBtn;

	private SharedPreferences sharedata;

	private String doctorAccountNo;
	private Doctor doctor;

	private Context context;
	/**
	 * Set only in initDoctor and saved as the refresh stamp in onSuccess. It stays null when the
	 * doctor came from the intent, because that path makes no request.
	 */
	private String today;

	private MyHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_invite_doctor);
		context = this;
		handler = new MyHandler(this);
		sharedata=getSharedPreferences("data", Context.MODE_PRIVATE);
		doctorAccountNo = sharedata.getString("loginname", "");
		doctor = (Doctor) (getIntent().getSerializableExtra("doctor"));

		if (doctor == null) {
			initDoctor();
		} else {
			initView();
		}
	}

	private void initDoctor() {

		String cachedJson = sharedata.getString("doctor" + doctorAccountNo, "");
		Doctor cachedDoctor = null;
		if(!cachedJson.equals("")) {
			Gson gson = new Gson();
			try {
				cachedDoctor = gson.fromJson(cachedJson, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			if(cachedDoctor != null) {
				doctor = cachedDoctor;
				initView();
			}
		}
		String doctorupdate = sharedata.getString("doctorupdatedate" + doctorAccountNo, "");
		today = UtilDate.formateDateToString(new Date(), UtilDate.DATE_EN);
		// Example: a cache stamped yesterday still shows the cached doctor at once, then fetches a
		// fresh copy. A stamp equal to today with a parsable cache skips the network.
		if(!today.equals(doctorupdate) || doctor == null) {
			loadDoctor(doctorAccountNo);
		}
	}

	private void loadDoctor(String doctorAccountNo) {
		// Without a network the request is skipped and no retry is scheduled, so the screen keeps
		// whatever doctor it has, which may be null.
		if(!NetworkUtil.isNetworkAvail(MyApplication.getInstance())) {
			return;
		}

		Map<String, String> param = new HashMap<>();
		param.put("doctorAccountNo", doctorAccountNo);
		WebRequestUtils.getInstance(this).asynPost("https://m.app.example/gateway/getDoctorInfo.action", param, this);
	}

	// 按钮监听点击
	public void click(View view) {
		switch (view.getId()) {
			case R.id.btn_invite_doctor:
                Intent intent = new Intent();
                intent.setClass(context, CustomShareBoard.class);
                intent.putExtra("inviteOption", 2);
                intent.putExtra("inviteDoctor", 1);
                // The doctor may still be null here if neither the intent, the cache nor a reply
                // has supplied one.
                intent.putExtra("doctor", doctor);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_from_bottom,
                        R.anim.activity_close_from_top);
				break;
			case R.id.toback:
				finish();
				break;
		}
	}

	@Override
	public void onLoading(long count, long current) {

	}

	@Override
	public void onSuccess(String url, String jsonString) {
		// Replies are matched by URL, and a reply for any other URL is ignored.
		if (TextUtils.equals(url, "https://m.app.example/gateway/getDoctorInfo.action")) {
			Gson gson = new Gson();
			Log.e("获得医生信息", jsonString);
			Doctor serverDoctor = null;
			try {
				serverDoctor = gson.fromJson(jsonString, Doctor.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			// 应答为空或不是医生信息时保留缓存的医生信息
			if (serverDoctor == null) {
				return;
			}
			doctor = serverDoctor;
			// initView runs through the handler on the main thread, after doctor has already been
			// replaced.
			handler.sendEmptyMessage(2);
			SharedPreferences.Editor editor = sharedata.edit();
			// The raw reply text is cached rather than a re-serialised Doctor, so initDoctor later
			// parses exactly what the server sent.
			editor.putString("doctor" + doctorAccountNo, jsonString);
			editor.putString("doctorupdatedate" + doctorAccountNo, today);
			int isWenxinBinded = doctor.getWenxinBinded();
			// The getWenxinBinded value is also copied into the isWenxinBinded key, which, unlike
			// the two keys above, has no account suffix.
			editor.putInt("isWenxinBinded", isWenxinBinded);
			editor.commit();
		}
	}

	@Override
	public void onFailure(String strMsg) {

	}

	private void initView() {

	}

	static class MyHandler extends Handler {
		WeakReference<InviteDoctorActivity> mActivity;

		MyHandler(InviteDoctorActivity activity) {
			mActivity = new WeakReference<InviteDoctorActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			InviteDoctorActivity theActivity = mActivity.get();
			if (theActivity == null) {
				return;
			}
			switch (msg.what) {
				case 2:
					theActivity.initView();
					break;
			}
		}
	}
}
