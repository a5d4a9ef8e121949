/*
 * Base class for app analytics. Subclasses supply getCourseSet, and logEvent forwards each event
 * to MobclickAgent with the context given at construction. The empty nested classes are for apps
 * to extend with their constant names.
 */
package com.vallenix.android.common.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

/**
 * Base of the app's statistics: events go to the analytics SDK.
 */
public abstract class FbStatistics {

    /** Holders of page name constants; apps extend them. */
    public static class FbStatPage {
    }

    /** Holders of label constants; apps extend them. */
    public static class FbStatLabel {
    }

    /** Holders of category constants; apps extend them. */
    public static class FbStatCategory {
    }

    private Context context;

    public FbStatistics(Context context) {
        this.context = context;
    }

    protected abstract String getCourseSet();

    /**
     * Sends one event: the action is the event id, the label its value. The category only groups
     * the app's calls.
     */
    public void logEvent(String category, String action, String label) {
        // Only action and label reach the SDK; category is not sent.
        MobclickAgent.onEvent(context, action, label);
    }
}
