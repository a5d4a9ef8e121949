/*
 * Compares version strings numerically, part by part, padding the shorter one with zeros.
 */
package com.vallenix.truman.util;

public class VersionUtils {

    /**
     * Compares dotted numeric versions part by part ("1.10" is newer than "1.9", "1.0" equals
     * "1.0.0"). A missing or non-numeric part counts as 0, a null version as "0".
     *
     * @return &gt; 0 if a is newer, 0 if equal, &lt; 0 if a is older
     */
    public static int compareVersion(String a, String b) {
        String[] pa = split(a);
        String[] pb = split(b);
        // For example, "1.2" against "1.2.1": parts 1 and 2 tie, then 0 meets 1 and the result is
        // -1.
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            int va = i < pa.length ? toInt(pa[i]) : 0;
            int vb = i < pb.length ? toInt(pb[i]) : 0;
            if (va != vb) {
                // Only the sign matters; the result is always 1 or -1, never the difference
                // between the parts.
                return va > vb ? 1 : -1;
            }
        }
        return 0;
    }

    private static String[] split(String version) {
        if (version == null || version.trim().length() == 0) {
            return new String[0];
        }
        // The dot is escaped because split takes a regex.
        return version.trim().split("\\.");
    }

    private static int toInt(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
