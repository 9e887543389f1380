/*
 * Horizontal scroll view for the category bar. Its three constructors pass straight to
 * HorizontalScrollView, so it can be created in code or inflated from layout XML with or without a
 * default style. setParam hands it the activity, screen width and content view; until that call
 * they are null and 0.
 */
package com.brivolia.scrollhuadong;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * 顶部可横向滚动的分类栏
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView {
	private Activity activity;
	private int mScreenWidth = 0;
	/** 分类栏的内容布局 */
	private View ll_content;

	public ColumnHorizontalScrollView(Context context) {
		super(context);
	}

	public ColumnHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColumnHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 传入父类布局中的资源文件
	 */
	public void setParam(Activity activity, int mScreenWidth, View paramView) {
		this.activity = activity;
		this.mScreenWidth = mScreenWidth;
		ll_content = paramView;
	}
}
