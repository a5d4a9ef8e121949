/*
 * Action names used for local broadcasts and BroadcastConfig filters; they are only ever compared
 * for equality.
 */
package com.vallenix.android.common.constant;

/**
 * Local broadcast actions of the framework.
 */
public interface FbBroadcastConst {
    String ACTION_DIALOG_BUTTON_CLICKED = "DIALOG_BUTTON_CLICKED";
    String ACTION_DIALOG_CANCELED = "DIALOG_CANCELED";
    String ACTION_KILL_ACTIVITY = "KILL_ACTIVITY";
}
