/*
 * A static access point to the app's stores and caches. getInstance returns null until the
 * subclass assigns me, which FbApplication.onCreate runs last among its init hooks.
 */
package com.vallenix.android.common.dataSource;

import com.vallenix.android.common.dataSource.localcache.FbImageLocalCache;
import com.vallenix.android.common.misc.FbBitmapCache;

/**
 * Entry to the app's stores; the app's subclass sets {@link #me} in its init.
 */
public abstract class FbDataSource {
    protected static FbDataSource me;

    public static FbDataSource getInstance() {
        return me;
    }

    public abstract void clearAuthInfo();

    public abstract void clearUserCache();

    public abstract void clearAllUserData();

    public abstract FbMemStore getMemStore();

    public abstract FbPrefStore getPrefStore();

    public abstract FbDbStore getDbStore();

    public abstract FbImageLocalCache imageLocalCache();

    public abstract FbBitmapCache bitmapCache();
}
