package com.vallenix.truman;

import android.os.Environment;

import com.vallenix.truman.datasource.PrefStore;

import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;

import standin.server.StubServer;

/**
 * The app as a device starts it, in a fresh process for every test: Robolectric keeps static
 * fields from one test to the next, so the singletons are dropped before the app starts again,
 * and the app is pointed at a fresh stub server through PrefStore's host settings.
 */
public class TrumanTestApplication extends TrumanApplication {
    /**
     * Classes whose static field named me, instance or mInstance holds a singleton. A name that
     * cannot be loaded makes dropSingletons throw IllegalStateException.
     */
    private static final String[] SINGLETONS = {
            "com.vallenix.android.common.FbAppConfig", "com.vallenix.android.common.FbRuntime",
            "com.vallenix.android.common.DeviceConfig", "com.vallenix.android.common.theme.ThemePlugin",
            "com.vallenix.android.common.singleton.FbSingletonFactory",
            "com.vallenix.android.common.dataSource.FbDataSource",
            "com.vallenix.truman.util.Statistics", "com.vallenix.truman.activity.base.TrumanActivityManager",
            "com.vallenix.truman.constant.UrlConst", "com.vallenix.truman.constant.UIConst",
            "com.vallenix.truman.constant.MiscConst", "com.vallenix.truman.datasource.DbHelper",
            "com.vallenix.truman.datasource.ImageLocalCache", "com.vallenix.truman.datasource.MemStore",
            "com.vallenix.truman.datasource.PrefStore", "com.vallenix.truman.datasource.BitmapCache",
            "com.vallenix.truman.datasource.KeynoteLocalCache", "com.vallenix.truman.datasource.DbStore",
            "com.vallenix.truman.logic.UserLogic", "com.vallenix.truman.logic.TimeLogic",
            "com.vallenix.truman.logic.UserInfoLogic", "com.vallenix.truman.logic.KeynoteLogic",
            "com.vallenix.truman.logic.CourseLogic",
            "com.vallenix.truman.logic.download.episode.EpisodeDownloadManager",
            "com.vallenix.truman.logic.download.episode.ChunkDownloadManager",
            // Holds the receivers of earlier tests' activities.
            "android.support.v4.content.LocalBroadcastManager"};

    private static int port;
    private static StubServer server;

    @Override
    public void onCreate() {
        // Must come before super.onCreate, so the app's start-up creates new singletons instead of
        // reusing the last test's.
        dropSingletons();
        super.onCreate();
        // Marks external storage as mounted for code in the app that checks its state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String host = "127.0.0.1:" + startServer();
        // All three hosts point at the one stub server.
        PrefStore.getInstance().setHost(host);
        PrefStore.getInstance().setLoginHost(host);
        PrefStore.getInstance().setCdnHost(host);
    }

    /**
     * Robolectric calls this after every test; a device never does (the app's receivers it
     * unregisters exist only once the delayed init has run), so the host skips it.
     */
    @Override
    public void onTerminate() {
    }

    /** The stub server this test's app talks to. */
    public static StubServer server() {
        return server;
    }

    /**
     * Stops the previous test's server before starting a new one on the same port.
     */
    private static int startServer() {
        try {
            if (server != null) {
                server.stop();
            }
            if (port == 0) {
                // Port 0 makes the system pick a free port, once per process; the socket is closed
                // so the stub server can bind that port.
                ServerSocket socket = new ServerSocket(0);
                port = socket.getLocalPort();
                socket.close();
            }
            // The same port every time: TrumanUrl reads the hosts once per process.
            server = StubServer.start(port);
            return port;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Clears only static, non-final fields with one of the three names. Final fields are skipped,
     * and all other statics keep their values.
     */
    private static void dropSingletons() {
        for (String name : SINGLETONS) {
            try {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)
                            && (field.getName().equals("me") || field.getName().equals("instance")
                            || field.getName().equals("mInstance"))) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
