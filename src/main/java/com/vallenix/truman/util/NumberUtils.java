/*
 * Formats floats for display: 3.0f gives "3" and 2.5f gives "2.50".
 */
package com.vallenix.truman.util;

public class NumberUtils {
    // 整数则返回整数的string，非整数则返回两位小数的string
    public static String formatFloat(float f) {
        return f % 1 == 0 ? String.valueOf((int) f) : String.format("%.2f", f);
    }
}
