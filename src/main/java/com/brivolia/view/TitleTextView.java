/*
 * Centered single-line title; every constructor applies this setup, so text too wide for the view
 * is cut with a trailing ellipsis instead of wrapping.
 */
package com.brivolia.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 标题栏中间的标题：单行居中，过长时末尾显示省略号
 */
public class TitleTextView extends TextView {

	public TitleTextView(Context context) {
		super(context);
		init();
	}

	public TitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TitleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
		setGravity(Gravity.CENTER);
	}
}
