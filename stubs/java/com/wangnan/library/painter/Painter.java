/* Stand-in for GestureLockView's Painter (library not served by any registry): draws the lock.
   Subclasses draw each point in its normal, pressed or error look and the connecting lines;
   mNormalPaint / mPressPaint / mErrorPaint are the paints handed to those methods. */
package com.wangnan.library.painter;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.wangnan.library.model.Point;

import java.util.List;

public abstract class Painter {

    protected Paint mNormalPaint = newPaint(Color.parseColor("#B0B0B0"));
    protected Paint mPressPaint = newPaint(Color.parseColor("#2196F3"));
    protected Paint mErrorPaint = newPaint(Color.parseColor("#F44336"));

    public abstract void drawNormalPoint(Point point, Canvas canvas, Paint paint);

    public abstract void drawPressPoint(Point point, Canvas canvas, Paint paint);

    public abstract void drawErrorPoint(Point point, Canvas canvas, Paint paint);

    /** mouseX/mouseY: the finger position while drawing (the last point otherwise); cWidth: view width. */
    public abstract void drawLines(List<Point> pressedPoints, float mouseX, float mouseY, int cWidth, Canvas canvas);

    /** Called by GestureLockView: draws every point in its state, then the lines. */
    public final void draw(Canvas canvas, Point[] points, List<Point> pressedPoints, boolean error,
                           float mouseX, float mouseY, int cWidth) {
        for (Point p : points) {
            if (!pressedPoints.contains(p)) {
                drawNormalPoint(p, canvas, mNormalPaint);
            } else if (error) {
                drawErrorPoint(p, canvas, mErrorPaint);
            } else {
                drawPressPoint(p, canvas, mPressPaint);
            }
        }
        drawLines(pressedPoints, mouseX, mouseY, cWidth, canvas);
    }

    private static Paint newPaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }
}
