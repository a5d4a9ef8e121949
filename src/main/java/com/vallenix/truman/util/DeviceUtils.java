/*
 * Offers a heuristic emulator check that matches well-known emulator markers in the
 * android.os.Build fields.
 */
package com.vallenix.truman.util;

import android.content.Context;
import android.os.Build;

public class DeviceUtils {

    /**
     * Guesses from the build properties whether this runs in an emulator.
     */
    public static boolean isEmulator(Context ctx) {
        // String.valueOf turns a null Build field into "null", so the string tests below never
        // throw.
        String fingerprint = String.valueOf(Build.FINGERPRINT);
        String model = String.valueOf(Build.MODEL);
        String hardware = String.valueOf(Build.HARDWARE);
        String product = String.valueOf(Build.PRODUCT);
        // Any single match is enough, except brand and device, which must both start with
        // "generic". A device with none of these markers returns false.
        return fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator")
                || model.contains("google_sdk") || model.contains("Emulator")
                || model.contains("Android SDK built for")
                || hardware.equals("goldfish") || hardware.equals("ranchu")
                || product.contains("sdk") || product.contains("emulator")
                || product.contains("simulator")
                || String.valueOf(Build.MANUFACTURER).contains("Genymotion")
                || (String.valueOf(Build.BRAND).startsWith("generic")
                        && String.valueOf(Build.DEVICE).startsWith("generic"));
    }
}
