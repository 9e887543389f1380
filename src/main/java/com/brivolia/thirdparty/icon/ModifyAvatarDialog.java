/*
 * Abstract dialog with three buttons. Album and photo call the subclass's doGoToImg and
 * doGoToPhone, and any other click, cancel included, dismisses it. Choosing album or photo does
 * not dismiss it, so a subclass that wants it closed calls dismiss inside those methods.
 */
package com.brivolia.thirdparty.icon;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brivolia.doctor.activity.R;

/**
 * 修改头像对话框：从相册选择或拍照，由调用者实现两种取图方式
 */
public abstract class ModifyAvatarDialog extends Dialog implements View.OnClickListener {

	public ModifyAvatarDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_modify_avatar);
		findViewById(R.id.avatar_btn_album).setOnClickListener(this);
		findViewById(R.id.avatar_btn_photo).setOnClickListener(this);
		findViewById(R.id.avatar_btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.avatar_btn_album:
				doGoToImg();
				break;
			case R.id.avatar_btn_photo:
				doGoToPhone();
				break;
			default:
				dismiss();
				break;
		}
	}

	/** 从相册选择 */
	public abstract void doGoToImg();

	/** 拍照 */
	public abstract void doGoToPhone();
}
