/*
 * Gives every caller one lazily created DbStore, built with double-checked locking.
 */
package com.vallenix.truman.datasource;

import com.vallenix.android.common.dataSource.FbDbStore;

public class DbStore extends FbDbStore {
    private static DbStore me;

    private DbStore() {
    }

    public static DbStore getInstance() {
        if (me == null) {
            synchronized (DbStore.class) {
                // Checked again under the lock so that two threads passing the first check
                // construct only one instance.
                if (me == null) {
                    me = new DbStore();
                }
            }
        }

        return me;
    }

}
