/*
 * Builds a labelled input row. init inflates the layout, injects the views named by @ViewId, reads
 * the XML attributes into fields, then calls initView and initControls in that order. initView
 * needs both the injected views and those fields. initControls adds a focus listener that switches
 * the section divider between its normal and focused colours. Subclasses can change the layout,
 * the extra view setup and the two divider colour ids.
 */
package com.vallenix.truman.ui.input;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenix.android.common.annotation.Injector;
import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.ui.container.FbLinearLayout;
import com.vallenix.android.common.util.StringUtils;
import com.vallenix.truman.R;

public class RichInputCell extends FbLinearLayout {

    /**
     * cellTextType is matched against these values. TYPE_TEXT, an unknown value or a missing value
     * falls through every branch, which leaves the layout's own input type and filters in place.
     */
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_PASSWORD = "password";
    public static final String TYPE_ACCOUNT = "account";
    public static final String TYPE_PHONE = "phone";
    public static final String TYPE_VERICODE = "vericode";
    public static final String TYPE_NICK = "nick";

    /**
     * Filled by Injector.inject from the ids given; each stays null until init has run injection.
     */
    @ViewId(R.id.text_label)  protected TextView labelView;
    @ViewId(R.id.divider_label)  protected TextView labelDivider;
    @ViewId(R.id.text_input)  protected EditText inputView;
    @ViewId(R.id.text_desc)  protected TextView descView;
    @ViewId(R.id.divider_section)  protected View sectionDivider;

    protected String label;
    protected int labelBg;
    protected String inputHint;
    protected String inputType;
    protected String desc;

    public RichInputCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RichInputCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichInputCell(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context, LayoutInflater inflater, AttributeSet attrs) {
        super.init(context, inflater, attrs);
        // attachToRoot is true, so the layout is added as a child of this cell; it must come
        // before inject so the ids can be found.
        inflater.inflate(getLayoutId(), this, true);
        Injector.inject(this, this);

        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.RichInputCell, 0, 0);
        // Missing strings come back null, and a missing label background comes back as 0.
        label = a.getString(R.styleable.RichInputCell_cellLabel);
        labelBg = a.getResourceId(R.styleable.RichInputCell_cellLabelBg, 0);
        inputHint = a.getString(R.styleable.RichInputCell_cellTextHint);
        inputType = a.getString(R.styleable.RichInputCell_cellTextType);
        desc = a.getString(R.styleable.RichInputCell_cellTip);
        a.recycle();

        // initView sets the starting, unfocused divider colour before initControls adds the
        // listener that changes it.
        initView();
        initControls();
    }

    protected int getLayoutId() {
        return R.layout.view_rich_input_cell;
    }

    protected void initView() {
        // A blank or missing label leaves the label and its divider as the layout set them.
        if (StringUtils.isNotBlank(label)) {
            labelView.setText(label);
            labelView.setVisibility(VISIBLE);
            labelDivider.setVisibility(VISIBLE);
        }
        // A label background on its own also shows the label view, even when there is no label
        // text.
        if (labelBg != 0) {
            labelView.setBackgroundResource(labelBg);
            labelView.setVisibility(VISIBLE);
            labelDivider.setVisibility(VISIBLE);
        }
        inputView.setHint(inputHint);
        // equals is called on the constant, so a null inputType matches nothing and throws
        // nothing.
        if (TYPE_ACCOUNT.equals(inputType)) {
            inputView.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (TYPE_PASSWORD.equals(inputType)) {
            inputView.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (TYPE_PHONE.equals(inputType)) {
            // Phone input accepts only numbers and at most 11 characters; setFilters replaces any
            // filters set earlier.
            inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});
        } else if (TYPE_VERICODE.equals(inputType)) {
            inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
            inputView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
        } else if (TYPE_NICK.equals(inputType)) {
            // Nick input keeps its input type and only caps the length at 12 characters.
            inputView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
        }
        setSectionDividerBgColor(dividerColorId());

        if (StringUtils.isNotBlank(desc)) {
            descView.setText(desc);
            descView.setVisibility(VISIBLE);
        }
    }

    protected int dividerColorId() {
        return R.color.rich_input_divider;
    }

    protected int dividerColorFocusedId() {
        return R.color.rich_input_divider_focused;
    }

    private void setSectionDividerBgColor(int resId) {
        getThemePlugin().applyBackgroundDrawable(sectionDivider, resId);
    }

    protected void initControls() {
        // On focus the divider takes dividerColorFocusedId, and when focus is lost it goes back to
        // dividerColorId, so subclass overrides apply to both states.
        inputView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    setSectionDividerBgColor(dividerColorFocusedId());
                } else {
                    setSectionDividerBgColor(dividerColorId());
                }
            }
        });
    }

    public EditText getInputView() {
        return inputView;
    }

    public String getInputText() {
        // The text is trimmed, so "  abc " returns "abc" and input that is all whitespace returns
        // "".
        return inputView.getText().toString().trim();
    }

    public void renderInput(String text, boolean cursorLast) {
        inputView.setText(text);
        if (cursorLast) {
            // Putting the selection at text.length() places the cursor after the last character,
            // e.g. position 3 for "abc".
            inputView.setSelection(text.length());
        }
    }

    public TextView getDescView() {
        return descView;
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // Re-theming always applies the unfocused divider colour, even while the input has focus.
        getThemePlugin().applyBackgroundDrawable(sectionDivider, dividerColorId());
    }
}
