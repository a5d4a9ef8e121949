/*
 * Stores an owner token and the dialog's class name as extras. match compares both with a given
 * activity and dialog class, so a listener acts only on its own dialog.
 */
package com.vallenix.android.common.broadcast.intent;

import android.app.Activity;
import android.content.Intent;

import com.vallenix.android.common.activity.FbActivity;
import com.vallenix.android.common.fragment.dialog.FbDialogFragment;

/**
 * A broadcast about a dialog. It names the dialog class and the activity that shows it, because
 * every activity listening for the action receives it.
 */
public abstract class DialogIntent extends BaseBroadcastIntent {
    private static final String KEY_OWNER = "dialog.owner";
    private static final String KEY_DIALOG = "dialog.class";

    protected DialogIntent(String action, FbDialogFragment dialog) {
        super(action);
        intent.putExtra(KEY_OWNER, ownerToken(dialog.getActivity()));
        intent.putExtra(KEY_DIALOG, dialog.getClass().getName());
    }

    protected DialogIntent(Intent received) {
        super(received);
    }

    public boolean match(FbActivity activity, Class<? extends FbDialogFragment> dialogClass) {
        String owner = intent.getStringExtra(KEY_OWNER);
        // A dialog with no activity stores a null owner, and that never matches.
        return owner != null
                && owner.equals(ownerToken(activity))
                && dialogClass.getName().equals(intent.getStringExtra(KEY_DIALOG));
    }

    private static String ownerToken(Activity activity) {
        if (activity == null) {
            return null;
        }
        // The class name plus the identity hash, for example com.x.HomeActivity@123456; the hash
        // tells two live instances of the same activity class apart.
        return activity.getClass().getName() + "@" + System.identityHashCode(activity);
    }
}
