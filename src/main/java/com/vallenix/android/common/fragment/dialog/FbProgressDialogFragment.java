/*
 * Base for indeterminate progress dialogs whose message comes from the subclass. Cancellation is
 * routed from the DialogFragment callback into a no-argument onCancel hook, which by default sends
 * a local broadcast.
 */
package com.vallenix.android.common.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.vallenix.android.common.broadcast.intent.DialogCancelIntent;

/**
 * Cancelable progress dialog showing getMessage(). Cancelling it broadcasts a
 * DialogCancelIntent.
 */
public abstract class FbProgressDialogFragment extends FbDialogFragment {

    @Override
    protected Dialog innerCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getMessage());
        // Touches outside do not cancel, which leaves the back key as the user's way to cancel; a
        // dismiss, such as dismissDialog from a loader, does not call onCancel and sends no
        // broadcast.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    protected abstract String getMessage();

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        onCancel();
    }

    protected void onCancel() {
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .sendBroadcast(new DialogCancelIntent(this).getWrappedIntent());
        }
    }
}
