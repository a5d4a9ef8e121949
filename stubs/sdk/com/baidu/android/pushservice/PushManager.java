/*
 * Stand-in for the Baidu push SDK's PushManager, which cannot be had here.
 * startWork / stopWork only record whether push is on, the login type, the key and the context;
 * nothing is pushed. Tests read the state through the static getters below.
 */
package com.baidu.android.pushservice;

import android.content.Context;

import com.vallenix.android.common.util.L;

public class PushManager {
    private static final String TAG = "PushManager";

    private static boolean working = false;
    private static int loginType = -1;
    private static String apiKey = null;
    private static Context context = null;

    public static synchronized void startWork(Context context, int type, String key) {
        L.d(TAG, "startWork type " + type + " key " + key);
        working = true;
        loginType = type;
        apiKey = key;
        PushManager.context = context;
    }

    public static synchronized void stopWork(Context context) {
        L.d(TAG, "stopWork");
        // Only the flag is cleared and the context argument goes unused, whereas the SDK uses the
        // context to stop its push service.
        working = false;
    }

    // ---- read by tests ----

    public static synchronized boolean isWorking() {
        return working;
    }

    /** Login type of the last startWork, -1 before any. */
    public static synchronized int getLoginType() {
        return loginType;
    }

    /** Key of the last startWork, null before any. */
    public static synchronized String getApiKey() {
        return apiKey;
    }

    /** Context of the last startWork, null before any. */
    public static synchronized Context getContext() {
        return context;
    }
}
