/*
 * Builds toasts on the application context instead of the caller's, so the toast holds no
 * reference to the activity that showed it; the resource variant resolves its text through the
 * caller's context first.
 */
package com.vallenix.android.common.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts made with the application context, so a toast may outlive the screen that showed it.
 */
public class FbToast {

    public static Toast makeText(Context context, int resId, int duration) {
        // getText returns a CharSequence, so any styling in the string resource is kept.
        return makeText(context, context.getText(resId), duration);
    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context.getApplicationContext(), text, duration);
    }
}
