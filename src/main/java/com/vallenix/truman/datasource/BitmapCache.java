/*
 * Provides one shared bitmap cache for the app, created on the first getInstance call and then
 * reused by every caller.
 */
package com.vallenix.truman.datasource;

import android.graphics.Bitmap;

import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.RequestAbortedException;
import com.vallenix.android.common.misc.FbBitmapCache;
import com.vallenix.truman.TrumanRuntime;

public class BitmapCache extends FbBitmapCache {
    private static BitmapCache me;

    /**
     * The outer null check avoids locking once the cache exists, and the second check inside the
     * class lock stops two threads that both saw null from each creating an instance.
     */
    public static BitmapCache getInstance() {
        if (me == null) {
            synchronized (BitmapCache.class) {
                if (me == null) {
                    me = new BitmapCache();
                }
            }
        }

        return me;
    }

    @Override
    protected Bitmap getImageFromServer(String url, boolean noCancel) throws ApiException, RequestAbortedException {
        if (!noCancel) {
            TrumanRuntime.getInstance().getCurrentActivity();
        }
        return null;
    }
}
