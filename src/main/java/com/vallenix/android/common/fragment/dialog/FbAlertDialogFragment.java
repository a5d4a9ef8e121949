/*
 * Alert dialog base whose title, message and button labels come from overridable getters, read
 * once when the dialog is built. The positive click is published through the local broadcast
 * manager as a DialogButtonClickIntent built from this fragment, so a receiver can react without
 * holding a listener.
 */
package com.vallenix.android.common.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.vallenix.android.common.R;
import com.vallenix.android.common.broadcast.intent.DialogButtonClickIntent;

/**
 * Alert dialog with a message and up to two buttons. A click on the positive button broadcasts
 * a DialogButtonClickIntent; the negative button only closes the dialog.
 */
public abstract class FbAlertDialogFragment extends FbDialogFragment {

    @Override
    protected Dialog innerCreateDialog(Bundle savedInstanceState) {
        // Built on the current activity, so the fragment must be attached here; AlertDialog
        // buttons dismiss the dialog after their listener runs, which is why the negative button
        // needs none.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitle())
                .setMessage(getMessage())
                .setPositiveButton(getPositiveButtonLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositiveButtonClick();
                    }
                })
                .setNegativeButton(getNegativeButtonLabel(), null)
                .create();
    }

    /**
     * null means no title.
     */
    protected String getTitle() {
        return null;
    }

    protected abstract String getMessage();

    /**
     * null means no positive button.
     */
    protected String getPositiveButtonLabel() {
        return getString(R.string.ok);
    }

    /**
     * null means no negative button.
     */
    protected String getNegativeButtonLabel() {
        return getString(R.string.cancel);
    }

    protected void onPositiveButtonClick() {
        // The click can arrive after the fragment is detached; getActivity is then null and no
        // broadcast is sent.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .sendBroadcast(new DialogButtonClickIntent(this).getWrappedIntent());
        }
    }
}
