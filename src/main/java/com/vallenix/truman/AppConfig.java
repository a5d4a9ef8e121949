/*
 * Supplies app-wide settings to the common framework as a lazily created singleton, stored in the
 * base class's shared static field. Nearly every value comes from the generated build constants,
 * so behaviour changes per build flavor. init must run before getInstance, which only casts
 * whatever the base holds.
 */
package com.vallenix.truman;

import com.vallenix.android.common.FbAppConfig;
import com.vallenix.android.common.activity.FbActivity;
import com.vallenix.truman.activity.LoginActivity;
import com.vallenix.truman.data.course.CourseSet;

public class AppConfig extends FbAppConfig {
    private AppConfig() {
    }

    public static void init() {
        // Double-checked locking: the inner check stops two threads that both passed the outer
        // check from each creating an instance.
        if (me == null) {
            synchronized (FbAppConfig.class) {
                if (me == null) {
                    me = new AppConfig();
                }
            }
        }
    }

    public static AppConfig getInstance() {
        return (AppConfig) FbAppConfig.getInstance();
    }

    @Override
    public String getAppIndentity() {
        // The identity is the course-set prefix, for example "gwy" with the current build
        // constants.
        return getCourseSet().getPrefix();
    }

    @Override
    public Class<? extends FbActivity> getLoginActivityClass() {
        return LoginActivity.class;
    }

    @Override
    public Class<? extends FbActivity> getHomeActivityClass() {
        return null;
    }

    @Override
    public Class<? extends FbActivity> getImageActivityClass() {
        return null;
    }

    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    @Override
    public boolean isNotOnline() {
        return isDebug();
    }

    @Override
    public boolean isVallenix() {
        return true;
    }

    public CourseSet getCourseSet() {
        // Returns a new object on each call, built from the build-time id and prefix.
        return new CourseSet(
                BuildConfig.COURSE_SET_ID,
                BuildConfig.COURSE_SET_PREFIX
        );
    }

    public String getBdServiceTestApiKey() {
        // The test key is the same value as the production key.
        return getBdServiceApiKey();
    }

    public String getBdServiceApiKey() {
        return BuildConfig.BD_SERVICE_API_KEY;
    }

    public static String getChannel() {
        return BuildConfig.FLAVOR_channel;
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static final String BUGLY_APPID = "YOUR_BUGLY_APP_ID";
    public static final int BUGLY_DEBUG_REPORT_DELAY = 0;
    /**
     * 60 * 1000 gives 60000, used as the crash-report delay in release builds; debug builds use 0.
     */
    public static final int BUGLY_RELEASE_REPORT_DELAY = 60 * 1000;
    public static final int APPLICATION_INIT_DEALY_TIME = 5;
    public static final boolean DEBUG = BuildConfig.DEBUG;
    public static final int DOWNLOAD_MAX_THREAD = 3;
    public static boolean isOnlineServer() {
        // This is a substring match, so any server flavor containing "online" counts; the current
        // value "online" gives true.
        return BuildConfig.FLAVOR_server.contains("online");
    }
}
