/* Stand-in for GestureLockView's Point model (library not served by any registry): one of the
   nine lock points, with its centre, radius and its digit (1-9, row by row from top-left). */
package com.wangnan.library.model;

public class Point {
    public float x;
    public float y;
    public float radius;
    public int index;

    public Point(float x, float y, float radius, int index) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.index = index;
    }
}
