/*
 * Java face of the native replay player. The constructor gets a native handle from create and
 * keeps it in nativeOfflinePlay, and all other work runs in native code. Events return through
 * Callback.post, and file data is read through the StorageCallback that is registered.
 */
package com.vallenix.truman.engine;

import com.vallenix.truman.data.Ticket;

/**
 * Replay engine: plays a downloaded (or downloading) episode read through a StorageCallback.
 * seek and getPlayProgress work in seconds.
 */
public class OfflinePlay {
    private final long nativeOfflinePlay;

    /**
     * A native call, so the engine library must already be loaded, which Registry's static block
     * does.
     */
    private static native long create();

    public OfflinePlay() {
        nativeOfflinePlay = create();
    }

    public native int init();

    public native void registerCallback(final Callback callback);

    public native void registerStorageCallback(final StorageCallback storageCallback);

    public native int openMedia(final Ticket ticket);

    public native int play();

    public native int pause();

    public native int seek(int seconds);

    public native int getPlayProgress();

    public native int closeMedia();

    public native void dispose();

}
