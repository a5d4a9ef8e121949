/*
 * A base in-memory store. getPrefStore goes through FbDataSource on every call, so it needs the
 * data source to be set.
 */
package com.vallenix.android.common.dataSource;

/**
 * In-memory store; subclasses hold the cached values.
 */
public class FbMemStore {

    /**
     * Subclasses drop their cached values; the base holds none.
     */
    public void clearMemCache() {
    }

    protected FbPrefStore getPrefStore() {
        return FbDataSource.getInstance().getPrefStore();
    }
}
