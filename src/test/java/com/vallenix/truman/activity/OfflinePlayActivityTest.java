/*
 * Opens the replay screen for an episode id, waits for its media info, and checks the clock text,
 * the seek bar, the chat list, the keynote bitmap and the saved play position while the replay
 * runs on real time. open builds each screen through setup and records its controller in opened;
 * leave and closeScreens pause, stop and destroy them so no player outlives a test. Media info,
 * chunks and keynote pages arrive from worker threads, so play, waitTime and the other waits poll.
 * seek imitates a drag by setting the progress and calling the listener's stop-tracking callback.
 */
package com.vallenix.truman.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.activity.OfflinePlayActivity.EnterRoomDialog;
import com.vallenix.truman.activity.OfflinePlayActivity.NetworkErrorAlertDialog;
import com.vallenix.truman.activity.OfflinePlayActivity.ServerErrorAlertDialog;
import com.vallenix.truman.data.Message;
import com.vallenix.truman.datasource.DbHelper;
import com.vallenix.truman.logic.download.episode.EpisodeChunkManager;
import com.vallenix.truman.logic.download.episode.EpisodeDownloader;
import com.vallenix.truman.service.Downloads;
import com.vallenix.truman.table.PlayState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.vallenix.truman.TestUtils.clickOk;
import static com.vallenix.truman.TestUtils.dialog;
import static com.vallenix.truman.TestUtils.text;
import static com.vallenix.truman.TestUtils.waitFor;
import static com.vallenix.truman.TestUtils.waitForRows;
import static com.vallenix.truman.TestUtils.waitForStrokes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Replays through the engine stand-in on real time. Episode 101 (75 s, 4 pages): page 0 at 0 s,
 * chat at 5 s, a stroke at 6.25 s, page 0 erased at 7 s, page 1 at 18.75 s.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlayActivityTest {
    /**
     * Every controller open built that leave has not closed yet; closeScreens tears down the rest
     * after each test.
     */
    private final List<ActivityController<OfflinePlayActivity>> opened =
            new ArrayList<ActivityController<OfflinePlayActivity>>();

    @After
    public void closeScreens() {
        // disposes the engines, whose players would outlive the test
        for (ActivityController<OfflinePlayActivity> c : opened) {
            c.pause().stop().destroy();
        }
    }

    /**
     * setup runs create, start and resume, so loading begins at once; the controller is recorded
     * before anything can fail.
     */
    private ActivityController<OfflinePlayActivity> open(int episodeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfflinePlayActivity.class)
                .putExtra("episode_id", episodeId);
        ActivityController<OfflinePlayActivity> c = Robolectric.buildActivity(OfflinePlayActivity.class, intent).setup();
        opened.add(c);
        return c;
    }

    /**
     * Removing the controller first keeps closeScreens from destroying it a second time.
     */
    private void leave(ActivityController<OfflinePlayActivity> c) {
        opened.remove(c);
        c.pause().stop().destroy();
    }

    /** Waits for the media info of the opened replay, which ends the enter-room dialog. */
    private static OfflinePlayActivity play(ActivityController<OfflinePlayActivity> c) {
        final OfflinePlayActivity a = c.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both are needed: room info set and the enter-room dialog gone.
                return a.getRoomInfo() != null && dialog(a, EnterRoomDialog.class) == null;
            }
        });
        return a;
    }

    private static SeekBar bar(OfflinePlayActivity a) {
        return (SeekBar) a.findViewById(R.id.audio_player);
    }

    private static void waitTime(final OfflinePlayActivity a, final String prefix) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(a, R.id.media_duration).startsWith(prefix);
            }
        });
    }

    /** The user drags the thumb to this progress and lets go. */
    private static void seek(OfflinePlayActivity a, int progress) {
        SeekBar bar = bar(a);
        // setProgress alone does not stand for a finished drag, so the stop-tracking callback is
        // called by hand with this bar.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static Bitmap keynote(OfflinePlayActivity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.keynote_view)).getDrawable()).getBitmap();
    }

    /**
     * Copies every pixel, width times height ints, into one array so two renderings compare with
     * Arrays.equals.
     */
    private static int[] pixels(Bitmap bm) {
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        return px;
    }

    /** A keynote page is drawn in place of the cover: white margin, the dark frame 20 of 720 points in. */
    private static void assertKeynoteDrawn(OfflinePlayActivity a) {
        Bitmap bm = keynote(a);
        assertEquals(Color.WHITE, bm.getPixel(2, 2));
        // Width divided by 36 is 20 of 720 points in, so the pixel falls on the dark frame and its
        // red channel is below half of 255.
        assertTrue(Color.red(bm.getPixel(bm.getWidth() / 36, bm.getHeight() / 2)) < 128);
        assertEquals(View.VISIBLE, a.findViewById(R.id.keynote_inner_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.episode_cover_page).getVisibility());
    }

    /**
     * Sends the phone-state broadcast the system would send and idles the looper, so the screen's
     * receiver has run before the next check.
     */
    private static void phone(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Play-state rows for user 101 and episode 101; the save test expects one at most.
     */
    private static List<PlayState> savedPositions() throws Exception {
        return DbHelper.<PlayState, Integer>createDao(PlayState.class).queryBuilder()
                .where().eq("uid", 101).and().eq("episodeId", 101).query();
    }

    @Test
    public void replayOfAnEpisodeNotDownloadedIsFetchedAndPlaysItsCmdChunks() throws Exception {
        TestUtils.loginAsBuyer(1);
        final OfflinePlayActivity a = play(open(101));
        // media info dismissed the dialog: 75 s
        assertEquals(75, bar(a).getMax());
        assertEquals("00:00 / 01:15", text(a, R.id.media_duration));
        assertEquals("Essay 1: Reading the Material", text(a, R.id.episode_title));
        assertKeynoteDrawn(a);
        final int[] page0 = pixels(keynote(a));
        // fetched but not stored; the keynote is on disk, the cmd chunks come on demand
        assertNull(Downloads.row(101));
        assertTrue(new File(EpisodeChunkManager.getKeynotePath(101)).exists());
        // Reaching 00:01 shows the clock is running.
        waitTime(a, "00:01 / 01:15");

        a.findViewById(R.id.chat_icon).performClick();
        ShadowLooper.idleMainLooper();
        ListView chat = (ListView) a.findViewById(R.id.message_list);
        // Each seek lands one second below the progress given, as the clock checks show: 6 gives 5
        // s, 19 gives 18 s, 31 gives 30 s.
        seek(a, 6);   // 5 s
        waitForRows(chat, 1);
        assertEquals("Hello teacher", ((Message) chat.getAdapter().getItem(0)).getContent());
        // The stroke must first be drawn and then cleared, in that order.
        waitForStrokes(a, 1);
        waitForStrokes(a, 0);

        seek(a, 19);  // 18 s: the clock moves, the chat is cleared, page 1 follows
        // Seeking clears the chat at once, so the count is checked without waiting.
        assertEquals(0, chat.getAdapter().getCount());
        waitTime(a, "00:18 / 01:15");
        // The keynote differs from page 0 once page 1 is drawn.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Arrays.equals(page0, pixels(keynote(a)));
            }
        });
    }

    @Test
    public void downloadedEpisodePlaysFromTheDatabaseAndTheDiskAlone() throws Exception {
        TestUtils.loginAsBuyer(1);
        // The download runs on this thread, then the server stops, so the replay must come from
        // stored data alone.
        new EpisodeDownloader(102).run();
        TrumanTestApplication.server().stop();
        OfflinePlayActivity a = play(open(102));
        assertEquals("00:00 / 01:00", text(a, R.id.media_duration));
        assertEquals("Essay 2: Building the Outline", text(a, R.id.episode_title));
        assertKeynoteDrawn(a);
    }

    /** Whether the process holds the file open. */
    private static boolean isOpen(String path) throws Exception {
        // Walks this process's open descriptors and compares each link's real path with the
        // file's; a descriptor closed between listing and resolving throws and is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (fd.toPath().toRealPath().equals(new File(path).toPath().toRealPath())) {
                    return true;
                }
            } catch (java.io.IOException e) {
                // closed meanwhile
            }
        }
        return false;
    }

    @Test
    public void leavingSavesThePositionOncePerUserAndEpisode() throws Exception {
        TestUtils.loginAsBuyer(1);
        ActivityController<OfflinePlayActivity> c = open(101);
        OfflinePlayActivity a = play(c);
        seek(a, 31);
        waitTime(a, "00:30");
        // Pausing stops the progress from moving between this read and the save on leave.
        a.findViewById(R.id.play_button).performClick();
        int first = bar(a).getProgress();
        // The keynote is held open while playing and must be released once the screen is
        // destroyed.
        assertTrue(isOpen(EpisodeChunkManager.getKeynotePath(101)));
        leave(c);
        assertEquals(first, savedPositions().get(0).getProgress());
        assertFalse(isOpen(EpisodeChunkManager.getKeynotePath(101)));

        c = open(101);
        final OfflinePlayActivity b = play(c);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);   // the saved position is read
        final int saved = first;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // One second below the saved progress is accepted.
                return bar(b).getProgress() >= saved - 1;
            }
        });
        b.findViewById(R.id.play_button).performClick();
        int second = bar(b).getProgress();
        leave(c);
        // The second leave updates the same row: one row per user and episode, holding the newer
        // progress.
        assertTrue(second >= first - 1);
        assertEquals(1, savedPositions().size());
        assertEquals(second, savedPositions().get(0).getProgress());
    }

    @Test
    public void aCallPausesTheReplayAndItsEndResumesItUnlessTheUserPaused() throws Exception {
        TestUtils.loginAsBuyer(1);
        final OfflinePlayActivity a = play(open(101));
        View button = a.findViewById(R.id.play_button);
        // Off-hook pauses playback, so the play button is no longer selected.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(button.isSelected());
        // 2.2 s of call: had the clock kept running, the progress would be past 1 when the call
        // ends.
        Thread.sleep(2200);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(button.isSelected());
        // the engine's clock stood still during the call
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bar(a).getProgress() >= 1;
            }
        });
        // Progress reaches 1 and is still exactly 1, so the call time was not counted.
        assertEquals(1, bar(a).getProgress());

        // After the user pauses, a ringing call and its end must leave the replay paused.
        button.performClick();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(button.isSelected());
    }

    @Test
    public void theEnterRoomDialogStaysWithoutAReplayAndCancellingItLeaves() throws Exception {
        // Episode id 0 finishes the screen at once.
        assertTrue(open(0).get().isFinishing());
        // Carol has not bought lecture 1: the replay's meta is refused, an alert replaces the dialog
        TestUtils.login("carol@example.com", "carol123");
        OfflinePlayActivity refused = open(101).get();
        // Clicking OK on the server-error alert leaves an empty title and no enter-room dialog,
        // and finishes the screen.
        clickOk(refused, ServerErrorAlertDialog.class);
        assertEquals("", text(refused, R.id.episode_title));
        assertNull(dialog(refused, EnterRoomDialog.class));
        assertTrue(refused.isFinishing());

        TestUtils.login();
        OfflinePlayActivity a = open(104).get();   // not started: no meta, no engine
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        // After 300 ms the dialog is still up and no room info is set.
        DialogFragment enter = dialog(a, EnterRoomDialog.class);
        assertNotNull(enter);
        assertNull(a.getRoomInfo());
        assertFalse(a.isFinishing());
        enter.getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aKeynoteThatCannotBeOpenedOrFetchedOffersARetry() throws Exception {
        TestUtils.loginAsBuyer(1);
        File keynote = new File(EpisodeChunkManager.getKeynotePath(101));
        keynote.getParentFile().mkdirs();
        // A truncated file where the keynote belongs cannot be opened, so the retry button shows
        // instead of the enter-room dialog.
        java.nio.file.Files.write(keynote.toPath(), "%PDF-1.4 cut".getBytes("UTF-8"));
        ActivityController<OfflinePlayActivity> c = open(101);
        TestUtils.waitUntilShown(c.get().findViewById(R.id.refresh_keynote));
        assertNull(dialog(c.get(), EnterRoomDialog.class));
        leave(c);

        assertTrue(keynote.delete());
        // With no file and the keynote request answered with 503, the retry shows again; after
        // status 0 the retry click fetches and draws the page.
        TrumanTestApplication.server().setKeynoteStatus(503);
        c = open(101);
        View retry = c.get().findViewById(R.id.refresh_keynote);
        TestUtils.waitUntilShown(retry);
        assertNull(dialog(c.get(), EnterRoomDialog.class));
        TrumanTestApplication.server().setKeynoteStatus(0);
        retry.performClick();
        assertKeynoteDrawn(play(c));
    }

    @Test
    public void aCmdChunkThatCannotBeFetchedEndsInTheNetworkErrorDialog() throws Exception {
        TestUtils.loginAsBuyer(1);
        OfflinePlayActivity a = play(open(101));
        TrumanTestApplication.server().stop();
        // With the server stopped this chunk cannot be fetched, and OK on the network-error alert
        // finishes the screen.
        seek(a, 32);  // 31 s: cmd chunk 1, not on disk
        clickOk(a, NetworkErrorAlertDialog.class);
        assertTrue(a.isFinishing());
    }
}
