/*
 * Native calls that register and unregister the context of the live and replay screens with the
 * engine.
 */
package com.vallenix.truman.engine;

import android.content.Context;

/**
 * Loads the engine library and hands it the context of the playing screen. Both players create
 * it before their Live or OfflinePlay.
 */
public class Registry {
    static {
        // Runs once, when the class is first used, so creating a Registry loads the library before
        // any native method is called.
        System.loadLibrary("engine");
    }

    public native void registerLive(Context context);

    public native void unRegisterLive();

    public native void registerOfflinePlay(Context context);

    public native void unRegisterOfflinePlay();

}
