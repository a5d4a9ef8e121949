/*
 * Robolectric tests of the live classroom screen. Each test logs in and queues room events on the
 * test server with pushRoomEvent: start, enter, quit, page, stroke, chat, mic and others. It then
 * opens LiveActivity for an episode id and polls the views until they show the result, because the
 * room, keynote and events arrive asynchronously. Every controller created goes into opened, so
 * closeScreens can tear all of them down after each test. Some tests hold the server's monitor to
 * keep requests pending, and one swaps the default uncaught-exception handler to collect crashes
 * from background tasks.
 */
package com.vallenix.truman.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenix.pdfrender.MuPDFReaderView;
import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.data.Episode;
import com.vallenix.truman.datasource.KeynoteLocalCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.vallenix.truman.TestUtils.clickOk;
import static com.vallenix.truman.TestUtils.dialog;
import static com.vallenix.truman.TestUtils.text;
import static com.vallenix.truman.TestUtils.waitFor;
import static com.vallenix.truman.TestUtils.waitForRows;
import static com.vallenix.truman.TestUtils.waitForStrokes;
import static com.vallenix.truman.TestUtils.waitForToast;
import static com.vallenix.truman.TestUtils.waitUntilShown;
import static com.vallenix.truman.TrumanTestApplication.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live classes (episode 103 runs since 10 minutes, 201 starts in 30) driven by the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    /**
     * Every controller made by create, in order. closeScreens runs the remaining lifecycle steps
     * on each.
     */
    private final List<ActivityController<LiveActivity>> opened = new ArrayList<ActivityController<LiveActivity>>();

    @After
    public void closeScreens() {
        // disposes the engines, whose pollers would outlive the test
        for (ActivityController<LiveActivity> c : opened) {
            c.pause().stop().destroy();
        }
    }

    /**
     * Runs only onCreate, so a test can inspect the screen before it starts and advance the
     * lifecycle itself.
     */
    private ActivityController<LiveActivity> create(int episodeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)
                .putExtra("episode_id", episodeId);
        ActivityController<LiveActivity> c = Robolectric.buildActivity(LiveActivity.class, intent).create();
        opened.add(c);
        return c;
    }

    private LiveActivity enter(int episodeId) {
        return create(episodeId).start().postCreate(null).resume().visible().get();
    }

    /**
     * getRoomInfo is non-null once the room has been entered, and later checks rely on it.
     */
    private static void waitRoom(final LiveActivity live) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return live.getRoomInfo() != null;
            }
        });
    }

    /**
     * Done only when the PDF container's first child shows the given page and the inner keynote
     * container is visible. Page indexes count from 0.
     */
    private static void waitPage(final LiveActivity live, final int page) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View reader = ((ViewGroup) live.findViewById(R.id.keynote_pdf_container)).getChildAt(0);
                return reader != null && ((MuPDFReaderView) reader).getDisplayedViewIndex() == page
                        && live.findViewById(R.id.keynote_inner_container).getVisibility() == View.VISIBLE;
            }
        });
    }

    private static void waitText(final LiveActivity live, final int id, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(live, id).equals(text);
            }
        });
    }

    /**
     * Chat rows come in two shapes: a bare TextView, or a layout whose text_message child holds
     * the text.
     */
    private static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        return view instanceof TextView ? ((TextView) view).getText().toString() : text(view, R.id.text_message);
    }

    /**
     * Reads which drawable resource the mic icon was last set from.
     */
    private static int micIcon(LiveActivity live) {
        return shadowOf(((ImageView) live.findViewById(R.id.chat_mic_icon)).getDrawable()).getCreatedFromResId();
    }

    private static void waitMicIcon(final LiveActivity live, final int icon) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return micIcon(live) == icon;
            }
        });
    }

    @Test
    public void entersAClassThatStartsAndEnds() {
        TestUtils.loginAsBuyer(1, 2);
        ActivityController<LiveActivity> c = create(201);
        LiveActivity live = c.get();
        // Flushes the transaction that shows EnterRoomDialog during create, so the dialog can be
        // found before start.
        live.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(dialog(live, LiveActivity.EnterRoomDialog.class));
        c.start().postCreate(null).resume().visible();
        waitRoom(live);
        // The entering dialog closes once the room info has arrived.
        assertNull(dialog(live, LiveActivity.EnterRoomDialog.class));
        assertEquals("Logic 1: Live Warm-up", text(live, R.id.episode_title));
        assertEquals("Li Na", text(live, R.id.teacher_name));
        // Episode 201 has not begun, so the clock counts down to the start.
        assertTrue(text(live, R.id.count_down_text).startsWith("距离开课 "));

        server().pushRoomEvent(201, "start");
        // After the start event the clock counts up; one second in it reads 00:01.
        waitText(live, R.id.count_down_text, "已开课 00:01");
        // Records the count before the events: two enters and one quit leave it one higher.
        int online = live.getRoomInfo().getOnlineUserCount();
        server().pushRoomEvent(201, "enter 102");
        server().pushRoomEvent(201, "enter 103");
        server().pushRoomEvent(201, "quit 102");
        server().pushRoomEvent(201, "end");
        // The end event raises EndClassAlertDialog, and confirming it closes the screen.
        clickOk(live, LiveActivity.EndClassAlertDialog.class);
        assertEquals(online + 1, live.getRoomInfo().getOnlineUserCount());
        assertTrue(live.isFinishing());
    }

    @Test
    public void refusedTicketsShowADialogWhoseButtonCloses() {
        // no session: the ticket has no cookie
        LiveActivity live = enter(103);
        // Each kind of refusal has its own dialog class, and confirming any of them finishes the
        // screen.
        clickOk(live, LiveActivity.AuthErrorAlertDialog.class);
        assertNull(dialog(live, LiveActivity.EnterRoomDialog.class));
        assertTrue(live.isFinishing());

        // Carol has not bought lecture 1
        TestUtils.login("carol@example.com", "carol123");
        live = enter(103);
        clickOk(live, LiveActivity.AuthErrorAlertDialog.class);
        assertTrue(live.isFinishing());

        TestUtils.loginAsBuyer(1);
        // Kicks user 101 from episode 103's room before entry, so entry ends in
        // KickedErrorAlertDialog.
        server().kick(103, 101);
        live = enter(103);
        clickOk(live, LiveActivity.KickedErrorAlertDialog.class);
        assertTrue(live.isFinishing());

        server().stop();   // the episode cannot be fetched
        live = enter(103);
        clickOk(live, LiveActivity.NetworkErrorAlertDialog.class);
        // Even on a network failure the entering dialog is gone by the time the error dialog is
        // confirmed.
        assertNull(dialog(live, LiveActivity.EnterRoomDialog.class));
        assertTrue(live.isFinishing());
    }

    @Test
    public void backAsksOnlyOnceTheClassHasStarted() {
        TestUtils.loginAsBuyer(1, 2);
        LiveActivity live = enter(201);
        waitRoom(live);
        // Before its class starts, back leaves at once. Episode 103 is already running, so there
        // back asks through QuitRoomAlertDialog.
        live.onBackPressed();
        assertTrue(live.isFinishing());

        live = enter(103);
        waitRoom(live);
        live.onBackPressed();
        assertFalse(live.isFinishing());
        clickOk(live, LiveActivity.QuitRoomAlertDialog.class);
        assertTrue(live.isFinishing());
    }

    @Test
    public void keynoteIsFetchedAndShownAtTheCurrentPage() {
        TestUtils.loginAsBuyer(1);
        // Queued before entry, so the screen opens straight at page 2 rather than page 0.
        server().pushRoomEvent(103, "page 2");
        waitPage(enter(103), 2);
        // Entering also stores the keynote in KeynoteLocalCache under the keys checked here.
        assertTrue(KeynoteLocalCache.getInstance().keynoteFile(1, 1103).exists());
    }

    @Test
    public void keynoteFailuresToastOrOfferARetry() {
        TestUtils.loginAsBuyer(1);
        // A 404 means a missing keynote: it gets a toast and no retry button.
        server().setKeynoteStatus(404);
        LiveActivity live = enter(103);
        waitForToast("讲义不存在");
        View retry = live.findViewById(R.id.refresh_keynote);
        assertEquals(View.GONE, retry.getVisibility());

        // A 503 makes the next page event show the retry button. After the status is set to 0, a
        // click on it loads the page.
        server().setKeynoteStatus(503);
        server().pushRoomEvent(103, "page 1");
        waitUntilShown(retry);
        server().setKeynoteStatus(0);
        retry.performClick();
        waitPage(live, 1);
    }

    @Test
    public void strokesOfThePageAndLiveStrokesAreDrawnAndErased() {
        TestUtils.loginAsBuyer(1);
        LiveActivity live = enter(103);
        waitPage(live, 0);
        waitForStrokes(live, 1);   // the page's history
        server().pushRoomEvent(103, "stroke 0.5,0.5");
        server().pushRoomEvent(103, "stroke 0.1,0.1;0.2,0.3;0.4,0.4");
        waitForStrokes(live, 2);   // a one-point stroke draws nothing, the others still do
        // After erase 0 no stroke remains drawn.
        server().pushRoomEvent(103, "erase 0");
        waitForStrokes(live, 0);
        // A stroke pushed just before the page turn must not appear on page 1, which starts with
        // none.
        server().pushRoomEvent(103, "stroke 0.2,0.2;0.3,0.3");
        server().pushRoomEvent(103, "page 1");
        waitPage(live, 1);
        waitForStrokes(live, 0);
    }

    @Test
    public void chatPanelShowsTheNewestMessagesCountsMicQueueAndNames() {
        TestUtils.loginAsBuyer(1);
        // 22 messages are queued before entry. The panel keeps the newest 20, so its first row is
        // m3.
        for (int i = 1; i <= 22; i++) {
            server().pushRoomEvent(103, "chat 103 m" + i);
        }
        LiveActivity live = enter(103);
        waitRoom(live);
        ((ViewGroup) live.findViewById(R.id.bottom_bar)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        final ListView messages = (ListView) live.findViewById(R.id.message_list);
        waitForRows(messages, 20);
        assertEquals("103: m3", row(messages, 0));
        TextView teacher = (TextView) live.findViewById(R.id.chat_teacher_name);
        assertEquals("Zhang Wei", teacher.getText().toString());
        assertEquals(live.getResources().getColor(R.color.green_default), teacher.getCurrentTextColor());
        // Two users are online before the extra one enters.
        waitText(live, R.id.chat_online_user_count, "在线人数：2");

        server().pushRoomEvent(103, "enter 102");
        server().pushRoomEvent(103, "mic_apply 102");
        server().pushRoomEvent(103, "chat 102 hello");
        waitText(live, R.id.chat_online_user_count, "在线人数：3");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(messages, 19).endsWith(": hello");
            }
        });
        // The new message pushed the oldest one out, so the 20-row window now starts at m4.
        assertEquals("103: m4", row(messages, 0));
        assertEquals(View.VISIBLE, live.findViewById(R.id.chat_mic_queue_arrow).getVisibility());
        // A touch-down on the mic area opens the mic queue list.
        live.findViewById(R.id.chat_mic_area).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ListView queue = (ListView) live.findViewById(R.id.chat_mic_queue);
        assertEquals(View.VISIBLE, queue.getVisibility());

        // names come through UserInfoLogic's periodic fetch
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(messages, 19).equals("Bob: hello");
            }
        });
        // Queue rows are numbered from 1.
        assertEquals("1. Bob", row(queue, 0));
    }

    @Test
    public void micIsAppliedForAndRevoked() {
        TestUtils.loginAsBuyer(1);
        LiveActivity live = enter(103);
        waitRoom(live);
        assertEquals(R.drawable.mic_idle, micIcon(live));
        live.findViewById(R.id.chat_mic_icon).performClick();
        // The test server grants a request at once, so the icon goes from idle straight to
        // approved.
        waitMicIcon(live, R.drawable.mic_approved);
        // the teacher cancels the request, then all of them: the next tap applies again
        for (String cancel : new String[] {"mic_cancel 101", "mic_cancel_all"}) {
            server().pushRoomEvent(103, cancel);
            waitMicIcon(live, R.drawable.mic_idle);
            live.findViewById(R.id.chat_mic_icon).performClick();
            waitMicIcon(live, R.drawable.mic_approved);
        }
        // Tapping while approved revokes the request and returns the icon to idle.
        live.findViewById(R.id.chat_mic_icon).performClick();
        waitMicIcon(live, R.drawable.mic_idle);

        // a closed queue: unavailable, and a tap asks for nothing
        server().pushRoomEvent(103, "mic_close");
        waitMicIcon(live, R.drawable.mic_unavailable);
        // This tap while the queue is closed must not queue a request, which the empty queue after
        // reopening proves.
        live.findViewById(R.id.chat_mic_icon).performClick();
        server().pushRoomEvent(103, "mic_open");
        waitMicIcon(live, R.drawable.mic_idle);
        assertTrue(live.getRoomInfo().getMicQueue().isEmpty());
    }

    @Test
    public void tapsAndCallsBeforeTheRoomIsEnteredCrashNothing() throws Exception {
        TestUtils.loginAsBuyer(1);
        final List<Throwable> crashes = new ArrayList<Throwable>();
        // Crashes in background tasks do not fail the test by themselves. A temporary handler
        // collects them, and finally restores the previous one.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            LiveActivity live;
            synchronized (server()) {   // holds the episode request
                live = enter(103);
                // The tap and the outgoing-call broadcast arrive while the episode request is
                // held, before the room has been entered.
                live.findViewById(R.id.chat_mic_icon).performClick();
                live.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
                ShadowLooper.idleMainLooper();
            }
            // the episode arrives during the call, with the engine gone
            waitText(live, R.id.episode_title, "Essay 3: Live Practice");
            final CountDownLatch entered = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs tasks one after another, so this runnable completing means the
            // earlier task has finished. The sleep then gives any crash time to reach the handler.
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {   // runs after the LiveTask
                public void run() {
                    entered.countDown();
                }
            });
            assertTrue(entered.await(10, TimeUnit.SECONDS));
            Thread.sleep(200);
            assertEquals(new ArrayList<Throwable>(), crashes);

            // An idle phone state enters the class again. The call and the tap that follow then
            // meet a working room.
            live.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
            waitPage(live, 0);
            live.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
            ShadowLooper.idleMainLooper();
            live.findViewById(R.id.chat_mic_icon).performClick();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void pastTheEndTimeTheClockCountsOvertime() throws Exception {
        TestUtils.loginAsBuyer(1);
        final LiveActivity live = enter(103);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(live, R.id.count_down_text).startsWith("已开课 10:");
            }
        });
        // the class runs past the episode's end time, a minute ago; ticks queue up unhandled
        Field episode = LiveActivity.class.getDeclaredField("episode");
        episode.setAccessible(true);
        Field endTime = Episode.class.getDeclaredField("endTime");
        endTime.setAccessible(true);
        endTime.setLong(episode.get(live), System.currentTimeMillis() - 60000);
        // Sleeps so that several clock ticks come due after the end time has moved.
        Thread.sleep(2500);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // "(+01:0" matches an overtime from 01:00 to 01:09, about one minute past the
                // moved end.
                return text(live, R.id.count_down_text).contains("(+01:0");
            }
        });
    }

    @Test
    public void anOutgoingCallPausesTheClassAndIdleResumesIt() {
        TestUtils.loginAsBuyer(1);
        LiveActivity live = enter(103);
        waitPage(live, 0);
        View cover = live.findViewById(R.id.episode_cover_page);
        live.sendBroadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL"));
        ShadowLooper.idleMainLooper();
        // The cover page hides the class while the call lasts.
        assertEquals(View.VISIBLE, cover.getVisibility());
        // a page turned during the call shows once the class is entered again
        server().pushRoomEvent(103, "page 4");
        live.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        // The idle state ends the call. The screen enters again and shows page 4, the page turned
        // while it was paused.
        waitPage(live, 4);
        assertEquals(View.GONE, cover.getVisibility());
    }
}
