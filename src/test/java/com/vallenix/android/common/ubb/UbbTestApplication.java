/*
 * Gives Robolectric an application whose start-up hooks all do nothing. The UBB view tests get an
 * FbApplication instance without the app's configuration, singletons, runtime or data source ever
 * being set up.
 */
package com.vallenix.android.common.ubb;

import com.vallenix.android.common.FbApplication;

/**
 * Application for the UBB example: the views need only FbApplication.getInstance(), none of the
 * app's services.
 */
public class UbbTestApplication extends FbApplication {

    @Override
    public void onCreate() {
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void initAppConfig() {
    }

    @Override
    public void initSingletonFactory() {
    }

    @Override
    public void initRuntime() {
    }

    @Override
    public void initDataSource() {
    }
}
