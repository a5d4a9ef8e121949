package com.vallenix.truman.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.activity.OfflinePlayActivity.EnterRoomDialog;
import com.vallenix.truman.activity.OfflinePlayActivity.NetworkErrorAlertDialog;
import com.vallenix.truman.data.Message;
import com.vallenix.truman.datasource.DbHelper;
import com.vallenix.truman.logic.download.episode.EpisodeChunkManager;
import com.vallenix.truman.logic.download.episode.EpisodeDownloader;
import com.vallenix.truman.table.EpisodeBean;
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

import static com.vallenix.truman.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Replays through the engine stand-in on real time. Episode 101 (75 s, 4 pages): page 0 at 0 s,
 * chat at 5 s, a stroke at 6.25 s, page 0 erased at 7 s, page 1 at 18.75 s. Episode 102 (60 s):
 * page 1 at 20 s.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlayActivityTest {
    private final List<ActivityController<OfflinePlayActivity>> opened =
            new ArrayList<ActivityController<OfflinePlayActivity>>();

    @After
    public void closeScreens() {
        // disposes the engines, whose players would outlive the test
        for (ActivityController<OfflinePlayActivity> c : opened) {
            c.pause().stop().destroy();
        }
    }

    private ActivityController<OfflinePlayActivity> open(int episodeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfflinePlayActivity.class)
                .putExtra("episode_id", episodeId);
        ActivityController<OfflinePlayActivity> c = Robolectric.buildActivity(OfflinePlayActivity.class, intent).setup();
        opened.add(c);
        return c;
    }

    private void leave(ActivityController<OfflinePlayActivity> c) {
        opened.remove(c);
        c.pause().stop().destroy();
    }

    /** Waits for the media info of the opened replay, which ends the enter-room dialog. */
    private static OfflinePlayActivity play(ActivityController<OfflinePlayActivity> c) {
        final OfflinePlayActivity a = c.get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return a.getRoomInfo() != null && dialog(a, EnterRoomDialog.class) == null;
            }
        });
        return a;
    }

    private static SeekBar bar(OfflinePlayActivity a) {
        return (SeekBar) a.findViewById(R.id.audio_player);
    }

    private static String time(OfflinePlayActivity a) {
        return ((TextView) a.findViewById(R.id.media_duration)).getText().toString();
    }

    private static void waitTime(final OfflinePlayActivity a, final String prefix) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return time(a).startsWith(prefix);
            }
        });
    }

    /** The user drags the thumb to this progress and lets go. */
    private static void seek(OfflinePlayActivity a, int progress) {
        SeekBar bar = bar(a);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private static Fragment dialog(OfflinePlayActivity a, Class<?> type) {
        return a.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private static Bitmap keynote(OfflinePlayActivity a) {
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.keynote_view)).getDrawable()).getBitmap();
    }

    private static int[] pixels(Bitmap bm) {
        int[] px = new int[bm.getWidth() * bm.getHeight()];
        bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
        return px;
    }

    /** A keynote page is drawn in place of the cover: white margin, the dark frame 20 of 720 points in. */
    private static void assertKeynoteDrawn(OfflinePlayActivity a) {
        Bitmap bm = keynote(a);
        assertEquals(Color.WHITE, bm.getPixel(2, 2));
        assertTrue(Color.red(bm.getPixel(bm.getWidth() / 36, bm.getHeight() / 2)) < 128);
        assertEquals(View.VISIBLE, a.findViewById(R.id.keynote_inner_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.episode_cover_page).getVisibility());
    }

    private static void waitPageChange(final OfflinePlayActivity a, final int[] before) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Arrays.equals(before, pixels(keynote(a)));
            }
        });
    }

    private static void waitStrokes(final OfflinePlayActivity a, final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
                a.findViewById(R.id.stroke_view).draw(canvas);
                return shadowOf(canvas).getPathPaintHistoryCount() == count;
            }
        });
    }

    private static void waitFile(final String path) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new File(path).exists();
            }
        });
    }

    private static void phone(String state) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    private static List<PlayState> savedPositions() throws Exception {
        return DbHelper.<PlayState, Integer>createDao(PlayState.class).queryBuilder()
                .where().eq("uid", 101).and().eq("episodeId", 101).query();
    }

    private static void login() {
        TestUtils.login("alice@example.com", "alice123");
    }

    @Test
    public void replayOfAnEpisodeNotDownloadedIsFetchedAndPlaysItsCmdChunks() throws Exception {
        login();
        ActivityController<OfflinePlayActivity> c = open(101);
        ShadowLooper.idleMainLooper();
        assertNotNull(dialog(c.get(), EnterRoomDialog.class));
        final OfflinePlayActivity a = play(c);
        // media info dismissed the dialog: 75 s
        assertEquals(75, bar(a).getMax());
        assertEquals("00:00 / 01:15", time(a));
        assertEquals("Zhang Wei", a.getRoomInfo().getTeacherName());
        assertEquals("Essay 1: Reading the Material", ((TextView) a.findViewById(R.id.episode_title)).getText());
        assertKeynoteDrawn(a);
        int[] page0 = pixels(keynote(a));
        // fetched but not stored; the keynote and the chunks the engine asked for are on disk
        assertNull(DbHelper.<EpisodeBean, Integer>createDao(EpisodeBean.class).queryForId(101));
        assertTrue(new File(EpisodeChunkManager.getKeynotePath(101)).exists());
        waitFile(EpisodeChunkManager.getCmdChunkPath(101, 0));
        waitFile(EpisodeChunkManager.getRtpChunkPath(101, 0));
        waitTime(a, "00:01 / 01:15");

        a.findViewById(R.id.chat_icon).performClick();
        ShadowLooper.idleMainLooper();
        final ListView chat = (ListView) a.findViewById(R.id.message_list);
        seek(a, 6);   // 5 s
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return chat.getAdapter().getCount() == 1;
            }
        });
        assertEquals("Hello teacher", ((Message) chat.getAdapter().getItem(0)).getContent());
        waitStrokes(a, 1);
        waitStrokes(a, 0);

        seek(a, 19);  // 18 s: the clock moves, the chat is cleared, page 1 follows
        assertEquals(0, chat.getAdapter().getCount());
        waitTime(a, "00:18 / 01:15");
        waitPageChange(a, page0);
    }

    @Test
    public void downloadedEpisodePlaysFromTheDatabaseAndTheDiskAlone() throws Exception {
        login();
        new EpisodeDownloader(102).run();
        TrumanTestApplication.server().stop();
        OfflinePlayActivity a = play(open(102));
        assertEquals("00:00 / 01:00", time(a));
        assertEquals("Essay 2: Building the Outline", ((TextView) a.findViewById(R.id.episode_title)).getText());
        assertKeynoteDrawn(a);
        int[] page0 = pixels(keynote(a));
        seek(a, 20);  // 19 s, page 1 at 20 s
        waitTime(a, "00:19");
        waitPageChange(a, page0);
    }

    @Test
    public void leavingSavesThePositionOncePerUserAndEpisode() throws Exception {
        login();
        ActivityController<OfflinePlayActivity> c = open(101);
        OfflinePlayActivity a = play(c);
        seek(a, 31);
        waitTime(a, "00:30");
        a.findViewById(R.id.play_button).performClick();
        int first = bar(a).getProgress();
        leave(c);
        assertEquals(1, savedPositions().size());
        assertEquals(first, savedPositions().get(0).getProgress());

        c = open(101);
        a = play(c);
        a.findViewById(R.id.play_button).performClick();
        int second = bar(a).getProgress();
        leave(c);
        assertTrue(second < first);
        assertEquals(1, savedPositions().size());
        assertEquals(second, savedPositions().get(0).getProgress());
    }

    @Test
    public void aCallPausesTheReplayAndItsEndResumesItUnlessTheUserPaused() throws Exception {
        login();
        final OfflinePlayActivity a = play(open(101));
        View button = a.findViewById(R.id.play_button);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertFalse(button.isSelected());
        Thread.sleep(2500);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(button.isSelected());
        // the engine's clock stood still during the call
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bar(a).getProgress() >= 1;
            }
        });
        assertEquals(1, bar(a).getProgress());

        button.performClick();
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(button.isSelected());
    }

    @Test
    public void theEnterRoomDialogStaysWithoutAReplayAndCancellingItLeaves() throws Exception {
        assertTrue(open(0).get().isFinishing());
        login();
        OfflinePlayActivity a = open(104).get();   // not started: no meta, no engine
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        DialogFragment enter = (DialogFragment) dialog(a, EnterRoomDialog.class);
        assertNotNull(enter);
        assertNull(a.getRoomInfo());
        assertFalse(a.isFinishing());
        enter.getDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aCmdChunkThatCannotBeFetchedEndsInTheNetworkErrorDialog() throws Exception {
        login();
        final OfflinePlayActivity a = play(open(101));
        TrumanTestApplication.server().stop();
        seek(a, 32);  // 31 s: cmd chunk 1, not on disk
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog(a, NetworkErrorAlertDialog.class) != null;
            }
        });
        AlertDialog d = (AlertDialog) ((DialogFragment) dialog(a, NetworkErrorAlertDialog.class)).getDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }
}
