/*
 * Abstract access point for the app's logic, constants and statistics: framework code asks
 * getInstance() and calls the getter it needs, and the app's subclass supplies each object.
 */
package com.vallenix.android.common.singleton;

import com.vallenix.android.common.constant.FbMiscConst;
import com.vallenix.android.common.constant.FbUIConst;
import com.vallenix.android.common.constant.FbUrlConst;
import com.vallenix.android.common.logic.FbCacheLogic;
import com.vallenix.android.common.logic.FbCommonLogic;
import com.vallenix.android.common.logic.FbUserLogic;
import com.vallenix.android.common.util.FbStatistics;

/**
 * Hands the app's logic and constant singletons to the framework; the app's subclass sets
 * {@link #me} in its init.
 */
public abstract class FbSingletonFactory {
    protected static FbSingletonFactory me;

    /**
     * Returns null until a subclass assigns me, so calls before that fail with
     * NullPointerException when a getter is used.
     */
    public static FbSingletonFactory getInstance() {
        return me;
    }

    public abstract FbUserLogic getUserLogic();

    public abstract FbCommonLogic getCommonLogic();

    public abstract FbCacheLogic getCacheLogic();

    public abstract FbUIConst getUIConst();

    public abstract FbUrlConst getUrlConst();

    public abstract FbMiscConst getMiscConst();

    public abstract FbStatistics getStatistics();
}
