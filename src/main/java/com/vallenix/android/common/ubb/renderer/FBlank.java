/*
 * Stores the index that pairs it with an FBlankText and its width in characters, both fixed at
 * construction.
 */
package com.vallenix.android.common.ubb.renderer;

/**
 * [input=type:blank,size:n]: a fill-in blank n characters wide; the view's FBlankText of the
 * same index is placed over it.
 */
public class FBlank extends FElement {

    private int blankIndex;
    private int size;

    public FBlank(int blankIndex, int size) {
        this.blankIndex = blankIndex;
        this.size = size;
    }

    public int getBlankIndex() {
        return blankIndex;
    }

    public int getSize() {
        return size;
    }
}
