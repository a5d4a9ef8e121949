/*
 * Logging front end that turns any object into a tag and forwards to android.util.Log at debug,
 * info, warning or error level. Messages pass through String.valueOf, so a null message logs as
 * "null" instead of throwing.
 */
package com.vallenix.android.common.util;

import android.util.Log;

/**
 * Static logging on top of android.util.Log. The tag may be any object: a String is used as it
 * is, anything else gives its simple class name.
 */
public class L {

    private static String tag(Object tag) {
        if (tag == null) {
            return "null";
        }
        if (tag instanceof String) {
            return (String) tag;
        }
        // Passing this from class Foo gives "Foo"; an anonymous class falls back to its binary
        // name, such as "Foo$1".
        String name = tag.getClass().getSimpleName();
        // Anonymous classes have an empty simple name.
        return name.length() > 0 ? name : tag.getClass().getName();
    }

    public static void d(Object tag, String msg) {
        Log.d(tag(tag), String.valueOf(msg));
    }

    public static void i(Object tag, String msg) {
        Log.i(tag(tag), String.valueOf(msg));
    }

    public static void w(Object tag, String msg) {
        Log.w(tag(tag), String.valueOf(msg));
    }

    public static void e(Object tag, String msg) {
        Log.e(tag(tag), String.valueOf(msg));
    }

    public static void e(Object tag, Throwable e) {
        // The throwable's toString becomes the message, and its stack trace is attached as well.
        Log.e(tag(tag), String.valueOf(e), e);
    }

    public static void e(Object tag, String msg, Throwable e) {
        Log.e(tag(tag), String.valueOf(msg), e);
    }
}
