package com.brivolia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手写签名板：手指画出的笔画连成平滑的黑线。
 * 第一笔画下时回调 onSigned，clear() 清空后回调 onClear；
 * getSignatureBitmap() 返回白底的签名图片，大小与控件相同。
 */
public class SignaturePad extends View {
	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastX, lastY;
	/**
	 * True until the first touch-down and again after clear(); it limits onSigned to one call per
	 * signature.
	 */
	private boolean empty = true;
	private OnSignedListener listener;

	/**
	 * 签名状态回调
	 */
	public interface OnSignedListener {
		/** 画了第一笔 */
		void onSigned();

		/** 签名被清空 */
		void onClear();
	}

	public SignaturePad(Context context) {
		super(context);
		init();
	}

	public SignaturePad(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SignaturePad(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
				getResources().getDisplayMetrics()));
	}

	public void setOnSignedListener(OnSignedListener listener) {
		this.listener = listener;
	}

	/**
	 * 清空签名
	 */
	public void clear() {
		path.reset();
		empty = true;
		invalidate();
		if (listener != null) {
			listener.onClear();
		}
	}

	/**
	 * 白底的签名图片
	 */
	public Bitmap getSignatureBitmap() {
		// Each side is clamped to at least 1 because createBitmap rejects zero sizes, which the
		// view reports before layout.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawPath(path, paint);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stops a scrolling parent from taking the stroke as a scroll.
			getParent().requestDisallowInterceptTouchEvent(true);
			path.moveTo(x, y);
			// 只点一下也留下一个点
			path.lineTo(x + 0.1f, y);
			lastX = x;
			lastY = y;
			if (empty) {
				empty = false;
				if (listener != null) {
					listener.onSigned();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Points batched into one move event are replayed in order, so fast strokes keep their
			// shape.
			for (int i = 0; i < event.getHistorySize(); i++) {
				addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			addPoint(x, y);
			break;
		case MotionEvent.ACTION_UP:
			path.lineTo(x, y);
			break;
		default:
			// Other actions, cancel included, return false and skip the redraw.
			return false;
		}
		invalidate();
		return true;
	}

	/**
	 * 以相邻两点的中点为端点画二次曲线，使笔画平滑
	 */
	private void addPoint(float x, float y) {
		// The previous point becomes the control point and the curve ends halfway to the new
		// point: from (0,0) to (10,0) it stops at (5,0); on ACTION_UP lineTo closes the gap to the
		// last point.
		path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
		lastX = x;
		lastY = y;
	}
}
