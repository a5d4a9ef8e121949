/*
 * Resolves colour resources with ContextCompat, which uses the context's theme on newer platforms
 * and throws for an unknown id.
 */
package com.vallenix.android.common.theme;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ThemeUtils {

    /**
     * @return the colour value of a colour resource
     */
    public static int processColor(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }
}
