/*
 * Main screen that hosts three tab fragments, switched by the RadioGroup, plus shortcut buttons.
 * Prescribing runs a chain of activity results: request 31 picks a patient, and that result intent
 * is kept in pickedPatient. Request 32 then picks a drug type name, after which the same intent is
 * redirected to PrescriptionAddActivity with the matching code. Request 33 sends the picked
 * patient straight to WritePrescriptionActivity. When opened from login or splash, the activity
 * logs into IM and then shows the total unread count.
 */
package com.brivolia.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brivolia.doctor.data.SPData;
import com.brivolia.doctor.fragment.AccountFragment;
import com.brivolia.doctor.fragment.NewsFragment;
import com.brivolia.doctor.refactor.income.IncomeActivity;
import com.brivolia.doctor.refactor.prescription.MakePrescriptionByPictureActivity;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMManager;
import com.tencent.qcloud.timchat.model.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 主页: 底部各页签
 */
public class IndexActivity extends BaseActivity {
	@ViewInject(id = R.id.index_tabs)
	private RadioGroup tabs;
	@ViewInject(id = R.id.index_msg_unread)
	private TextView msgUnread;
	@ViewInject(id = R.id.index_btn_patients, click = "click")
	private Button patientsBtn;
	@ViewInject(id = R.id.index_btn_invite, click = "click")
	private Button inviteBtn;
	@ViewInject(id = R.id.index_btn_prescribe, click = "click")
	private Button prescribeBtn;
	@ViewInject(id = R.id.index_btn_write, click = "click")
	private Button writeBtn;
	@ViewInject(id = R.id.index_btn_picture, click = "click")
	private Button pictureBtn;
	@ViewInject(id = R.id.index_btn_income, click = "click")
	private Button incomeBtn;

	// 开处方的药品类型
	private static final String[] DRUG_TYPE_NAMES = {"西药", "中成药", "颗粒剂", "中药饮片"};
	/**
	 * Parallel to DRUG_TYPE_NAMES: index i of the names maps to code i, so "颗粒剂" at index 2
	 * becomes "KLJ".
	 */
	private static final String[] DRUG_TYPES = {"XY", "ZCY", "KLJ", "ZY"};
	/**
	 * Holds request 31's result until request 32 returns, then is cleared after launching.
	 */
	private Intent pickedPatient;

	/**
	 * Created once per activity and reused; showTab swaps one of them into the content area.
	 */
	private Fragment[] fragments = new Fragment[]{new ConversationFragment(), new NewsFragment(), new AccountFragment()};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_index);
		initChat();
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Converts the checked id to its child position, so the order of the radio buttons
				// must match the fragments array.
				showTab(group.indexOfChild(group.findViewById(checkedId)));
			}
		});
		// Shows the first tab directly, because no check-change event fires on create.
		showTab(0);
	}

	public void click(View v) {
		switch (v.getId()) {
		case R.id.index_btn_patients:
			startActivity(new Intent(this, PatientListActivity.class));
			break;
		case R.id.index_btn_invite:
			startActivity(new Intent(this, InviteActivity.class));
			break;
		case R.id.index_btn_prescribe:
			// 开处方：先选患者，再选药品类型
			startActivityForResult(new Intent(this, PrescribePatientPickActivity.class), 31);
			break;
		case R.id.index_btn_write:
			// 写处方：先选患者
			startActivityForResult(new Intent(this, PrescribePatientPickActivity.class), 33);
			break;
		case R.id.index_btn_picture:
			// 拍照开方
			startActivity(new Intent(this, MakePrescriptionByPictureActivity.class));
			break;
		case R.id.index_btn_income:
			// 我的收入（设有手势密码时先验证）
			startActivity(IncomeActivity.newIntent(this));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel or missing data stops any step of the chain; a later request 31 overwrites
		// pickedPatient.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == 31) {
			pickedPatient = data;
			ArrayList<String> list = new ArrayList<String>(Arrays.asList(DRUG_TYPE_NAMES));
			// The bottom list receives the names under "list" and answers with the chosen text in
			// "content".
			startActivityForResult(new Intent(this, BottomSelectDialogActivity.class).putStringArrayListExtra("list", list), 32);
		} else if (requestCode == 33) {
			// The returned intent, with its patient extras, is reused as the launch intent.
			startActivity(data.setClass(this, WritePrescriptionActivity.class));
		} else if (requestCode == 32 && pickedPatient != null) {
			// Maps the chosen text back to its index; unknown text gives -1 and the chain stops.
			int i = Arrays.asList(DRUG_TYPE_NAMES).indexOf(data.getStringExtra("content"));
			if (i < 0) {
				return;
			}
			// 选好的患者（选择页带回的 intent）去开方
			pickedPatient.setClass(this, PrescriptionAddActivity.class);
			pickedPatient.putExtra("drugType", DRUG_TYPES[i]);
			// "ZY" gets processingWay 0; every other type gets -1.
			pickedPatient.putExtra("processingWay", DRUG_TYPES[i].equals("ZY") ? 0 : -1);
			startActivity(pickedPatient);
			pickedPatient = null;
		}
	}

	private void showTab(int index) {
		// Indexes past the fragments array are ignored, so a fourth radio child shows nothing new.
		if (index >= fragments.length) {
			return;
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.index_content, fragments[index]).commit();
	}

	/**
	 * 刷新未读消息数
	 */
	public void refreshMsgUnread() {
		long total = 0;
		// Sums the unread counts over all IM conversations; zero hides the badge, and 150 shows
		// "99+".
		for (TIMConversation conversation : TIMManager.getInstance().getConversationList()) {
			total += conversation.getUnreadMessageNum();
		}
		msgUnread.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
		msgUnread.setText(total > 99 ? "99+" : String.valueOf(total));
	}

	/**
	 * 从登录页(initChatListnerer)或启动页(fromSplash)进入时登录IM
	 */
	private void initChat() {
		// Either extra triggers the login; opened any other way, no login is attempted here.
		if (getIntent().getStringExtra("initChatListnerer") == null
				&& !getIntent().getBooleanExtra("fromSplash", false)) {
			return;
		}
		// On the splash path no id is in memory, so the saved account and userSig are restored
		// first.
		if (UserInfo.getInstance().getId() == null) {
			// 启动页进入: 用保存的账号和userSig
			UserInfo.getInstance().setId(SPData.getAccountNo());
			UserInfo.getInstance().setUserSig(SPData.getUserSig());
		}
		TIMManager.getInstance().login(UserInfo.getInstance().getId(), UserInfo.getInstance().getUserSig(),
				new TIMCallBack() {
					@Override
					public void onError(int code, String desc) {
						// A failed login is only logged, and the badge is not refreshed.
						Log.e("IndexActivity", "IM login failed: " + code + " " + desc);
					}

					@Override
					public void onSuccess() {
						refreshMsgUnread();
					}
				});
	}
}
