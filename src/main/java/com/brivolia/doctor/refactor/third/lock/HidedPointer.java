/*
 * Painter for a pattern-lock view that draws every point, whether normal, pressed or in error, as
 * the same thin outline circle, and draws no connecting lines.
 */
package com.brivolia.doctor.refactor.third.lock;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wangnan.library.model.Point;
import com.wangnan.library.painter.Painter;

import java.util.List;

public class HidedPointer extends Painter {
    @Override
    public void drawNormalPoint(Point point, Canvas canvas, Paint paint) {
        Paint.Style style = paint.getStyle();
        float strokeWidth = paint.getStrokeWidth();

        paint.setStyle(Paint.Style.STROKE);
        // For example, a radius of 64 gives a ring 2 units wide.
        paint.setStrokeWidth(point.radius / 32);

        canvas.drawCircle(point.x, point.y, point.radius, paint);

        // Restores the caller's style and width so the shared Paint is left unchanged.
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void drawPressPoint(Point point, Canvas canvas, Paint paint) {
        // Uses mNormalPaint in place of the given paint so pressed points match untouched ones.
        drawNormalPoint(point, canvas, mNormalPaint);
    }

    @Override
    public void drawErrorPoint(Point point, Canvas canvas, Paint paint) {
        drawNormalPoint(point, canvas, mNormalPaint);
    }

    @Override
    public void drawLines(List<Point> pressedPoints, float mouseX, float mouseY, int cWidth, Canvas canvas) {
    }
}
