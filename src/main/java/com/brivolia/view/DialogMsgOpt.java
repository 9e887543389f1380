/*
 * Builds a white rounded dialog in code with a centred message and one full-width button below a
 * hairline. The button passes its view, with its id, to the caller's listener. Because the dialog
 * is not cancelable, only code in that listener can close it.
 */
package com.brivolia.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;

/**
 * 提示对话框：一段提示文字和一个按钮。按钮 id 为 R.id.rl_confirm_btn，
 * 点击交给 listener，由调用方自行 dismiss；按钮是唯一的关闭方式（返回键和点外面都不关闭），
 * 调用方在按钮里做的处理（如停止录音）因此一定会执行。
 */
public class DialogMsgOpt extends Dialog {

	public DialogMsgOpt(Context context, String msg, String btnText, View.OnClickListener listener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Disables both the back key and outside taps, which leaves dismissal entirely to the
		// listener.
		setCancelable(false);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(dp(8));
		layout.setBackground(bg);

		TextView msgTV = new TextView(context);
		// A null message leaves the text view empty.
		msgTV.setText(msg);
		msgTV.setTextColor(0xFF333333);
		msgTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		msgTV.setGravity(Gravity.CENTER);
		msgTV.setPadding(dp(20), dp(24), dp(20), dp(24));
		layout.addView(msgTV, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		View line = new View(context);
		line.setBackgroundColor(0xFFDDDDDD);
		layout.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

		RelativeLayout btn = new RelativeLayout(context);
		// Callers can match this id when one listener is shared with other views.
		btn.setId(R.id.rl_confirm_btn);
		// The listener receives the RelativeLayout rather than the label, so the whole strip
		// responds to taps.
		btn.setOnClickListener(listener);
		TextView btnTV = new TextView(context);
		btnTV.setText(btnText != null ? btnText : "确定");
		btnTV.setTextColor(0xFF2AB09B);
		btnTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tvLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		btn.addView(btnTV, tvLp);
		// Fixed 48dp height, with the label centred inside.
		layout.addView(btn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

		setContentView(layout);
		Window window = getWindow();
		if (window != null) {
			// A transparent window background lets the rounded corners show without the default
			// frame.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// This is 80% of the screen width, e.g. 864 px on a 1080 px screen.
			window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f),
					WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	private int dp(float value) {
		// Converts dip to pixels; the cast drops fractional pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getContext().getResources().getDisplayMetrics());
	}
}
