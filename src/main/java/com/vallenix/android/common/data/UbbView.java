package com.vallenix.android.common.data;

/**
 * Data passed to the UBB views.
 */
public class UbbView {

    /**
     * Marked areas of a UBB text, handed from FUbbView.render down to the paragraphs.
     */
    public static class HighlightAreas {
    }
}
