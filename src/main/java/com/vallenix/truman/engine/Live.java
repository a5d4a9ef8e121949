/*
 * Java side of a native live engine. The constructor stores the handle returned by create, and all
 * other methods are native calls whose results come from outside Java.
 */
package com.vallenix.truman.engine;

import com.vallenix.truman.data.Ticket;

public class Live {
    private final long nativeLive;

    private static native long create();

    public Live() {
        nativeLive = create();
    }

    public native void registerCallback(final Callback callback);

    public native int init();

    public native int enterRoom(final Ticket ticket);

    public native int applyMic();

    public native int revokeMic(int seatIndex);

    public native int getSpeechLevel();

    public native void dispose();

}
