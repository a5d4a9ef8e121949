/*
 * Restyles the rich input cell for login screens with a three-space label divider, login text and
 * hint colours, and login divider colours. The base class's focus listener switches between these
 * divider colours.
 */
package com.vallenix.truman.ui.input;

import android.content.Context;
import android.util.AttributeSet;

import com.vallenix.truman.R;

public class LoginInputCell extends RichInputCell {

    public LoginInputCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LoginInputCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoginInputCell(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        super.initView();
        // This runs after super.initView, so it replaces whatever divider text the layout gave.
        labelDivider.setText("   ");
        inputView.setTextColor(getResources().getColor(R.color.login_text_edit));
        inputView.setHintTextColor(getResources().getColor(R.color.login_text_edit_hint));
    }

    @Override
    protected int dividerColorId() {
        return R.color.login_input_divider;
    }

    @Override
    protected int dividerColorFocusedId() {
        return R.color.login_input_divider_focused;
    }
}
