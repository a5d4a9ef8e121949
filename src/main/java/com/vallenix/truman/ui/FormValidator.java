/*
 * Static checks that read an EditText through getContent, which trims it, then test its length or
 * match a pattern. None of them shows a message.
 */
package com.vallenix.truman.ui;

import android.content.Context;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Checks of form fields; each check works on the trimmed text of the field.
 */
public class FormValidator {
    // mainland mobile number: 11 digits starting with 13-19
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");
    /**
     * Exactly six digits: "100080" passes, while "10008" and "1000800" fail.
     */
    private static final Pattern ZIPCODE_PATTERN = Pattern.compile("^\\d{6}$");

    /**
     * @return true when the field holds more than blanks
     */
    public static boolean validateEmpty(EditText view) {
        return getContent(view).length() > 0;
    }

    /**
     * @param context unused; the caller shows the tip
     * @return true when the field holds a mainland mobile number
     */
    public static boolean validatePhone(Context context, EditText view) {
        // matches() requires the whole trimmed text to fit, so "13800138000" passes and
        // "+8613800138000" fails.
        return PHONE_PATTERN.matcher(getContent(view)).matches();
    }

    /**
     * @return true when the field holds a 6-digit postcode
     */
    public static boolean validateZipcode(EditText view) {
        return ZIPCODE_PATTERN.matcher(getContent(view)).matches();
    }

    public static String getContent(EditText view) {
        return view.getText().toString().trim();
    }
}
