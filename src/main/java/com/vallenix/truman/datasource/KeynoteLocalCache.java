/*
 * Singleton that maps a course id and a keynote id to a PDF path under the app cache folder,
 * creating the keynotes folder on every call.
 */
package com.vallenix.truman.datasource;

import com.vallenix.truman.TrumanApplication;

import java.io.File;

/**
 * Keynote PDFs of live classes, kept in the app's cache folder.
 */
public class KeynoteLocalCache {

    private static KeynoteLocalCache me;

    public static KeynoteLocalCache getInstance() {
        if (me == null) {
            synchronized (KeynoteLocalCache.class) {
                if (me == null) {
                    me = new KeynoteLocalCache();
                }
            }
        }
        return me;
    }

    private KeynoteLocalCache() {
    }

    /**
     * @return where the keynote's PDF is kept; the file may not exist yet. Its folder exists.
     */
    public File keynoteFile(int courseId, int keynoteId) {
        File dir = new File(TrumanApplication.getInstance().getCacheDir(), "keynotes");
        dir.mkdirs();
        // Both ids go into the name: course 3 and keynote 17 give keynotes/3_17.pdf, so the same
        // keynote id under two courses gets two files.
        return new File(dir, courseId + "_" + keynoteId + ".pdf");
    }
}
