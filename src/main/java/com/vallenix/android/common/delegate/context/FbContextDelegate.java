/*
 * Gives activity and fragment delegates one shared implementation of dialog showing and
 * dismissing, local broadcasts and request cancellation, each reaching the activity through the
 * abstract getActivity. Dialogs are added by class, with the class name as tag. The add commits
 * asynchronously, so a pending map bridges the gap and lets a dismiss issued right after a show
 * still find the dialog. Both dialog methods return early once the activity is null or destroyed.
 */
package com.vallenix.android.common.delegate.context;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.vallenix.android.common.FbApplication;
import com.vallenix.android.common.activity.FbActivity;
import com.vallenix.android.common.broadcast.intent.BaseBroadcastIntent;
import com.vallenix.android.common.fragment.dialog.FbDialogFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * What activities and fragments share: dialogs, local broadcasts and the activity's requests.
 */
public abstract class FbContextDelegate {
    // Dialogs whose add transaction may not have run yet, by tag.
    private final Map<String, FbDialogFragment> pendingDialogs = new HashMap<String, FbDialogFragment>();

    /**
     * The activity behind this context; null when a fragment is not attached.
     */
    public abstract FbActivity getActivity();

    public boolean isActivityDestroyed() {
        FbActivity activity = getActivity();
        return activity == null || activity.isDestroyed();
    }

    public void showDialog(Class<? extends FbDialogFragment> dialogClass) {
        showDialog(dialogClass, null);
    }

    /**
     * Shows a new instance of the dialog class, tagged with the class name.
     */
    public void showDialog(Class<? extends FbDialogFragment> dialogClass, Bundle args) {
        if (isActivityDestroyed()) {
            return;
        }
        FbDialogFragment dialog;
        try {
            // newInstance needs a public no-argument constructor; without one the failure is
            // rethrown as IllegalArgumentException.
            dialog = dialogClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException("cannot create " + dialogClass, e);
        }
        if (args != null) {
            dialog.setArguments(args);
        }
        final String tag = dialogClass.getName();
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state, where a plain commit would throw.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(dialog, tag)
                .commitAllowingStateLoss();

        // The commit runs later on the main thread; until then the tag finds nothing.
        pendingDialogs.put(tag, dialog);
        final FbDialogFragment shown = dialog;
        // Queued on the main looper behind the transaction, so by the time it runs the tag lookup
        // can find the dialog. The identity check leaves in the map a newer dialog of the same
        // class that a later showDialog put there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (pendingDialogs.get(tag) == shown) {
                    pendingDialogs.remove(tag);
                }
            }
        });
    }

    /**
     * Dismisses the dialog of this class; nothing happens when none is showing.
     */
    public void dismissDialog(Class<? extends FbDialogFragment> dialogClass) {
        if (isActivityDestroyed()) {
            return;
        }
        String tag = dialogClass.getName();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Taking the entry out first means a dialog still waiting for its add is removed by a
        // second transaction, not by a tag lookup that would miss it.
        FbDialogFragment pending = pendingDialogs.remove(tag);
        if (pending != null) {
            // Queued after the add, so the dialog goes away as soon as it came.
            fm.beginTransaction().remove(pending).commitAllowingStateLoss();
            return;
        }
        Fragment fragment = fm.findFragmentByTag(tag);
        // The instanceof check also covers a null result, when no fragment carries the tag.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    public void sendLocalBroadcast(BaseBroadcastIntent broadcast) {
        LocalBroadcastManager.getInstance(FbApplication.getInstance()).sendBroadcast(broadcast.getWrappedIntent());
    }

    /**
     * Aborts the requests registered with the activity.
     */
    public void cancelRequests() {
        // Null when a fragment delegate is detached; there is then no request manager to reach,
        // and nothing happens.
        FbActivity activity = getActivity();
        if (activity != null) {
            activity.getRequestManager().cancelAll();
        }
    }
}
