/*
 * Shows the image center-cropped and clipped to the largest circle that fits inside the padding.
 * onDraw draws the normal image into an offscreen layer, then paints everything outside that
 * circle with a DST_OUT paint, which erases those pixels before the layer is merged back onto the
 * canvas.
 */
package com.brivolia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片按 centerCrop 铺满后只保留控件内最大的圆（边缘抗锯齿）
 */
public class MyRoundImageView2 extends ImageView {
	private final Path outsidePath = new Path();
	private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MyRoundImageView2(Context context) {
		super(context);
		init();
	}

	public MyRoundImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyRoundImageView2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setScaleType(ScaleType.CENTER_CROP);
		// 擦掉圆外的部分
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		if (w <= 0 || h <= 0) {
			return;
		}
		// The separate layer makes DST_OUT clear only the image just drawn, not what the parent
		// already drew beneath this view.
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
		super.onDraw(canvas);
		outsidePath.reset();
		// The radius is half the shorter side: a 200×100 content area with no padding gets a
		// circle centered at (100, 50) with radius 50.
		outsidePath.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f, Math.min(w, h) / 2f,
				Path.Direction.CW);
		// Inverse fill turns the circle into everything except the circle, so the mask erases only
		// the corners.
		outsidePath.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(outsidePath, maskPaint);
		canvas.restoreToCount(layer);
	}
}
