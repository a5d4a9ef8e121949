/*
 * An Application base that records itself in a static field as soon as it is constructed. It then
 * runs the init hooks in a fixed order and starts the notify service once the runtime exists.
 */
package com.vallenix.android.common;

import android.app.Application;

/**
 * Base application. Sets up the app's singletons through the four init hooks, then starts the
 * notify (push) service; onTerminate stops it again.
 */
public abstract class FbApplication extends Application {
    private static FbApplication me;

    public FbApplication() {
        // Set in the constructor rather than in onCreate, so getInstance works from the moment the
        // process creates the application.
        me = this;
    }

    public static FbApplication getInstance() {
        return me;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Order matters: the data source may read config, factory and runtime.
        initAppConfig();
        initSingletonFactory();
        initRuntime();
        initDataSource();

        // This must come after initRuntime, because FbRuntime.getInstance stays null until that
        // hook sets it.
        FbRuntime.getInstance().startNotifyService();
    }

    @Override
    public void onTerminate() {
        FbRuntime.getInstance().stopNotifyService();
        super.onTerminate();
    }

    public abstract void initAppConfig();

    public abstract void initSingletonFactory();

    public abstract void initRuntime();

    public abstract void initDataSource();
}
