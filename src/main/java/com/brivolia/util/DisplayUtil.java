/*
 * Reads the screen size from the display metrics and derives height over width; a 1080 by 1920
 * screen gives about 1.778, and a zero width yields 0 instead of dividing by zero.
 */
package com.brivolia.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸工具
 */
public class DisplayUtil {

	/**
	 * 屏幕宽高（像素），x 为宽，y 为高
	 */
	public static Point getScreenMetrics(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * 屏幕高宽比（高/宽）
	 */
	public static float getScreenRate(Context context) {
		Point p = getScreenMetrics(context);
		return p.x == 0 ? 0 : (float) p.y / p.x;
	}
}
