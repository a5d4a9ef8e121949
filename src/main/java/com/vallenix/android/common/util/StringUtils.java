/*
 * isEmpty counts only null or "" as empty, while isBlank also counts whitespace-only text, e.g. "
 * " is blank but not empty.
 */
package com.vallenix.android.common.util;

/**
 * Null-safe string checks.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
