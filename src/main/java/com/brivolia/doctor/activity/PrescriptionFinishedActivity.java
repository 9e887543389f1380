/*
 * Confirmation screen shown after a prescription is submitted, either through the picture flow
 * (fromActivity "picture") or online. onCreate picks the title and time text by that flag.
 * sendSCBtn closes the screen or routes back to where the flow started, and sendWXBtn restarts the
 * picture flow or opens a bottom drug-type picker. The picker's choice returns to onActivityResult
 * with request code 11; it is mapped to a drug type code and processing way and forwarded, with
 * the launching intent, to the next prescribing screen.
 */
package com.brivolia.doctor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.brivolia.doctor.refactor.prescription.MakePrescriptionByPictureActivity;
import com.brivolia.model.Prescription;

import java.util.ArrayList;
import java.util.List;

public class PrescriptionFinishedActivity extends Activity implements
		View.OnClickListener {
	private Context context;
	private Button sendWXBtn, sendSCBtn;
	/**
	 * Prescription passed in as "latestPrescription". Outside the picture flow it supplies the
	 * submit time and carries the chosen drug type forward.
	 */
	private Prescription pp;
	private Intent intent;
	private String fromActivity;
	private String drugType;
	/**
	 * Set from the picker result: 0 for "ZY" and -1 for the other three drug types.
	 */
	private Integer processingWay;
	private TextView handleTimeTV;
	private TextView viewTitleTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prescription_finished);
		context = this;
		intent = getIntent();
		pp = (Prescription) intent.getSerializableExtra("latestPrescription");
		sendWXBtn = (Button) findViewById(R.id.btn_send_wx);
		sendSCBtn = (Button) findViewById(R.id.btn_send_kf);
		handleTimeTV = (TextView) findViewById(R.id.tv_handle_time);
		viewTitleTV = (TextView)findViewById(R.id.chat_tv_tousername);

		sendWXBtn.setOnClickListener(this);
		sendSCBtn.setOnClickListener(this);
		fromActivity = intent.getStringExtra("fromActivity");
		// Normalised to "" so the equals checks here, in onClick and in onActivityResult cannot
		// throw on a missing extra.
		if (fromActivity == null)
			fromActivity = "";
		if (fromActivity.equals("picture")){
			handleTimeTV.setText("门诊将在30分钟内完成转方");
			viewTitleTV.setText("拍照传方");
		}

		else{
			// Outside the picture flow pp is dereferenced here, so the "latestPrescription" extra
			// has to be present.
			String createTime = "提交时间：" + pp.getCreatedOn();
			handleTimeTV.setText(createTime);
			viewTitleTV.setText("在线开方");
		}
	}

	/**
	 * The four labels must match the strings onActivityResult compares against; a label that
	 * matches none leaves drugType unchanged.
	 */
	private void showDrugTypeSelect() {
		Intent intent = new Intent();
		List<String> list = new ArrayList<String>();
		list.add("西药");
		list.add("中成药");
		list.add("颗粒剂");
		list.add("中药饮片");
		intent.putStringArrayListExtra("list", (ArrayList<String>) list);
		intent.setClass(context, BottomSelectDialogActivity.class);
		startActivityForResult(intent, 11);
		overridePendingTransition(R.anim.activity_open_from_bottom,
				R.anim.activity_close_from_top);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_send_kf:
			// This button only closes the screen in the picture flow. Otherwise it routes by
			// entryClass; "PrescribePatientPickActivity" and unknown values go to the home page.
			if (fromActivity.equals("picture")) {

				finish();
			} else {
					String entryClass = getIntent().getStringExtra(
							"entryClass");
					// A fresh intent, so none of the launching extras travel back. The "Chat"
					// branch sets only an action and userId, leaving the system to resolve the
					// target.
					Intent intent = new Intent();
				if (TextUtils.isEmpty(entryClass))
					intent.setClass(this, IndexActivity.class);
				else {
					if (TextUtils.equals(entryClass,
							"PrescribePatientPickActivity")) {
						// 返回玩
						intent.setClass(this, IndexActivity.class);
					} else if (TextUtils.equals(entryClass, "Chat")) {
						intent.putExtra("userId",
								getIntent().getStringExtra("userId"));
						intent.setAction("com.brivolia.doctor.activity.chat");
					} else if (TextUtils.equals(entryClass,
							"PrescribeHistoryDetailActivity")) {
						intent.setClass(this,
								PrescribeHistoryDetailActivity.class);
					} else {
						intent.setClass(this, IndexActivity.class);
					}
				}
					startActivity(intent);

			}

			break;
		case R.id.btn_send_wx:
			// Reuses the launching intent, so its extras go along with the three flags that mark a
			// repeat picture submission.
			if (fromActivity.equals("picture")){
				intent.setClass(this,MakePrescriptionByPictureActivity.class);
				intent.putExtra("isFirst",true );
				intent.putExtra("isPic", true);
				intent.putExtra("again", true);
				startActivity(intent);
				finish();
			}
			else
				// 选择药品类型
				showDrugTypeSelect();

			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled selection leaves this screen open.
		if (resultCode == RESULT_OK) {
			if (requestCode == 11) {
				String drugTypeStr = data.getStringExtra("content");
				if (drugTypeStr == null)
					drugTypeStr = "";
				// Example: choosing "颗粒剂" gives drugType "KLJ" with processingWay -1; only "中药饮片"
				// yields processingWay 0.
				if (drugTypeStr.equals("中药饮片")) {
					drugType = "ZY";
					processingWay = 0;
				} else if (drugTypeStr.equals("颗粒剂")) {
					drugType = "KLJ";
					processingWay = -1;
				} else if (drugTypeStr.equals("中成药")) {
					drugType = "ZCY";
					processingWay = -1;
				} else if (drugTypeStr.equals("西药")) {
					drugType = "XY";
					processingWay = -1;
				}
                // For "simplePicture" only the target class changes and pp is left untouched. In
                // the "picture" flow sendWXBtn never opens the picker, so this result does not
                // arrive in that flow.
                if(fromActivity.equals("simplePicture")){
                    intent.setClass(this,MakePrescriptionByPictureActivity.class);
                }
                else if(!fromActivity.equals("picture")){
                    intent.setClass(this, PrescriptionAddActivity.class);
				    pp.setDrugType(drugType);
				    pp.setProcessingWay(processingWay);
				    intent.putExtra("latestPrescription", pp);
                }
				startActivity(intent);
				// This screen finishes as soon as the next one has been started.
				finish();
			}
		}
	}
}
