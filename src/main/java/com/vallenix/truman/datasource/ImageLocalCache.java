/*
 * Single shared instance of the image cache. getInstance creates it on the first call inside a
 * class lock and returns that same object afterwards; all caching comes from FbImageLocalCache.
 */
package com.vallenix.truman.datasource;

import com.vallenix.android.common.dataSource.localcache.FbImageLocalCache;

public class ImageLocalCache extends FbImageLocalCache {
    private static ImageLocalCache me;

    private ImageLocalCache() {
    }

    public static ImageLocalCache getInstance() {
        if (me == null) {
            synchronized (ImageLocalCache.class) {
                if (me == null) {
                    me = new ImageLocalCache();
                }
            }
        }

        return me;
    }
}
