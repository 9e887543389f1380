/*
 * TextView subclass that adds no behavior; each constructor just forwards to the matching TextView
 * constructor, so it renders exactly like a TextView.
 */
package com.brivolia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 普通文字控件（列表为空时的提示等）
 */
public class MyTextView extends TextView {

	public MyTextView(Context context) {
		super(context);
	}

	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
