/*
 * Classifies a login account as a phone number or an email address from its characters alone.
 */
package com.vallenix.android.common.util;

public class RegUtils {

    public enum AccountType {
        EMAIL, PHONE
    }

    /**
     * An account made of digits only is a phone number; anything else is taken as an email.
     */
    public static AccountType determineAccountType(String account) {
        // matches requires the whole string to be digits: "12345" is PHONE, while "", null or
        // "+12345" are EMAIL.
        if (account != null && account.length() > 0 && account.matches("[0-9]+")) {
            return AccountType.PHONE;
        }
        return AccountType.EMAIL;
    }
}
