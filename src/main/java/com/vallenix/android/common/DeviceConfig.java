package com.vallenix.android.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

/**
 * Facts about the device. Safe to call from background threads.
 */
public class DeviceConfig {
    private static volatile DeviceConfig me;

    private volatile Context context;
    private volatile NetworkInfo networkInfo;

    private DeviceConfig() {
    }

    public static DeviceConfig getInstance() {
        if (me == null) {
            synchronized (DeviceConfig.class) {
                if (me == null) {
                    me = new DeviceConfig();
                }
            }
        }
        return me;
    }

    /**
     * Called by FbApplication.onCreate with the application context.
     */
    static void init(Context appContext) {
        DeviceConfig config = getInstance();
        config.context = appContext;
        config.networkInfo = null;
    }

    private Context getContext() {
        Context ctx = context;
        return ctx != null ? ctx : FbApplication.getInstance();
    }

    public int getPlatformCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Reads the active network again; the availability checks also do so on every call.
     */
    public void initNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
    }

    private NetworkInfo getNetworkInfo() {
        initNetworkInfo();
        return networkInfo;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWifiAvailable() {
        NetworkInfo info = getNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public String getDeviceId() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
