/*
 * getBdServiceApiKey returns the test key when AppConfig.isNotOnline() is true and the online key
 * otherwise. getBdPushKey joins its two arguments, e.g. "c1" and "u2" give "BDc1:u2".
 */
package com.vallenix.truman.util;

import com.vallenix.truman.AppConfig;

public class TrumanUtils {
    public static String getBdServiceApiKey() {
        final AppConfig appConfig = AppConfig.getInstance();
        if (appConfig.isNotOnline()) {
            return appConfig.getBdServiceTestApiKey();
        }
        return appConfig.getBdServiceApiKey();
    }

    public static String getBdPushKey(String channelId, String userId) {
        return String.format("BD%s:%s", channelId, userId);
    }
}
