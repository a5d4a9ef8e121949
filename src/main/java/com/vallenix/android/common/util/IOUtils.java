/*
 * Closes a stream or other Closeable, accepting null and swallowing the IOException, for use in
 * finally blocks.
 */
package com.vallenix.android.common.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // ignored
        }
    }
}
