/*
 * Pairs a renderer element with the rectangle it occupies in view pixels, so a view can hit-test
 * touches against it and report the element. onTouchEvent looks only at the action and never reads
 * bounds.
 */
package com.vallenix.android.common.ubb.view;

import android.view.MotionEvent;

import com.vallenix.android.common.ubb.renderer.FElement;
import com.vallenix.android.common.ubb.renderer.FRect;

/**
 * An element drawn in a paragraph view that reacts to touches within its bounds (view pixels).
 */
public class ClickableElement {

    private FElement element;
    private FRect bounds;

    public ClickableElement(FElement element, FRect bounds) {
        this.element = element;
        this.bounds = bounds;
    }

    public FElement getElement() {
        return element;
    }

    public FRect getBounds() {
        return bounds;
    }

    /**
     * True when the touch completes a click, i.e. on the finger going up.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // getActionMasked strips the pointer index, so ACTION_POINTER_UP from a second finger does
        // not count; only ACTION_UP from the last finger completes a click.
        return event.getActionMasked() == MotionEvent.ACTION_UP;
    }
}
