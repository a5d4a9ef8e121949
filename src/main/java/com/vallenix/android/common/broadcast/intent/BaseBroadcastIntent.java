/*
 * Holds a single Intent. Subclasses add extras to it when sending, or read extras from it when
 * receiving, and getWrappedIntent hands it out.
 */
package com.vallenix.android.common.broadcast.intent;

import android.content.Intent;

/**
 * Wraps the Intent of a framework local broadcast: built for sending, or around a received one.
 */
public abstract class BaseBroadcastIntent {
    protected final Intent intent;

    protected BaseBroadcastIntent(String action) {
        intent = new Intent(action);
    }

    protected BaseBroadcastIntent(Intent received) {
        // The received intent is wrapped as is, so reads see its extras.
        intent = received;
    }

    public Intent getWrappedIntent() {
        return intent;
    }
}
