/*
 * Gives the common framework the app's own user logic, constant holders and statistics through one
 * factory singleton. init creates the factory once, using double-checked locking on the base
 * class, and stores it in the base's shared field. The user-logic, constant and statistics getters
 * hand back each type's own singleton through its getInstance, so the factory holds no objects
 * itself. The constant getters narrow their return types to the app's classes, so callers that
 * hold this type need no cast.
 */
package com.vallenix.truman;

import com.vallenix.android.common.logic.FbCacheLogic;
import com.vallenix.android.common.logic.FbCommonLogic;
import com.vallenix.android.common.logic.FbUserLogic;
import com.vallenix.android.common.singleton.FbSingletonFactory;
import com.vallenix.android.common.util.FbStatistics;
import com.vallenix.truman.constant.MiscConst;
import com.vallenix.truman.constant.UIConst;
import com.vallenix.truman.constant.UrlConst;
import com.vallenix.truman.logic.UserLogic;
import com.vallenix.truman.util.Statistics;

public class SingletonFactory extends FbSingletonFactory {
    private SingletonFactory() {
    }

    public static void init() {
        if (me == null) {
            synchronized (FbSingletonFactory.class) {
                if (me == null) {
                    me = new SingletonFactory();
                }
            }
        }
    }

    @Override
    public FbUserLogic getUserLogic() {
        return UserLogic.getInstance();
    }

    @Override
    public FbCommonLogic getCommonLogic() {
        return null;
    }

    @Override
    public FbCacheLogic getCacheLogic() {
        return null;
    }

    @Override
    public UIConst getUIConst() {
        return UIConst.getInstance();
    }

    @Override
    public UrlConst getUrlConst() {
        return UrlConst.getInstance();
    }

    @Override
    public MiscConst getMiscConst() {
        return MiscConst.getInstance();
    }

    @Override
    public FbStatistics getStatistics() {
        return Statistics.getInstance();
    }
}
