/*
 * One drawn line as an ordered array of points. The array is stored and returned by reference, not
 * copied.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

public class Stroke extends BaseData {
    private Point[] points;

    public Stroke() {
    }

    public Stroke(Point[] points) {
        this.points = points;
    }

    public Point[] getPoints() {
        return points;
    }
}
