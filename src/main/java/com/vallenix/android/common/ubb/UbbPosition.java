/*
 * Stores the index of a paragraph, written only through setfParagraphIndex.
 */
package com.vallenix.android.common.ubb;

/**
 * A place in a UBB document; so far only the paragraph it belongs to.
 */
public class UbbPosition {

    private int fParagraphIndex;

    public void setfParagraphIndex(int fParagraphIndex) {
        this.fParagraphIndex = fParagraphIndex;
    }
}
