/*
 * Holds a rectangle's edges. FParagraph uses it for its bounds and for the tap areas of links,
 * images and formulas; contains is half-open, so adjoining areas never both match a point.
 */
package com.vallenix.android.common.ubb.renderer;

/**
 * A rectangle in view pixels; right and bottom are exclusive.
 */
public class FRect {

    private float left;
    private float top;
    private float right;
    private float bottom;

    public FRect(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public float getHeight() {
        return bottom - top;
    }

    public boolean contains(float x, float y) {
        return x >= left && x < right && y >= top && y < bottom;
    }
}
