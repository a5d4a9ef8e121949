/*
 * Runs DownloadService through its commands, handed over by Downloads.runCommands, and checks the
 * broadcasts it sends and the episode table rows it leaves. Before each test the user logs in and
 * the network is set to Wi-Fi. A receiver then records each download broadcast as a word and the
 * episode id, plus the error code when it is non-zero, such as error 203:900. The service works
 * asynchronously, so the tests wait for those events and for row statuses: 1 for a started
 * download, 2 for a finished one.
 */
package com.vallenix.truman.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.vallenix.truman.TestUtils;
import com.vallenix.truman.TrumanApplication;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.api.GetEpisodeApi;
import com.vallenix.truman.datasource.DbHelper;
import com.vallenix.truman.logic.download.episode.EpisodeChunkManager;
import com.vallenix.truman.table.EpisodeBean;
import com.vallenix.truman.table.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.waitFor;
import static com.vallenix.truman.service.Downloads.row;
import static com.vallenix.truman.service.Downloads.runCommands;
import static com.vallenix.truman.service.Downloads.waitForStatus;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * The recorded events in arrival order. The receiver appends to it, and the tests read it
     * directly or through has.
     */
    private final List<String> events = new ArrayList<String>();
    private final TrumanRuntime runtime = (TrumanRuntime) TrumanRuntime.getInstance();

    @Before
    public void recordBroadcasts() {
        TestUtils.login();
        Downloads.network(ConnectivityManager.TYPE_WIFI);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"add", "wait", "start", "error", "success", "stop"}) {
            filter.addAction("action.download." + action);
        }
        LocalBroadcastManager.getInstance(TrumanApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 0 stands for no error code, so events without an error get no suffix.
                int code = intent.getIntExtra("key.error.code", 0);
                // substring(16) drops the 16 characters of 'action.download.', so
                // action.download.error becomes error.
                events.add(intent.getAction().substring(16) + " " + intent.getIntExtra("key.episode.id", 0)
                        + (code == 0 ? "" : ":" + code));
            }
        }, filter);
    }

    @Test
    public void downloadRunsTheWholeSequenceAndDeleteRemovesIt() throws Exception {
        // Lecture 1 is marked as paid for the logged-in user, so its media is served.
        TrumanTestApplication.server().markPaid("alice@example.com", 1);
        runtime.startDownload(new GetEpisodeApi(1, 101).syncCall(null), false);   // as the picker does
        // startDownload only queues one download command. Nothing runs until runCommands delivers
        // it to the service.
        assertEquals(Arrays.asList("download"), runCommands());
        waitForStatus(101, 2);
        waitFor(has("success 101"));
        // The whole event sequence of a successful download, in order, with nothing else.
        assertEquals(Arrays.asList("add 101", "wait 101", "start 101", "success 101"), events);
        final File dir = new File(EpisodeChunkManager.getEpisodePath(101));
        String[] files = dir.list();
        Arrays.sort(files);
        // The episode directory must hold exactly these chunk files and the keynote after the
        // download.
        assertEquals(Arrays.asList("cmd_0", "cmd_1", "cmd_2", "keynote.pdf", "rtp_0", "rtp_1", "rtp_2", "rtp_3",
                "rtp_4", "rtp_5", "rtp_6", "rtp_7", "stroke_0", "stroke_1", "stroke_2", "stroke_3"), Arrays.asList(files));
        // The download also saved a user row with id 102 and its nickname.
        assertEquals("Bob", DbHelper.<UserInfo, Integer>createDao(UserInfo.class).queryForId(102).getNickname());

        // Deleting queues another command. The row is gone as soon as that command runs, but the
        // directory is removed later, hence the wait.
        runtime.deleteDownload(101);
        runCommands();
        assertNull(row(101));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !dir.exists();
            }
        });
    }

    @Test
    public void failuresAreReportedAndRetriedOnResume() throws Exception {
        // 203 has ended but has no replay yet; 101's media is refused until lecture 1 is bought
        runtime.startDownload(new GetEpisodeApi(1, 203).syncCall(null), false);
        runtime.startDownload(new GetEpisodeApi(1, 101).syncCall(null), false);
        runCommands();
        waitFor(has("error 203:900"));
        waitFor(has("error 101:900"));
        // A failure leaves the row at status 1 instead of removing it.
        assertEquals(1, row(203).getStatus());
        assertEquals(1, row(101).getStatus());

        // both rows stay started, so each resume.all tries them again; bought, 101 meets no
        // external storage first
        TrumanTestApplication.server().markPaid("alice@example.com", 1);
        // With storage unmounted, the now paid episode 101 fails with code 100 instead of 900.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        runtime.resumeDownloadService();
        runCommands();
        waitFor(has("error 101:100"));
        // Clearing the events keeps the earlier error of 203 from satisfying the wait below.
        events.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        runtime.resumeDownloadService();
        runCommands();
        // With storage mounted again, 101 completes, while 203 fails as before.
        waitForStatus(101, 2);
        waitFor(has("error 203:900"));
    }

    @Test
    public void resumeAllWaitsForANetworkAndKeepsTheMobileDataChoice() throws Exception {
        // saved as allowed on mobile data before its episode was loaded
        EpisodeBean bean = new EpisodeBean(101, 1, "", "", new Date());
        // The flag records that the user allowed mobile data for this download.
        bean.setForceNotWifi(true);
        DbHelper.<EpisodeBean, Integer>createDao(EpisodeBean.class).create(bean);
        TrumanTestApplication.server().markPaid("alice@example.com", 1);
        // With no network, resume.all must send nothing. The looper idle gives the service its
        // chance to broadcast before the empty list is checked.
        Downloads.network(-1);
        runtime.resumeDownloadService();
        runCommands();
        ShadowLooper.idleMainLooper();
        assertEquals(new ArrayList<String>(), events);   // nothing resumes without a network
        // On mobile data the saved flag lets the row run, and the flag must still be set after it
        // finishes.
        Downloads.network(ConnectivityManager.TYPE_MOBILE);
        runtime.resumeDownloadService();
        runCommands();
        waitForStatus(101, 2);
        assertTrue(row(101).isForceNotWifi());
    }

    /**
     * Builds the waitFor condition for one recorded event. contains ignores order and duplicates.
     */
    private Callable<Boolean> has(final String event) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(event);
            }
        };
    }
}
