/*
 * Base dialog fragment whose onCreateDialog only forwards to innerCreateDialog, which makes
 * building the dialog a required override; getFbActivity returns the host cast to FbActivity, or
 * null when detached.
 */
package com.vallenix.android.common.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.vallenix.android.common.activity.FbActivity;

/**
 * Base dialog fragment; subclasses build the dialog in innerCreateDialog.
 */
public abstract class FbDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return innerCreateDialog(savedInstanceState);
    }

    protected abstract Dialog innerCreateDialog(Bundle savedInstanceState);

    public FbActivity getFbActivity() {
        return (FbActivity) getActivity();
    }
}
