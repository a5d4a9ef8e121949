/*
 * Builds a RichInputCell from an attribute set whose cellTextType is account. It checks that the
 * input view uses the text class with the email address variation, the two flags combined by
 * bitwise or.
 */
package com.vallenix.truman.ui.input;

import android.text.InputType;

import com.vallenix.truman.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RichInputCellTest {
    @Test
    public void anAccountCellTakesTextWithTheEmailKeyboard() {
        RichInputCell cell = new RichInputCell(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.cellTextType, "account").build());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                cell.getInputView().getInputType());
    }
}
