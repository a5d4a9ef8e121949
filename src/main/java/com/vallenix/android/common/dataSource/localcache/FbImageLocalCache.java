/*
 * Stores bitmaps on disk as PNG files in an images folder under the app cache dir, and reads them
 * back subsampled to fit a pixel budget. Each file is named by the 32-digit hex MD5 of its url.
 * saveImage and getImage both map a url to the same file through cacheFile, so saving a url again
 * overwrites its earlier file.
 */
package com.vallenix.android.common.dataSource.localcache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vallenix.android.common.FbApplication;
import com.vallenix.android.common.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Disk cache of images under the app's cache dir, one PNG file per url (named by the url's MD5).
 */
public class FbImageLocalCache {
    /**
     * Largest pixel count (width * height) of a bitmap read back with getImage.
     */
    public static final long MAX_SIZE = 2L * 1024 * 1024;

    private static final String DIR_NAME = "images";

    /**
     * @param maxSize largest pixel count of the result; bigger images are decoded subsampled
     * @return null when the url is not cached
     */
    public Bitmap getImage(String url, int maxSize) {
        File file = cacheFile(url);
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only the size is read into outWidth and outHeight and no
        // pixels are allocated.
        BitmapFactory.decodeFile(file.getPath(), bounds);
        int sampleSize = 1;
        // Doubles the sample size until the subsampled pixel count fits. For example, a 3000x2000
        // image with maxSize 2097152 has 6000000 pixels at 1, which is too many, and 1500x1000 =
        // 1500000 at 2, which fits.
        while ((long) (bounds.outWidth / sampleSize) * (bounds.outHeight / sampleSize) > maxSize) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    public void saveImage(String url, Bitmap bmp) throws IOException {
        FileUtils.mkdirIfNeed(cacheDir());
        try (OutputStream out = new FileOutputStream(cacheFile(url))) {
            // PNG is lossless, so the quality of 100 has no effect; a false return is reported as
            // an IOException, and the try still closes the stream.
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("cannot encode image of " + url);
            }
        }
    }

    private File cacheDir() {
        return new File(FbApplication.getInstance().getCacheDir(), DIR_NAME);
    }

    private File cacheFile(String url) {
        return new File(cacheDir(), md5(url));
    }

    private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed as ff, so
                // every byte gives exactly two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
