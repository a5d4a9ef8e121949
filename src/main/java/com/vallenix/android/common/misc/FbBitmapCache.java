package com.vallenix.android.common.misc;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.RequestAbortedException;

/**
 * In-memory LRU cache of bitmaps by url (an eighth of the heap); misses go to
 * getImageFromServer.
 */
public abstract class FbBitmapCache {
    private final LruCache<String, Bitmap> cache;

    public FbBitmapCache() {
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<String, Bitmap>(maxKb) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return Math.max(1, value.getByteCount() / 1024);
            }
        };
    }

    public Bitmap getBitmap(String url, boolean noCancel) throws ApiException, RequestAbortedException {
        Bitmap bitmap = cache.get(url);
        if (bitmap == null) {
            bitmap = getImageFromServer(url, noCancel);
            if (bitmap != null) {
                cache.put(url, bitmap);
            }
        }
        return bitmap;
    }

    protected abstract Bitmap getImageFromServer(String url, boolean noCancel) throws ApiException, RequestAbortedException;
}
