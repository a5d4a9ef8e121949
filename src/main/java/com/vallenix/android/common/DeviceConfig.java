/*
 * A singleton that answers device questions through Android APIs: the SDK level, the connectivity
 * of the active network, and the ANDROID_ID. The network checks ask ConnectivityManager on every
 * call and keep no state, which is why initNetworkInfo is empty. Every method except
 * getPlatformCode reaches the application through FbApplication.getInstance, which is set in that
 * class's constructor.
 */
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
    private static final DeviceConfig INSTANCE = new DeviceConfig();

    private DeviceConfig() {
    }

    public static DeviceConfig getInstance() {
        return INSTANCE;
    }

    public int getPlatformCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Nothing to refresh: the availability checks read the active network on every call.
     */
    public void initNetworkInfo() {
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) FbApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when there is no active network; both checks treat that as unavailable.
        return cm.getActiveNetworkInfo();
    }

    public boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public boolean isWifiAvailable() {
        NetworkInfo info = activeNetwork();
        // Being connected is not enough: the active network must also be of wifi type, so a device
        // on mobile data alone returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public String getDeviceId() {
        // Reads ANDROID_ID from secure settings through the application's content resolver.
        return Settings.Secure.getString(FbApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
