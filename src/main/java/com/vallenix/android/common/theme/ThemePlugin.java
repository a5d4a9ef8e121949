/*
 * Applies colours and backgrounds to views through one eagerly created instance, resolving colours
 * from the view's own context.
 */
package com.vallenix.android.common.theme;

import android.view.View;
import android.widget.TextView;

/**
 * Applies themed resources to views.
 */
public class ThemePlugin {
    private static final ThemePlugin INSTANCE = new ThemePlugin();

    private ThemePlugin() {
    }

    public static ThemePlugin getInstance() {
        return INSTANCE;
    }

    public void applyTextColor(TextView view, int colorResId) {
        // The resource id is turned into a colour value first, as setTextColor takes a value, not
        // an id.
        view.setTextColor(ThemeUtils.processColor(view.getContext(), colorResId));
    }

    public void applyBackgroundDrawable(View view, int resId) {
        view.setBackgroundResource(resId);
    }
}
