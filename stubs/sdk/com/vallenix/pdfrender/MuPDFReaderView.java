/*
 * Stand-in for the MuPDF viewer's MuPDFReaderView (native PDF renderer), which cannot be had here.
 * A frame that shows the adapter's view for the displayed index, filling the frame; no paging
 * gestures or zoom.
 */
package com.vallenix.pdfrender;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class MuPDFReaderView extends FrameLayout {
    private Adapter adapter;
    private int displayedIndex = 0;

    public MuPDFReaderView(Context context) {
        super(context);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        show();
    }

    /** Shows page index if the adapter has it; other values are ignored. */
    public void setDisplayedViewIndex(int index) {
        if (index == displayedIndex || adapter != null && (index < 0 || index >= adapter.getCount())) {
            return;
        }
        displayedIndex = index;
        show();
    }

    public int getDisplayedViewIndex() {
        return displayedIndex;
    }

    /** Builds the displayed page's view again. */
    public void refresh(boolean reflow) {
        // reflow is ignored and the page view is only rebuilt, where the viewer's ReaderView
        // switches to or from reflow layout with it.
        show();
    }

    private void show() {
        if (adapter == null || displayedIndex >= adapter.getCount()) {
            return;
        }
        View old = getChildCount() > 0 ? getChildAt(0) : null;
        View view = adapter.getView(displayedIndex, old, this);
        if (view != old) {
            removeAllViews();
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
