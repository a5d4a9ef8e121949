/*
 * Tracks one activity's running apis: AbstractApi.call registers each one, deliver unregisters it,
 * and cancelAll aborts whatever is left. The set keeps registration order and ignores a second
 * registration of the same api.
 */
package com.vallenix.android.common.network;

import com.vallenix.android.common.network.api.AbstractApi;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The running apis of one activity, so they can be aborted together when it goes away.
 */
public class RequestManager {
    private final Set<AbstractApi> apis = new LinkedHashSet<AbstractApi>();

    public synchronized void register(AbstractApi api) {
        apis.add(api);
    }

    public synchronized void unregister(AbstractApi api) {
        apis.remove(api);
    }

    /**
     * Aborts every registered api; their syncCall throws RequestAbortedException.
     */
    public void cancelAll() {
        List<AbstractApi> running;
        // The set is copied and emptied under the lock, and cancel runs outside it, so aborting
        // requests never holds the monitor that register and unregister need.
        synchronized (this) {
            running = new ArrayList<AbstractApi>(apis);
            apis.clear();
        }
        for (AbstractApi api : running) {
            api.cancel();
        }
    }
}
