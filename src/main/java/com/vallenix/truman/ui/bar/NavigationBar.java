/*
 * Builds a title bar in a fixed order during construction. The steps are: the base init, a
 * horizontal centred layout, subclass attribute reading, inflation of the subclass layout into the
 * bar, lookup of the optional views, and then the afterInflate hook. Subclasses supply the layout
 * and the view ids and override the two hooks; they never call init themselves.
 */
package com.vallenix.truman.ui.bar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vallenix.android.common.ui.container.FbLinearLayout;

/**
 * Base of the title bars: a horizontal row inflated from layoutId(), with optional left, right
 * and title views found by the ids the subclass returns (0 = none).
 */
public abstract class NavigationBar extends FbLinearLayout {
    // No initialisers: init runs inside the super constructor, and an initialiser would reset
    // the views found there.
    protected View leftView;
    protected View rightView;
    protected TextView titleView;

    public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationBar(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context, LayoutInflater inflater, AttributeSet attrs) {
        super.init(context, inflater, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Attributes first, so afterInflate can use what initAttrs read.
        initAttrs(attrs);
        // Attached to this bar, so the layout's children sit directly in the horizontal row and
        // can be found by the lookups below.
        inflater.inflate(layoutId(), this, true);
        leftView = findOptionalView(getLeftId());
        rightView = findOptionalView(getRightId());
        // The id from getTitleId must belong to a TextView, or this cast throws.
        titleView = (TextView) findOptionalView(getTitleId());
        afterInflate();
    }

    /**
     * Reads the bar's XML attributes; attrs is null when the bar is built in code.
     */
    protected void initAttrs(AttributeSet attrs) {
    }

    /**
     * Runs once the layout is inflated and the left, right and title views are found.
     */
    protected void afterInflate() {
    }

    protected abstract int layoutId();

    protected int getLeftId() {
        return 0;
    }

    protected int getRightId() {
        return 0;
    }

    protected int getTitleId() {
        return 0;
    }

    private View findOptionalView(int id) {
        // An id of 0 gives null without a lookup, so subclass code must null-check any view whose
        // id it leaves at 0.
        return id == 0 ? null : findViewById(id);
    }
}
