/*
 * Coordinate pair for a stroke. It is stored as page fractions, so multiplying by a page's width
 * and height places the same point on any page size.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

/**
 * A stroke point; x and y are fractions (0..1) of the page width and height.
 */
public class Point extends BaseData {
    private float x;
    private float y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
