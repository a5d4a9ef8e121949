/*
 * Stand-in for the WeChat SDK's WXAPIFactory (com.tencent.mm.sdk, billing), which cannot be had
 * here. Billing answers unpaid: a pay request is answered with errCode -2 (user cancelled) unless
 * a test calls setPayErrCode (0 = paid, -1 = error). The app ids passed to registerApp are
 * recorded for tests.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    private static int payErrCode = -2;
    private static final List<String> registeredAppIds = new ArrayList<String>();

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    /**
     * checkSignature is ignored, where the SDK uses it to check the installed WeChat app's
     * signature; every call gives a new object that never talks to WeChat.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApiStandIn(context, appId);
    }

    // ---- for tests only ----

    /** errCode of the answer to every later pay request: -2 (the default), -1, or 0 = paid. */
    public static synchronized void setPayErrCode(int errCode) {
        payErrCode = errCode;
    }

    static synchronized int getPayErrCode() {
        return payErrCode;
    }

    static synchronized void recordRegistration(String appId) {
        registeredAppIds.add(appId);
    }

    /** The app ids passed to registerApp, oldest first. */
    public static synchronized List<String> getRegisteredAppIds() {
        return new ArrayList<String>(registeredAppIds);
    }

    /** Forgets the registrations and answers pay requests with -2 again. */
    public static synchronized void reset() {
        registeredAppIds.clear();
        payErrCode = -2;
    }
}
