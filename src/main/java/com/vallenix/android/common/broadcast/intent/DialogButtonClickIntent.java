/*
 * Pairs the dialog-button-clicked action with DialogIntent's owner and dialog-class extras; the
 * Intent constructor wraps a received broadcast so that match can be called.
 */
package com.vallenix.android.common.broadcast.intent;

import android.content.Intent;

import com.vallenix.android.common.constant.FbBroadcastConst;
import com.vallenix.android.common.fragment.dialog.FbDialogFragment;

/**
 * Sent when the positive button of an alert dialog is clicked.
 */
public class DialogButtonClickIntent extends DialogIntent {

    public DialogButtonClickIntent(FbDialogFragment dialog) {
        super(FbBroadcastConst.ACTION_DIALOG_BUTTON_CLICKED, dialog);
    }

    public DialogButtonClickIntent(Intent received) {
        super(received);
    }
}
