/*
 * Stand-in for the app's native media engine (libengine.so). stubs/engine/engine.c forwards
 * every native method of com.vallenix.truman.engine.{Live, OfflinePlay, Registry} to the static
 * methods here. create() hands out a handle that the app object keeps (nativeLive /
 * nativeOfflinePlay) and passes back on every call; the work is done by LiveEngine and
 * ReplayEngine.
 */
package standin.engine;

import com.vallenix.truman.data.Ticket;
import com.vallenix.truman.engine.Callback;
import com.vallenix.truman.engine.StorageCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class Engine {
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, Object> ENGINES = new ConcurrentHashMap<Long, Object>();

    /** Contexts of the screens that play (Registry). */
    private static volatile Object liveContext;
    private static volatile Object offlinePlayContext;

    private Engine() {
    }

    private static long add(Object engine) {
        long handle = NEXT_HANDLE.getAndIncrement();
        ENGINES.put(handle, engine);
        return handle;
    }

    private static LiveEngine live(long handle) {
        Object engine = ENGINES.get(handle);
        return engine instanceof LiveEngine ? (LiveEngine) engine : null;
    }

    private static ReplayEngine replay(long handle) {
        Object engine = ENGINES.get(handle);
        return engine instanceof ReplayEngine ? (ReplayEngine) engine : null;
    }

    // Live

    public static long liveCreate() {
        return add(new LiveEngine());
    }

    public static void liveRegisterCallback(long handle, Object callback) {
        LiveEngine engine = live(handle);
        if (engine != null) {
            engine.setCallback((Callback) callback);
        }
    }

    public static int liveInit(long handle) {
        return live(handle) != null ? 0 : -1;
    }

    public static int liveEnterRoom(long handle, Object ticket) {
        LiveEngine engine = live(handle);
        return engine != null ? engine.enterRoom((Ticket) ticket) : -1;
    }

    public static int liveApplyMic(long handle) {
        LiveEngine engine = live(handle);
        return engine != null ? engine.applyMic() : -1;
    }

    public static int liveRevokeMic(long handle, int seatIndex) {
        LiveEngine engine = live(handle);
        return engine != null ? engine.revokeMic(seatIndex) : -1;
    }

    public static int liveGetSpeechLevel(long handle) {
        LiveEngine engine = live(handle);
        return engine != null ? engine.getSpeechLevel() : 0;
    }

    public static void liveDispose(long handle) {
        Object engine = ENGINES.remove(handle);
        if (engine instanceof LiveEngine) {
            ((LiveEngine) engine).dispose();
        }
    }

    // OfflinePlay

    public static long offlineCreate() {
        return add(new ReplayEngine());
    }

    public static int offlineInit(long handle) {
        return replay(handle) != null ? 0 : -1;
    }

    public static void offlineRegisterCallback(long handle, Object callback) {
        ReplayEngine engine = replay(handle);
        if (engine != null) {
            engine.setCallback((Callback) callback);
        }
    }

    public static void offlineRegisterStorageCallback(long handle, Object storage) {
        ReplayEngine engine = replay(handle);
        if (engine != null) {
            engine.setStorage((StorageCallback) storage);
        }
    }

    public static int offlineOpenMedia(long handle, Object ticket) {
        ReplayEngine engine = replay(handle);
        return engine != null ? engine.openMedia((Ticket) ticket) : -1;
    }

    public static int offlinePlay(long handle) {
        ReplayEngine engine = replay(handle);
        return engine != null ? engine.play() : -1;
    }

    public static int offlinePause(long handle) {
        ReplayEngine engine = replay(handle);
        return engine != null ? engine.pause() : -1;
    }

    public static int offlineSeek(long handle, int seconds) {
        ReplayEngine engine = replay(handle);
        return engine != null ? engine.seek(seconds) : -1;
    }

    public static int offlineGetPlayProgress(long handle) {
        ReplayEngine engine = replay(handle);
        return engine != null ? engine.getPlayProgress() : 0;
    }

    public static int offlineCloseMedia(long handle) {
        ReplayEngine engine = replay(handle);
        return engine != null ? engine.closeMedia() : -1;
    }

    public static void offlineDispose(long handle) {
        Object engine = ENGINES.remove(handle);
        if (engine instanceof ReplayEngine) {
            ((ReplayEngine) engine).dispose();
        }
    }

    // Registry

    public static void registerLive(Object context) {
        liveContext = context;
    }

    public static void unRegisterLive() {
        liveContext = null;
    }

    public static void registerOfflinePlay(Object context) {
        offlinePlayContext = context;
    }

    public static void unRegisterOfflinePlay() {
        offlinePlayContext = null;
    }
}
