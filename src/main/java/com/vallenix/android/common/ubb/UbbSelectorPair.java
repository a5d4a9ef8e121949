/*
 * Reports the selection state of a UBB view's handles, which is always HIDE, and renders nothing.
 */
package com.vallenix.android.common.ubb;

import android.graphics.Canvas;

/**
 * The pair of text selection handles of a UBB view. Nothing in the code starts a selection, so a
 * pair stays hidden and draws nothing.
 */
public class UbbSelectorPair {

    public enum SelectState {
        HIDE
    }

    /**
     * Always HIDE, the only constant of SelectState, whatever the view does.
     */
    public SelectState getSelectState() {
        return SelectState.HIDE;
    }

    /**
     * Draws the handles that lie in the given paragraph. The only state is HIDE, which has none.
     */
    public void render(Canvas canvas, int paragraphIndex, boolean showSelect) {
    }
}
