/*
 * Shows the logged-in doctor the check-in text and opens a share screen for it. onCreate reads the
 * cached doctor JSON from the "data" preferences and parses it into the doctor field with Gson.
 * click then uses that field to handle the back and share buttons. If nothing is cached or the
 * JSON is malformed, doctor stays null, the content text is left as the layout set it, and the
 * share button does nothing.
 */
package com.brivolia.doctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivolia.model.Doctor;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 患者报到：患者通过医生的报到链接关注医生，医生可把链接分享给患者
 */
public class ReportToDoctorActivity extends BaseActivity {

	@ViewInject(click = "click", id = R.id.toback)
	private ImageView mBackIV;
	@ViewInject(id = R.id.content_tv)
	private TextView mContentTV;
	@ViewInject(click = "click", id = R.id.btn_share)
	private Button mShareBtn;

	/**
	 * Set once in onCreate. It stays null when the stored JSON is absent or cannot be parsed, and
	 * click checks for that before sharing.
	 */
	private Doctor doctor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_report_to_doctor);
		SharedPreferences sharedata = getSharedPreferences("data", MODE_PRIVATE);
		// The cache key joins the "doctor" prefix with the stored login name, so each account
		// reads its own cached doctor.
		String doctorJson = sharedata.getString("doctor" + sharedata.getString("loginname", ""), "");
		try {
			doctor = new Gson().fromJson(doctorJson, Doctor.class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}
		// A doctor without an id gets no link text, because the link is built from that id.
		if (doctor != null && doctor.getDoctorId() != null) {
			mContentTV.setText("患者打开以下链接即可向您报到：\nhttp://m.clinic.example/d/" + doctor.getDoctorId());
		}
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.toback:
			finish();
			break;
		case R.id.btn_share:
			if (doctor != null) {
				Intent intent = new Intent(this, CustomShareBoard.class);
				// CustomShareBoard reads these two option extras together with the Doctor object,
				// so Doctor must be a type Intent extras can carry.
				intent.putExtra("inviteOption", 2);
				intent.putExtra("inviteDoctor", 0);
				intent.putExtra("doctor", doctor);
				startActivity(intent);
				// Replaces the default transition so the share board enters from the bottom.
				overridePendingTransition(R.anim.activity_open_from_bottom, R.anim.activity_close_from_top);
			}
			break;
		}
	}
}
