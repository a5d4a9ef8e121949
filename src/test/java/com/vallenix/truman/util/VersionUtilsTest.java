/*
 * Checks that VersionUtils.compareVersion ranks dotted versions part by part as numbers, treats
 * missing trailing parts as zero, and puts any version above null.
 */
package com.vallenix.truman.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class VersionUtilsTest {
    /** The order the version check and the settings label rest on. */
    @Test
    public void versionsCompareByNumberPartByPart() {
        // Compared as text, "1.0.10" would sort before "1.0.9"; compared as numbers, 10 beats 9.
        assertEquals(1, VersionUtils.compareVersion("1.0.10", "1.0.9"));
        assertEquals(-1, VersionUtils.compareVersion("1.0.1", "1.1"));
        assertEquals(1, VersionUtils.compareVersion("2", "1.9.9"));
        assertEquals(0, VersionUtils.compareVersion("1.0", "1.0.0"));
        assertEquals(1, VersionUtils.compareVersion("1.0.1", null));
    }
}
