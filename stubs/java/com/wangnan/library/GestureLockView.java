/* Stand-in for GestureLockView (library not served by any registry): a 3x3 gesture lock drawn in
   code. Touching/moving over points selects them in order; when the finger is lifted the
   listener receives the selected points' digits (1-9, row by row from top-left, e.g. "1235").
   The pattern stays shown until clearView(), the next touch, or the end of showErrorStatus. */
package com.wangnan.library;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.wangnan.library.listener.OnGestureLockListener;
import com.wangnan.library.model.Point;
import com.wangnan.library.painter.GestureLockPainter;
import com.wangnan.library.painter.Painter;

import java.util.ArrayList;
import java.util.List;

public class GestureLockView extends View {

    private final Point[] points = new Point[9];
    private final List<Point> pressedPoints = new ArrayList<Point>();
    private Painter painter = new GestureLockPainter();
    private OnGestureLockListener listener;
    private boolean error;
    private boolean drawing;
    private float mouseX;
    private float mouseY;

    private final Runnable clearRunnable = new Runnable() {
        @Override
        public void run() {
            clearView();
        }
    };

    public GestureLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point(0, 0, 0, i + 1);
        }
    }

    public void setPainter(Painter painter) {
        this.painter = painter;
        invalidate();
    }

    public void setGestureLockListener(OnGestureLockListener listener) {
        this.listener = listener;
    }

    /** Shows the current pattern in the error look, then clears the view after millis. */
    public void showErrorStatus(long millis) {
        removeCallbacks(clearRunnable);
        error = true;
        drawing = false;
        invalidate();
        postDelayed(clearRunnable, millis);
    }

    public void clearView() {
        removeCallbacks(clearRunnable);
        pressedPoints.clear();
        error = false;
        drawing = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int preferred = (int) (300 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float side = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float cell = side / 3f;
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - side) / 2f;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - side) / 2f;
        for (int i = 0; i < points.length; i++) {
            Point p = points[i];
            p.x = left + cell * (i % 3) + cell / 2f;
            p.y = top + cell * (i / 3) + cell / 2f;
            p.radius = cell * 0.3f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = mouseX;
        float y = mouseY;
        if (!drawing && !pressedPoints.isEmpty()) {
            Point last = pressedPoints.get(pressedPoints.size() - 1);
            x = last.x;
            y = last.y;
        }
        painter.draw(canvas, points, pressedPoints, error, x, y, getWidth());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        mouseX = event.getX();
        mouseY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearView();
                drawing = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                selectPointAt(mouseX, mouseY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        selectPointAt(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    selectPointAt(mouseX, mouseY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    selectPointAt(mouseX, mouseY);
                    drawing = false;
                    if (!pressedPoints.isEmpty()) {
                        StringBuilder result = new StringBuilder();
                        for (Point p : pressedPoints) {
                            result.append(p.index);
                        }
                        if (listener != null) {
                            listener.onComplete(result.toString());
                        }
                    }
                    performClick();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                clearView();
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void selectPointAt(float x, float y) {
        for (Point p : points) {
            float dx = x - p.x;
            float dy = y - p.y;
            if (p.radius > 0 && dx * dx + dy * dy <= p.radius * p.radius && !pressedPoints.contains(p)) {
                pressedPoints.add(p);
                if (pressedPoints.size() == 1 && listener != null) {
                    listener.onStarted();
                }
                return;
            }
        }
    }
}
