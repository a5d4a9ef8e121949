/*
 * The callback interface that a BroadcastConfig dispatches to, and that FbActivity implements.
 */
package com.vallenix.android.common.broadcast;

import android.content.Intent;

/**
 * Receives the local broadcasts a {@link BroadcastConfig} was configured for.
 */
public interface BroadcastListener {
    void onBroadcast(Intent intent);
}
