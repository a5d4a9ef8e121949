/*
 * Stand-in for the Alipay SDK's PayTask (billing), which cannot be had here.
 * Billing answers unpaid: pay() returns status 6001 (user cancelled) in the SDK's result format
 * "resultStatus={..};memo={..};result={..}" unless a test calls setResultStatus ("9000" = paid,
 * "4000" = failed). The order string of the last pay() is kept for tests.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import com.vallenix.android.common.util.L;

public class PayTask {
    private static final String TAG = "PayTask";

    private static String resultStatus = "6001";
    private static String lastOrderInfo;

    private final Activity activity;

    public PayTask(Activity activity) {
        // The activity is only used for its class name in the log, whereas the SDK needs it to
        // start its pay screen.
        this.activity = activity;
    }

    /** Answers at once with the result string (the SDK would first show its pay screen). */
    public String pay(String orderInfo) {
        String status;
        synchronized (PayTask.class) {
            status = resultStatus;
            lastOrderInfo = orderInfo;
        }
        L.d(TAG, "pay from " + (activity == null ? null : activity.getClass().getName())
                + ": " + orderInfo + " -> " + status);
        // On success the SDK echoes the order with success="true"; otherwise the result is empty.
        String result = "9000".equals(status) ? orderInfo + "&success=\"true\"" : "";
        return "resultStatus={" + status + "};memo={" + memo(status) + "};result={" + result + "}";
    }

    private static String memo(String status) {
        if ("9000".equals(status)) {
            return "payment succeeded";
        } else if ("6001".equals(status)) {
            return "user cancelled";
        } else {
            return "payment failed";
        }
    }

    // ---- for tests only ----

    /** resultStatus of every later pay(): "6001" (the default), "4000", or "9000" = paid. */
    public static synchronized void setResultStatus(String status) {
        resultStatus = status;
    }

    /** The order string the last pay() was given, or null. */
    public static synchronized String getLastOrderInfo() {
        return lastOrderInfo;
    }

    /** Forgets the last order and answers "6001" again. */
    public static synchronized void reset() {
        lastOrderInfo = null;
        resultStatus = "6001";
    }
}
