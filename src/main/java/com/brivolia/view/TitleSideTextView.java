/*
 * Single-line, centered title-bar text button; on each drawable-state change its alpha is 1 only
 * when it is enabled and not pressed and 0.5 in every other case, so disabled and pressed look the
 * same.
 */
package com.brivolia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 标题栏两侧的文字按钮（取消、提交、添加等）：单行居中，按下或不可用时变淡
 */
public class TitleSideTextView extends TextView {

	public TitleSideTextView(Context context) {
		super(context);
		init();
	}

	public TitleSideTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TitleSideTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setSingleLine(true);
		setGravity(Gravity.CENTER);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setAlpha(isEnabled() && !isPressed() ? 1f : 0.5f);
	}
}
