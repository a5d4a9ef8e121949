/*
 * FrameLayout subclass that only forwards the three standard constructors, giving framework views
 * a common base type; the two-argument form is the one LayoutInflater calls when inflating from
 * XML.
 */
package com.vallenix.android.common.ui.container;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the framework's FrameLayout views.
 */
public class FbFrameLayout extends FrameLayout {

    public FbFrameLayout(Context context) {
        super(context);
    }

    public FbFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FbFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
