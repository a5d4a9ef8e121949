/*
 * Gives layout sizes read from app resources, plus notification settings that FbUIConst expects
 * through a lazily made singleton. The size fields are filled when the class first loads, from
 * TrumanApplication's resources, so the application object must exist before any access. The
 * overrides supply a notification icon but no default title and no text resource for new-version
 * notices.
 */
package com.vallenix.truman.constant;

import com.vallenix.android.common.constant.FbUIConst;
import com.vallenix.truman.R;
import com.vallenix.truman.TrumanApplication;

public class UIConst extends FbUIConst {
    /**
     * getDimensionPixelSize turns each dimen resource into whole pixels for the current screen
     * when the class loads. The fields are not final, so other code can change them.
     */
    public static int HEIGHT_BAR = TrumanApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.bar_height);

    public static int MARGIN_SMALL = TrumanApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.margin_small);
    public static int MARGIN_NORMAL = TrumanApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.margin_normal);
    public static int MARGIN_BIG = TrumanApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.margin_big);
    public static int MARGIN_EDGE = TrumanApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.margin_edge);

    public static int ADAPTER_UPDATE_MIN_INTERVAL_TIME = 500;

    private UIConst() {}

    private static UIConst me;

    public static UIConst getInstance() {
        // The first call creates the instance inside a lock on the class. Later calls return the
        // cached one.
        if (me == null) {
            synchronized(UIConst.class) {
                if (me == null) {
                    me = new UIConst();
                }
            }
        }
        return me;
    }

    @Override
    public String getDefaultNotificationTitle() {
        // Returns null, so this class gives no default notification title of its own.
        return null;
    }

    @Override
    public int notificationTextNewVersion(boolean forceUpdate) {
        // Returns 0 for both forceUpdate values, so no text resource id is supplied for
        // new-version notices.
        return 0;
    }

    @Override
    public int notificationIconId() {
        return R.drawable.notification_icon;
    }

}
