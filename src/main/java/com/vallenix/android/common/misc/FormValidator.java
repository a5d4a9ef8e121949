/*
 * Static checks for sign-in and profile fields. The password and account checks leave showing
 * their message to the caller. checkNick shows its message itself as a toast and returns a
 * boolean.
 */
package com.vallenix.android.common.misc;

import android.content.Context;

import com.vallenix.android.common.R;
import com.vallenix.android.common.util.RegUtils;
import com.vallenix.android.common.util.UIUtils;

import java.util.regex.Pattern;

/**
 * Checks of login and profile input. The getCheck*Tip methods return "" for valid input and the
 * reason otherwise.
 */
public class FormValidator {

    private static final int PASSWORD_MIN_LENGTH = 6;
    private static final int PASSWORD_MAX_LENGTH = 20;
    /** Same limit as the nick input filter of RichInputCell. */
    private static final int NICK_MAX_LENGTH = 12;

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /** Mainland mobile numbers: 11 digits starting with 1. */
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1[0-9]{10}$");

    public static String getCheckPasswordTip(Context context, String password) {
        // Null is checked like an empty string and nothing is trimmed, so null fails the length
        // test and surrounding spaces count toward the length.
        String pwd = password == null ? "" : password;
        if (pwd.length() < PASSWORD_MIN_LENGTH || pwd.length() > PASSWORD_MAX_LENGTH) {
            return context.getString(R.string.common_tip_password_length, PASSWORD_MIN_LENGTH,
                    PASSWORD_MAX_LENGTH);
        }
        // Length is tested first, so "a b" gets the length message, while "abc defg" passes the
        // length test and gets the space message.
        if (pwd.contains(" ")) {
            return context.getString(R.string.common_tip_password_space);
        }
        return "";
    }

    public static String getCheckAccountTip(Context context, RegUtils.AccountType type, String account) {
        String value = account == null ? "" : account.trim();
        // Any type other than PHONE, null included, is checked as an email; the value is trimmed,
        // so " 13812345678 " passes as a phone.
        if (type == RegUtils.AccountType.PHONE) {
            if (!PHONE_PATTERN.matcher(value).matches()) {
                return context.getString(R.string.common_tip_phone_invalid);
            }
        } else if (!EMAIL_PATTERN.matcher(value).matches()) {
            return context.getString(R.string.common_tip_email_invalid);
        }
        return "";
    }

    /**
     * @return true for a usable nickname; otherwise toasts the reason and returns false
     */
    public static boolean checkNick(Context context, String nick) {
        String value = nick == null ? "" : nick.trim();
        if (value.length() == 0) {
            UIUtils.toast(context, context.getString(R.string.common_tip_nick_empty));
            return false;
        }
        // Counts UTF-16 chars after trimming, so a nickname of exactly 12 chars passes and one of
        // 13 fails.
        if (value.length() > NICK_MAX_LENGTH) {
            UIUtils.toast(context, context.getString(R.string.common_tip_nick_too_long, NICK_MAX_LENGTH));
            return false;
        }
        return true;
    }
}
