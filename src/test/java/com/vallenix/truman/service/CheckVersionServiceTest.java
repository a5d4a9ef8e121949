/*
 * Checks that building the home screen starts a version check whose intent the manifest resolves
 * to CheckVersionService, then runs that service against three server answers. A receiver on the
 * local broadcast manager records the new and force actions. After each run the test expects at
 * most that one broadcast, and the stored current version must match the server's.
 */
package com.vallenix.truman.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.activity.HomeActivity;
import com.vallenix.truman.datasource.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.vallenix.truman.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionServiceTest {
    @Test
    public void homeChecksTheVersionAndBroadcastsWhatTheServerAsks() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> actions = new ArrayList<String>();
        IntentFilter filter = new IntentFilter("action.version.new");
        filter.addAction("action.version.force");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);

        Robolectric.buildActivity(HomeActivity.class).setup();
        // Advances the main looper by 500 ms so that work the screen posted, even with a delay,
        // runs and the service start is queued before it is read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Intent check = shadowOf(app).getNextStartedService();
        // The intent names no class: the manifest leads it to the service.
        assertEquals(CheckVersionService.class.getName(),
                app.getPackageManager().resolveService(check, 0).serviceInfo.name);

        // {min, current, broadcast expected}; this build is 1.0.1
        String[][] cases = {{"1.0.1", "1.0.1", null}, {"1.0.1", "1.0.2", "action.version.new"},
                {"1.0.2", "1.0.3", "action.version.force"}};
        // Equal minimum and current gives no broadcast. A newer current with a minimum this build
        // meets gives action.version.new. A minimum above this build's 1.0.1 gives
        // action.version.force.
        for (String[] c : cases) {
            TrumanTestApplication.server().setVersion(c[0], c[1]);
            actions.clear();
            // A fresh service instance for each case, started with the intent the screen sent. The
            // check finishes asynchronously, so the test polls until the service stops itself,
            // then idles the looper to deliver any broadcast.
            final CheckVersionService service = Robolectric.buildService(CheckVersionService.class, check)
                    .create().startCommand(0, 1).get();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return shadowOf(service).isStoppedBySelf();
                }
            });
            ShadowLooper.idleMainLooper();
            // No expected broadcast is compared as an empty list, so an extra or repeated
            // broadcast fails as well.
            assertEquals(c[2] == null ? new ArrayList<String>() : Arrays.asList(c[2]), actions);
            assertEquals(c[1], PrefStore.getInstance().getVersion().getCurrent());
        }
    }
}
