/*
 * Holds the app-wide settings behind a static reference that stays null until the app's subclass
 * assigns me, which FbApplication.onCreate triggers first through initAppConfig.
 */
package com.vallenix.android.common;

import com.vallenix.android.common.activity.FbActivity;

/**
 * App-wide settings; the app's subclass sets {@link #me} in its init.
 */
public abstract class FbAppConfig {
    /**
     * Assigned once by the subclass; getInstance returns null before that.
     */
    protected static FbAppConfig me;

    public static FbAppConfig getInstance() {
        return me;
    }

    public abstract String getAppIndentity();

    public abstract Class<? extends FbActivity> getLoginActivityClass();

    /**
     * May return null.
     */
    public abstract Class<? extends FbActivity> getHomeActivityClass();

    /**
     * May return null.
     */
    public abstract Class<? extends FbActivity> getImageActivityClass();

    public abstract boolean isNotOnline();

    public abstract boolean isVallenix();
}
