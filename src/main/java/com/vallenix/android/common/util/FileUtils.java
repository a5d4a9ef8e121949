/*
 * File system helpers that create directories and delete whole trees recursively; neither checks
 * whether the underlying call succeeded.
 */
package com.vallenix.android.common.util;

import java.io.File;

public class FileUtils {

    public static void mkdirIfNeed(File dir) {
        if (!dir.exists()) {
            // mkdirs also creates any missing parent directories.
            dir.mkdirs();
        }
    }

    /**
     * Deletes a file, or a directory with everything below it. A missing file is ignored.
     */
    public static void delete(File f) {
        if (f == null || !f.exists()) {
            return;
        }
        if (f.isDirectory()) {
            // listFiles returns null on an I/O error; the children are then skipped and only the
            // directory itself is tried.
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        f.delete();
    }
}
