/*
 * Wires the app's storage singletons into the FbDataSource framework: init installs this subclass
 * as the shared instance, and the overrides hand out the app's MemStore, PrefStore, DbStore, image
 * cache and bitmap cache. Clearing calls fan out to those stores.
 */
package com.vallenix.truman.datasource;

import com.vallenix.android.common.dataSource.FbDataSource;
import com.vallenix.android.common.misc.FbBitmapCache;

public class DataSource extends FbDataSource {
    private DataSource() {
    }

    /**
     * Stores the instance in the inherited field me, locking on FbDataSource.class, so that
     * getInstance below can later return it.
     */
    public static void init() {
        if (me == null) {
            synchronized (FbDataSource.class) {
                if (me == null) {
                    me = new DataSource();
                }
            }
        }
    }

    @Override
    public void clearAuthInfo() {
        MemStore.getInstance().setLoginUser(null);
        PrefStore.getInstance().setLoginUser(null);

    }

    @Override
    public void clearUserCache() {
        getMemStore().clearMemCache();
    }

    @Override
    public void clearAllUserData() {
        clearUserCache();
    }

    public static DataSource getInstance() {
        // The cast relies on init having installed a DataSource as the shared instance.
        return (DataSource) FbDataSource.getInstance();
    }

    @Override
    public MemStore getMemStore() {
        return MemStore.getInstance();
    }

    @Override
    public PrefStore getPrefStore() {
        return PrefStore.getInstance();
    }

    @Override
    public DbStore getDbStore() {
        return DbStore.getInstance();
    }

    @Override
    public ImageLocalCache imageLocalCache() {
        return ImageLocalCache.getInstance();
    }

    @Override
    public FbBitmapCache bitmapCache() {
        return BitmapCache.getInstance();
    }

}
