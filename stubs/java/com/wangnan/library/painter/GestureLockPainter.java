/* Stand-in for GestureLockView's default GestureLockPainter (library not served by any
   registry): points are rings (pressed/error ones also get a filled centre) joined by lines that
   follow the finger. */
package com.wangnan.library.painter;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.wangnan.library.model.Point;

import java.util.List;

public class GestureLockPainter extends Painter {

    @Override
    public void drawNormalPoint(Point point, Canvas canvas, Paint paint) {
        drawRing(point, canvas, paint);
    }

    @Override
    public void drawPressPoint(Point point, Canvas canvas, Paint paint) {
        drawRing(point, canvas, paint);
        canvas.drawCircle(point.x, point.y, point.radius / 3, paint);
    }

    @Override
    public void drawErrorPoint(Point point, Canvas canvas, Paint paint) {
        drawPressPoint(point, canvas, paint);
    }

    @Override
    public void drawLines(List<Point> pressedPoints, float mouseX, float mouseY, int cWidth, Canvas canvas) {
        if (pressedPoints.isEmpty()) {
            return;
        }
        Paint paint = mPressPaint;
        Paint.Style style = paint.getStyle();
        float width = paint.getStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, cWidth / 100f));
        Point last = pressedPoints.get(0);
        for (int i = 1; i < pressedPoints.size(); i++) {
            Point p = pressedPoints.get(i);
            canvas.drawLine(last.x, last.y, p.x, p.y, paint);
            last = p;
        }
        canvas.drawLine(last.x, last.y, mouseX, mouseY, paint);
        paint.setStyle(style);
        paint.setStrokeWidth(width);
    }

    private static void drawRing(Point point, Canvas canvas, Paint paint) {
        Paint.Style style = paint.getStyle();
        float width = paint.getStrokeWidth();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, point.radius / 16));
        canvas.drawCircle(point.x, point.y, point.radius, paint);
        paint.setStyle(style);
        paint.setStrokeWidth(width);
    }
}
