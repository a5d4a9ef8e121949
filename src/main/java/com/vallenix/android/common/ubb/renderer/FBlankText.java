/*
 * Configures an EditText for a blank: one centred line of plain text with no background or
 * padding. Call setLast on the final blank before it gets focus, since the keyboard reads the
 * action when input starts.
 */
package com.vallenix.android.common.ubb.renderer;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * The one-line input placed over a blank. "Next" moves to the following blank; the last one
 * shows "Done".
 */
public class FBlankText extends EditText {

    public FBlankText(Context context) {
        super(context);
        setSingleLine(true);
        setInputType(InputType.TYPE_CLASS_TEXT);
        setImeOptions(EditorInfo.IME_ACTION_NEXT);
        setGravity(Gravity.CENTER);
        setBackgroundDrawable(null);
        setPadding(0, 0, 0, 0);
    }

    public void setLast() {
        setImeOptions(EditorInfo.IME_ACTION_DONE);
    }
}
