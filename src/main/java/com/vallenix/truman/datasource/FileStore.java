/*
 * Builds file paths for downloads. getApkPath picks the external downloads folder, or an internal
 * fallback, and names the file after the url.
 */
package com.vallenix.truman.datasource;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.vallenix.truman.TrumanApplication;

import java.io.File;

/**
 * Places of downloaded files on external storage.
 */
public class FileStore {

    private static final String DEFAULT_APK_NAME = "update.apk";

    /**
     * @return the path an APK downloaded from url is saved to: the app's external download folder
     *         plus the url's last path segment. The same url always gives the same path.
     */
    public static String getApkPath(String url) {
        // A url whose path ends in v2.apk gives "v2.apk"; a null url, or one with no path segment,
        // falls back to update.apk.
        String name = url == null ? null : Uri.parse(url).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = DEFAULT_APK_NAME;
        }
        Context context = TrumanApplication.getInstance();
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            // external storage unavailable: keep the file in the app's own folder
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_DOWNLOADS);
        }
        // Creates the folder up front so that a writer can open the returned path directly.
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }
}
