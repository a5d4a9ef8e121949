/*
 * Checks the app's delayed start-up work after the launcher opens the welcome screen. Analytics
 * must count one application event with crash catching off, and a download left running must be
 * resumed. A connectivity receiver must be registered that kills downloads when the network goes
 * away and resumes them when Wi-Fi is back. Download commands are read through
 * Downloads.runCommands. The stub server's lock is held around the steps that must happen before
 * the server answers.
 */
package com.vallenix.truman;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.umeng.analytics.MobclickAgent;
import com.vallenix.truman.activity.WelcomeActivity;
import com.vallenix.truman.logic.download.episode.EpisodeDownloadManager;
import com.vallenix.truman.service.Downloads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.waitFor;
import static com.vallenix.truman.service.Downloads.network;
import static com.vallenix.truman.service.Downloads.row;
import static com.vallenix.truman.service.Downloads.runCommands;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrumanApplicationTest {
    @Test
    public void delayedInitResumesDownloadsAndFollowsTheNetwork() throws Exception {
        MobclickAgent.reset();
        TestUtils.loginAsBuyer(1);
        network(ConnectivityManager.TYPE_WIFI);
        Downloads.startedRow(101);   // left running when the app last ended
        final TrumanApplication app = TrumanApplication.getInstance();
        Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Bugly (with its native library), analytics, resume.all, then the network receiver
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Matching on the class-name prefix also accepts nested or anonymous receiver
                // classes declared inside TrumanApplication.
                for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
                    if (w.getBroadcastReceiver().getClass().getName().startsWith(TrumanApplication.class.getName())
                            && w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                        return true;
                    }
                }
                return false;
            }
        });
        assertEquals(1, MobclickAgent.getEventCount("application"));
        assertFalse(MobclickAgent.isCatchUncaughtExceptions());

        synchronized (TrumanTestApplication.server()) {   // the stub server answers under this lock
            assertEquals(Arrays.asList("resume.all"), runCommands());
            // While the lock is held the server cannot answer, so the download stays at status 1
            // until the network is cut.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return EpisodeDownloadManager.getInstance().getStatus(101) == 1;   // running
                }
            });
            network(-1);
            // The main looper is idled after the broadcast so the receiver runs before the kill
            // command is read.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            assertEquals(Arrays.asList("kill"), runCommands());
            assertEquals(3, EpisodeDownloadManager.getInstance().getStatus(101));
        }
        // Read after the lock is released: the stored row still holds 1, while the manager
        // reported 3.
        assertEquals(1, row(101).getStatus());
        network(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("resume.all"), runCommands());
        // With Wi-Fi back, resume.all is issued again and, with the server free to answer, the
        // episode must reach status 2.
        Downloads.waitForStatus(101, 2);
    }
}
