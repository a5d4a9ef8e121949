/*
 * Base for logic classes: each getter goes back to FbDataSource's singleton on every call, so a
 * logic object holds no store of its own and uses whatever stores the data source returns at that
 * moment.
 */
package com.vallenix.android.common.logic;

import com.vallenix.android.common.dataSource.FbDataSource;
import com.vallenix.android.common.dataSource.FbDbStore;
import com.vallenix.android.common.dataSource.FbMemStore;
import com.vallenix.android.common.dataSource.FbPrefStore;

/**
 * Base of the logic classes: access to the data source and its stores.
 */
public class FbLogic {

    protected FbDataSource getDatasource() {
        return FbDataSource.getInstance();
    }

    protected FbMemStore getMemStore() {
        return getDatasource().getMemStore();
    }

    protected FbPrefStore getPrefStore() {
        return getDatasource().getPrefStore();
    }

    protected FbDbStore getDbStore() {
        return getDatasource().getDbStore();
    }
}
