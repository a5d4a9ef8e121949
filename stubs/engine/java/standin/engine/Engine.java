/*
 * Stand-in for the app's native media engine (libengine.so): the handles. stubs/engine/engine.c
 * asks create() for the handle an app object keeps (nativeLive / nativeOfflinePlay) and on every
 * later call looks its LiveEngine or ReplayEngine up here, then calls that engine's method.
 */
package standin.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

final class Engine {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, EngineBase> ENGINES = new ConcurrentHashMap<Long, EngineBase>();

    private Engine() {
    }

    static long create(boolean live) {
        long handle = NEXT_HANDLE.getAndIncrement();
        ENGINES.put(handle, live ? new LiveEngine() : new ReplayEngine());
        return handle;
    }

    /** The engine of a handle; null once disposed. */
    static EngineBase get(long handle) {
        return ENGINES.get(handle);
    }

    static void dispose(long handle) {
        EngineBase engine = ENGINES.remove(handle);
        if (engine != null) {
            engine.dispose();
        }
    }
}
