/*
 * Drives the download picker of the lecture episode list screen under Robolectric and checks that
 * only ticked, not yet downloaded episodes reach the download service, and only after the network
 * checks pass. openPicker loads a lecture's screen, waits for its live and replay tabs to fill,
 * then opens the download panel. The test ticks rows, changes the network through
 * Downloads.network and answers the dialogs. assertStarted drains the application's queue of
 * started services, so each check must take exactly one intent and leave none for the next.
 */
package com.vallenix.truman.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenix.truman.R;
import com.vallenix.truman.TrumanApplication;
import com.vallenix.truman.activity.LectureEpisodeListActivity;
import com.vallenix.truman.api.LectureDetailApi;
import com.vallenix.truman.data.Episode;
import com.vallenix.truman.datasource.DbHelper;
import com.vallenix.truman.table.EpisodeBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Date;
import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.str;
import static com.vallenix.truman.TestUtils.text;
import static com.vallenix.truman.TestUtils.waitFor;
import static com.vallenix.truman.service.Downloads.network;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadSelectFragmentTest {
    @Test
    public void tickedEpisodesGoToTheServiceAfterTheNetworkChecks() throws Exception {
        // episode 102 of lecture 1 is in the download table already
        DbHelper.<EpisodeBean, Integer>createDao(EpisodeBean.class).create(new EpisodeBean(102, 2, "", "", new Date()));
        Activity activity = openPicker(1);
        ListView list = (ListView) activity.findViewById(R.id.download_select_list);
        View button = activity.findViewById(R.id.download_select_btn);
        // Lecture 1 lists two episodes: row 0 is episode 101 and row 1 is episode 102, which the
        // test put in the download table above.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        View marked = list.getAdapter().getView(1, null, list);
        assertEquals(str(R.string.episode_download_status_exists), text(marked, R.id.episode_download_status));
        // Clicking the already downloaded row leaves the button disabled, so that row cannot be
        // selected.
        marked.performClick();
        assertFalse(button.isEnabled());
        // Each click on row 0 toggles its tick, and the button follows it: on, off, and then on
        // again after the third click, which leaves 101 ticked for the rest of the test.
        first.performClick();
        assertTrue(button.isEnabled());
        first.performClick();
        assertFalse(button.isEnabled());
        first.performClick();

        // With no active network the button opens a dialog instead of starting anything, and the
        // negative button closes it while the tick stays.
        network(-1);
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.network_not_available), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // On mobile data a different dialog warns that there is no Wi-Fi. Declining it must leave
        // the queue of started services empty.
        network(ConnectivityManager.TYPE_MOBILE);
        button.performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.download_no_wifi), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(TrumanApplication.getInstance()).getNextStartedService());
        // On Wi-Fi no dialog appears: the download starts at once without the force flag, and the
        // download panel is hidden.
        network(ConnectivityManager.TYPE_WIFI);
        button.performClick();
        assertStarted(101, false);
        assertEquals(View.GONE, activity.findViewById(R.id.download_container).getVisibility());

        // lecture 2 on a mobile network, downloaded anyway
        activity = openPicker(2);
        list = (ListView) activity.findViewById(R.id.download_select_list);
        list.getAdapter().getView(0, null, list).performClick();
        network(ConnectivityManager.TYPE_MOBILE);
        activity.findViewById(R.id.download_select_btn).performClick();
        // Accepting the mobile data dialog starts episode 202 with force_not_wifi set to true,
        // where the Wi-Fi path sent false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertStarted(202, true);
    }

    /**
     * Fetches the lecture from the test server and passes it as the screen's lecture extra.
     * waitFor polls until the count text is non-empty, which the test takes as the sign that a tab
     * has loaded, once for the live tab and again after switching to replay. The picker then opens
     * on the replay episodes, and the final looper idle runs what the toggle posted.
     */
    private static Activity openPicker(int lectureId) throws Exception {
        Intent intent = new Intent().putExtra("lecture", new LectureDetailApi(lectureId).syncCall(null));
        LectureEpisodeListActivity activity =
                Robolectric.buildActivity(LectureEpisodeListActivity.class, intent).setup().get();
        final TextView count = (TextView) activity.findViewById(R.id.count_text);
        Callable<Boolean> loaded = new Callable<Boolean>() {
            public Boolean call() {
                return count.getText().length() > 0;
            }
        };
        waitFor(loaded);   // the live tab first
        activity.replayTabClicked(null);
        waitFor(loaded);
        activity.downloadToggle(null);
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Idles the main looper so posted work can start the service, then takes one intent and checks
     * its command, episode id and flag. The default given to getBooleanExtra is the opposite of
     * force, so a missing extra fails the check. The last assertNull proves that no second service
     * was started.
     */
    private static void assertStarted(int episodeId, boolean force) {
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(TrumanApplication.getInstance()).getNextStartedService();
        assertEquals("download", started.getStringExtra("command"));
        assertEquals(episodeId, ((Episode) started.getParcelableExtra("episode_detail")).getId());
        assertEquals(force, started.getBooleanExtra("force_not_wifi", !force));
        assertNull(shadowOf(TrumanApplication.getInstance()).getNextStartedService());
    }
}
