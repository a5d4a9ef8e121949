package com.vallenix.android.common.ui.container;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.vallenix.android.common.theme.ThemePlugin;

/**
 * FrameLayout with an init hook that every constructor calls (attrs is null for the one-argument
 * constructor) and access to the theme plugin.
 */
public class FbFrameLayout extends FrameLayout {

    public FbFrameLayout(Context context) {
        super(context);
        init(context, LayoutInflater.from(context), null);
    }

    public FbFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, LayoutInflater.from(context), attrs);
    }

    public FbFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, LayoutInflater.from(context), attrs);
    }

    /**
     * Runs inside the constructor, before the subclass's field initialisers.
     */
    protected void init(Context context, LayoutInflater inflater, AttributeSet attrs) {
    }

    public ThemePlugin getThemePlugin() {
        return ThemePlugin.getInstance();
    }

    /**
     * Re-applies theme colours and drawables; subclasses override.
     */
    public void applyTheme() {
    }
}
