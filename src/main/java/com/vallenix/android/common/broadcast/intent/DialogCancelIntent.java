/*
 * Pairs the dialog-cancelled action with DialogIntent's owner and dialog-class extras; the Intent
 * constructor wraps a received one for match.
 */
package com.vallenix.android.common.broadcast.intent;

import android.content.Intent;

import com.vallenix.android.common.constant.FbBroadcastConst;
import com.vallenix.android.common.fragment.dialog.FbDialogFragment;

/**
 * Sent when a progress dialog is cancelled.
 */
public class DialogCancelIntent extends DialogIntent {

    public DialogCancelIntent(FbDialogFragment dialog) {
        super(FbBroadcastConst.ACTION_DIALOG_CANCELED, dialog);
    }

    public DialogCancelIntent(Intent received) {
        super(received);
    }
}
