/*
 * Title-bar image button that dims while pressed: each drawable-state change sets alpha to 0.5
 * when pressed and back to 1 otherwise.
 */
package com.brivolia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 标题栏的图标按钮（返回等）：按下时变淡
 */
public class TitleImageView extends ImageView {

	public TitleImageView(Context context) {
		super(context);
	}

	public TitleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TitleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setAlpha(isPressed() ? 0.5f : 1f);
	}
}
