/*
 * An abstract source of the notification title, text and icon for the app's subclass; the int
 * results are Android resource ids.
 */
package com.vallenix.android.common.constant;

public abstract class FbUIConst {

    public abstract String getDefaultNotificationTitle();

    /**
     * @return string resource id of the new-version notification text
     */
    public abstract int notificationTextNewVersion(boolean forceUpdate);

    /**
     * @return drawable resource id of the notification icon
     */
    public abstract int notificationIconId();
}
