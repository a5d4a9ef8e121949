/*
 * Maps each action to an ordered set of listeners, then builds one receiver whose filter holds
 * every configured action and registers it with LocalBroadcastManager. Actions must be added
 * before register, because the filter is built from the actions present at that moment. A listener
 * added later for an action that is already filtered is still called, since dispatch reads the
 * live map.
 */
package com.vallenix.android.common.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Local broadcast actions and who listens to each. One receiver, registered through
 * LocalBroadcastManager, dispatches every configured action to its listeners.
 */
public class BroadcastConfig {
    /**
     * Insertion order is kept, so listeners run in the order they were added; a listener added
     * twice for one action is kept once.
     */
    private final Map<String, Set<BroadcastListener>> listeners = new LinkedHashMap<String, Set<BroadcastListener>>();
    private BroadcastReceiver receiver;

    public BroadcastConfig addConfig(String action, BroadcastListener listener) {
        Set<BroadcastListener> set = listeners.get(action);
        if (set == null) {
            set = new LinkedHashSet<BroadcastListener>();
            listeners.put(action, set);
        }
        set.add(listener);
        return this;
    }

    public void register(Context context) {
        IntentFilter filter = new IntentFilter();
        for (String action : listeners.keySet()) {
            filter.addAction(action);
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter admits only configured actions, so the lookup finds a set for every
                // delivered intent.
                for (BroadcastListener listener : listeners.get(intent.getAction())) {
                    listener.onBroadcast(intent);
                }
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public void unregister(Context context) {
        if (receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            // Cleared so that a second unregister does nothing.
            receiver = null;
        }
    }
}
