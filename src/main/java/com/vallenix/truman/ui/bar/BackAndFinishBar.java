/*
 * Extends the back bar with a tappable right-side view and routes both bar clicks to one
 * replaceable delegate. The click listener on the right view is attached after inflation. The left
 * click goes through the inherited onLeftClicked hook, which this class answers by asking the
 * delegate. Until a delegate is set, right clicks do nothing and left clicks keep the default back
 * behaviour.
 */
package com.vallenix.truman.ui.bar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;

import com.vallenix.truman.R;

public class BackAndFinishBar extends BackBar {
    /**
     * Assigned only by setRightText, so it stays null until that method is first called.
     */
    protected CheckedTextView rightTextView;

    public abstract static class BackAndFinishBarDelegate {
        /**
         * 点击左侧关闭的回调
         * @return 返回true时不关闭
         */
        public abstract boolean onLeftClick();

        /**
         * 点击右侧文字的回调
         */
        public abstract void onRightClick();

        /**
         * Registers this delegate on the given bar and replaces any delegate set before.
         */
        public void delegate(BackAndFinishBar bar) {
            bar.setDelegate(this);
        }
    }

    public BackAndFinishBar(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public BackAndFinishBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackAndFinishBar(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context, LayoutInflater inflater, AttributeSet attrs) {
        super.init(context, inflater, attrs);
        // setPadding takes raw pixels, so the left inset is 10 px on every screen density; the
        // right inset becomes 0 and the top and bottom insets are kept.
        setPadding(10, getPaddingTop(), 0, getPaddingBottom());
    }

    @Override
    protected void initAttrs(AttributeSet attrs) {
        super.initAttrs(attrs);
    }

    @Override
    protected void afterInflate() {
        super.afterInflate();
        if (rightView != null) {
            rightView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delegate is read when the click happens, so a delegate set after
                    // inflation still gets right clicks.
                    if (delegate != null) {
                        delegate.onRightClick();
                    }
                }
            });
        }
    }

    @Override
    protected int layoutId() {
        return R.layout.view_back_and_finish_bar;
    }

    @Override
    protected int getRightId() {
        return R.id.checked_right;
    }

    @Override
    protected int getTitleId() {
        return R.id.text_title;
    }

    @Override
    protected boolean onLeftClicked() {
        // With no delegate this returns false, so BackBar still runs its default back listener.
        return delegate != null ? delegate.onLeftClick() : false;
    }

    public void setRightText(String text) {
        // The view is looked up again on every call, and the text colour is reset to white each
        // time.
        rightTextView = (CheckedTextView) findViewById(R.id.checked_right_view);
        rightTextView.setText(text);
        rightTextView.setTextColor(getResources().getColor(R.color.text_white));
    }

    /**
     * Null until setDelegate is called; both click paths check it for null before using it.
     */
    private BackAndFinishBarDelegate delegate;

    public void setDelegate(BackAndFinishBarDelegate delegate) {
        this.delegate = delegate;
    }
}
