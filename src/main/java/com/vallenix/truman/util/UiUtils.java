/*
 * Declares a utility class that has no members.
 */
package com.vallenix.truman.util;

public class UiUtils {
}
