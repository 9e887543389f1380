/*
 * Builds a white rounded confirm dialog in code: a centred title, an optional grey message, a
 * hairline, then cancel and confirm buttons sharing one row. The layout is fixed at construction.
 * The message view exists only when msg is non-empty, and the title's bottom padding changes to
 * match. Both buttons go to the same listener, which tells them apart by view id.
 */
package com.brivolia.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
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
 * 选择对话框：标题、可选的说明文字和“取消”“确定”两个按钮。
 * 两个按钮的 id 为 R.id.rl_cancel 和 R.id.rl_confirm，点击都交给构造时传入的 listener，
 * 由调用方按 id 区分并自行 dismiss。按钮文字为 null 时用“确定”“取消”。
 */
public class DialogSelect extends Dialog {

	public DialogSelect(Context context, String title, String msg, String confirmText,
			String cancelText, View.OnClickListener listener) {
		super(context);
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
		// Without a message the title gets 24dp below it to balance the top; with one, 8dp keeps
		// it close to the message.
		titleTV.setPadding(dp(20), dp(24), dp(20), TextUtils.isEmpty(msg) ? dp(24) : dp(8));
		layout.addView(titleTV, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// TextUtils.isEmpty treats null and "" as empty, so a message of only spaces still gets
		// its own line.
		if (!TextUtils.isEmpty(msg)) {
			TextView msgTV = new TextView(context);
			msgTV.setText(msg);
			msgTV.setTextColor(0xFF666666);
			msgTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			msgTV.setGravity(Gravity.CENTER);
			msgTV.setPadding(dp(20), 0, dp(20), dp(20));
			layout.addView(msgTV, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}

		View line = new View(context);
		line.setBackgroundColor(0xFFDDDDDD);
		// A height of 1 is raw pixels, so the line is one pixel thick on any density.
		layout.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		// Cancel goes on the left and confirm on the right; each takes weight 1 of the row left
		// after the 1-pixel divider.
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
			// A transparent window background lets the rounded corners show.
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// This is 80% of the screen width, e.g. 864 px on a 1080 px screen.
			window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f),
					WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * The clickable RelativeLayout carries the id, so the listener receives it rather than the
	 * inner label.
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
		// Centres the label inside the 48dp cell.
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		rl.addView(tv, lp);
		return rl;
	}

	private int dp(float value) {
		// Converts dp to pixels and truncates, e.g. dp(8) is 12 at density 1.5.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getContext().getResources().getDisplayMetrics());
	}
}
