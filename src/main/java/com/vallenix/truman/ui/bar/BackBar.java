/*
 * Makes a navigation bar with a back control on the left and a title in the middle. initAttrs
 * reads an optional title resource from XML. afterInflate applies that title, wires the left click
 * and sets the bar background, so initAttrs must run before afterInflate. A left click first calls
 * the overridable onLeftClicked hook, and only if the hook returns false does it fall through to
 * an OnBackClickListener.
 */
package com.vallenix.truman.ui.bar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.vallenix.android.common.ui.listener.OnBackClickListener;
import com.vallenix.truman.R;

public class BackBar extends NavigationBar {
    /**
     * A value of 0 means no title attribute was given.
     */
    private int titleTextId;

    public BackBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BackBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackBar(Context context) {
        super(context);
    }

    @Override
    protected void initAttrs(AttributeSet attrs) {
        super.initAttrs(attrs);
        TypedArray a =
                getContext().obtainStyledAttributes(attrs, R.styleable.TitleBar, 0, 0);
        // A title resource of 0 means unset, and afterInflate then skips setTitle.
        if (a.hasValue(R.styleable.TitleBar_titleText)) {
            titleTextId = a.getResourceId(R.styleable.TitleBar_titleText, 0);
        }
        a.recycle();
    }

    @Override
    protected void afterInflate() {
        super.afterInflate();
        if (titleTextId != 0) {
            setTitle(titleTextId);
        }
        if (leftView != null) {
            leftView.setOnClickListener(new OnClickListener() {
                // One listener is built per bar, using the context held when afterInflate ran.
                OnBackClickListener listener = new OnBackClickListener(getContext());
                @Override
                public void onClick(View view) {
                    // A subclass whose onLeftClicked returns true consumes the click, and the
                    // default back handling is skipped.
                    if (!onLeftClicked()) {
                        listener.onClick(view);
                    }
                }
            });
        }
        // Runs on every afterInflate, so it replaces any background set in the layout XML.
        setBackgroundResource(R.color.title_bar_bg);
    }

    @Override
    protected int layoutId() {
        return R.layout.view_back_bar;
    }

    @Override
    protected int getLeftId() {
        return R.id.checked_left;
    }

    @Override
    protected int getTitleId() {
        return R.id.text_title;
    }

    public void setTitle(String str) {
        // Unlike the resource-id overload below, this one does not check titleView for null.
        titleView.setText(str);
    }

    public void setTitle(int strId) {
        if (titleView != null) {
            titleView.setText(strId);
        }
    }

    /**
     * @return 是否要禁止默认的 OnBackClickListener
     */
    protected boolean onLeftClicked() {
        // Returning false by default lets every plain BackBar run the default back listener.
        return false;
    }
}
