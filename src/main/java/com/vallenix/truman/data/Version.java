/*
 * Version check answer with no logic of its own: min and current stay strings for the caller to
 * compare, and url is the APK to fetch.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

/**
 * Latest app version: the minimum supported one, the current one and the APK url.
 */
public class Version extends BaseData {
    private String min;
    private String current;
    private String url;

    public String getMin() {
        return min;
    }

    public String getCurrent() {
        return current;
    }

    public String getUrl() {
        return url;
    }
}
