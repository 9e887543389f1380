/*
 * Shows a dark rounded panel with an indeterminate spinner and a message line. Each show resets
 * the message and falls back to the loading text when no message or a null one is given.
 */
package com.brivolia.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框：转圈和一行提示文字
 */
public class DialogLoading extends Dialog {
	private static final String DEFAULT_MSG = "加载中...";

	/**
	 * Kept as a field so show(String) can swap the text before displaying.
	 */
	private TextView msgTV;

	public DialogLoading(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Taps outside do not close it, but the back key still can, because the dialog stays
		// cancelable.
		setCanceledOnTouchOutside(false);

		int padding = dp(20);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		layout.setMinimumWidth(dp(120));
		GradientDrawable bg = new GradientDrawable();
		// Semi-transparent black, so the content behind stays faintly visible.
		bg.setColor(0xCC000000);
		bg.setCornerRadius(dp(8));
		layout.setBackground(bg);

		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		layout.addView(progressBar, new LinearLayout.LayoutParams(dp(40), dp(40)));

		msgTV = new TextView(context);
		msgTV.setTextColor(Color.WHITE);
		msgTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		msgTV.setGravity(Gravity.CENTER);
		msgTV.setText(DEFAULT_MSG);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = dp(12);
		layout.addView(msgTV, lp);

		setContentView(layout);
		Window window = getWindow();
		if (window != null) {
			// A transparent window background means only the rounded panel shows.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	/**
	 * 显示默认提示“加载中...”
	 */
	@Override
	public void show() {
		// Routing through show(String) restores the default text after an earlier custom message.
		show(DEFAULT_MSG);
	}

	/**
	 * 显示指定的提示文字
	 */
	public void show(String msg) {
		msgTV.setText(msg == null ? DEFAULT_MSG : msg);
		super.show();
	}

	private int dp(float value) {
		// Converts dip to pixels, truncated to an int.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getContext().getResources().getDisplayMetrics());
	}
}
