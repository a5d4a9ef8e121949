/*
 * Click listener that finds the activity behind a possibly wrapped context and triggers its back
 * handling; when no activity is found, the click does nothing.
 */
package com.vallenix.android.common.ui.listener;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/**
 * Default back action of a bar's back control: behaves like the back key of the activity.
 */
public class OnBackClickListener implements View.OnClickListener {

    private final Context context;

    public OnBackClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        Activity activity = findActivity(context);
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    private static Activity findActivity(Context context) {
        Context ctx = context;
        // Unwraps ContextWrapper layers, such as a ContextThemeWrapper around the activity, until
        // an Activity turns up. Reaching a context that is not a wrapper ends the walk with null.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return null;
    }
}
