/*
 * Builds a rounded white dialog in code: a centred title, a single-line field prefilled with the
 * given text, a hairline, then cancel and confirm buttons sharing one row. Both buttons route to
 * the caller's listener, which tells them apart by view id and reads the typed text through
 * getContent. The dialog itself never dismisses on a click.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivolia.doctor.activity.R;

/**
 * 输入对话框：标题、一个输入框（预填 content）和“取消”“确定”两个按钮。
 * 按钮 id 为 R.id.rl_cancel 和 R.id.rl_confirm，点击交给 listener，由调用方按 id 区分；
 * 确定时用 getContent() 取输入的文字。按钮文字为 null 时用“确定”“取消”。
 */
public class DialogInput extends Dialog {
	/**
	 * Kept as a field so getContent can read the text after construction.
	 */
	private EditText inputET;

	public DialogInput(Context context, String title, String content, String confirmText,
			String cancelText, View.OnClickListener listener) {
		super(context);
		// This must come before setContentView, and Android enforces that by throwing.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.WHITE);
		bg.setCornerRadius(dp(8));
		layout.setBackground(bg);

		TextView titleTV = new TextView(context);
		titleTV.setText(title);
		titleTV.setTextColor(0xFF333333);
		titleTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setPadding(dp(20), dp(20), dp(20), dp(12));
		layout.addView(titleTV, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		inputET = new EditText(context);
		inputET.setSingleLine(true);
		inputET.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		if (content != null) {
			inputET.setText(content);
			// Puts the cursor after the prefilled text, e.g. at index 3 for "abc".
			inputET.setSelection(content.length());
		}
		LinearLayout.LayoutParams etLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		etLp.setMargins(dp(20), 0, dp(20), dp(16));
		layout.addView(inputET, etLp);

		View line = new View(context);
		line.setBackgroundColor(0xFFDDDDDD);
		// A height of 1 is raw pixels, so the rule stays one pixel thick on every density.
		layout.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		// Cancel goes on the left and confirm on the right; zero width with weight 1 lets the two
		// split the row width left after the 1-pixel divider.
		buttons.addView(button(R.id.rl_cancel, cancelText != null ? cancelText : "取消", 0xFF666666, listener),
				new LinearLayout.LayoutParams(0, dp(48), 1));
		View divider = new View(context);
		divider.setBackgroundColor(0xFFDDDDDD);
		buttons.addView(divider, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
		buttons.addView(button(R.id.rl_confirm, confirmText != null ? confirmText : "确定", 0xFF2AB09B, listener),
				new LinearLayout.LayoutParams(0, dp(48), 1));
		layout.addView(buttons, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(layout);
		Window window = getWindow();
		if (window != null) {
			// A transparent window background lets the layout's rounded corners show instead of
			// the default dialog frame.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// This is 80% of the screen width, e.g. 864 px on a 1080 px screen.
			window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f),
					WindowManager.LayoutParams.WRAP_CONTENT);
			// 弹出时显示输入法
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	/**
	 * 输入的文字（去掉首尾空白）
	 */
	public String getContent() {
		// Leading and trailing spaces are dropped, so an input of only spaces returns an empty
		// string.
		return inputET.getText().toString().trim();
	}

	/**
	 * The RelativeLayout carries the id and the listener, so the whole cell is clickable while the
	 * label stays centred.
	 */
	private RelativeLayout button(int id, String text, int color, View.OnClickListener listener) {
		RelativeLayout rl = new RelativeLayout(getContext());
		rl.setId(id);
		rl.setOnClickListener(listener);
		TextView tv = new TextView(getContext());
		tv.setText(text);
		tv.setTextColor(color);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl.addView(tv, lp);
		return rl;
	}

	/**
	 * Converts dp to pixels and truncates, e.g. dp(20) is 60 at density 3 and dp(8) is 12 at
	 * density 1.5.
	 */
	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getContext().getResources().getDisplayMetrics());
	}
}
