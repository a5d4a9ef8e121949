/*
 * Parses int and float values from text, trimming surrounding whitespace first; null or
 * unparseable input yields a fallback instead of an exception.
 */
package com.vallenix.android.common.util;

/**
 * Lenient number parsing: a null or malformed string gives the default.
 */
public class NumberUtils {

    public static int toInt(String s) {
        return toInt(s, 0);
    }

    public static int toInt(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            // " 42 " gives 42, while "4.2" or the out-of-range "2147483648" give def.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static float toFloat(String s) {
        if (s == null) {
            return 0f;
        }
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            // parseFloat also accepts forms such as "1e3" or "NaN"; only text it rejects gives 0.
            return 0f;
        }
    }
}
