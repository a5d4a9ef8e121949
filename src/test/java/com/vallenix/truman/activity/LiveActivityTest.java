package com.vallenix.truman.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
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
import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.datasource.KeynoteLocalCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.server.StubServer;

import static com.vallenix.truman.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live classes (episode 103 runs since 10 minutes, 201 starts in 30) driven by the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
    private final List<ActivityController<LiveActivity>> opened = new ArrayList<ActivityController<LiveActivity>>();

    @After
    public void closeScreens() {
        // disposes the engines, whose pollers would outlive the test
        for (ActivityController<LiveActivity> c : opened) {
            c.pause().stop().destroy();
        }
    }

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

    private static StubServer server() {
        return TrumanTestApplication.server();
    }

    private static void login() {
        TestUtils.login("alice@example.com", "alice123");
    }

    private static Fragment dialog(LiveActivity live, Class<?> type) {
        return live.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private static void waitDialog(final LiveActivity live, final Class<?> type) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog(live, type) != null;
            }
        });
    }

    private static void clickOk(LiveActivity live, Class<?> type) {
        AlertDialog d = (AlertDialog) ((DialogFragment) dialog(live, type)).getDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void waitRoom(final LiveActivity live) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return live.getRoomInfo() != null;
            }
        });
    }

    private static MuPDFReaderView reader(LiveActivity live) {
        return (MuPDFReaderView) ((ViewGroup) live.findViewById(R.id.keynote_pdf_container)).getChildAt(0);
    }

    private static void waitPage(final LiveActivity live, final int page) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return reader(live) != null && reader(live).getDisplayedViewIndex() == page
                        && live.findViewById(R.id.keynote_inner_container).getVisibility() == View.VISIBLE;
            }
        });
    }

    private static void waitText(final TextView view, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.getText().toString().equals(text);
            }
        });
    }

    /** Red strokes the stroke layer draws. */
    private static int drawnStrokes(LiveActivity live) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        live.findViewById(R.id.stroke_view).draw(canvas);
        return shadowOf(canvas).getPathPaintHistoryCount();
    }

    private static void waitStrokes(final LiveActivity live, final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return drawnStrokes(live) == count;
            }
        });
    }

    private static String row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        TextView text = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(R.id.text_message);
        return text.getText().toString();
    }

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
        login();
        ActivityController<LiveActivity> c = create(201);
        final LiveActivity live = c.get();
        live.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(dialog(live, LiveActivity.EnterRoomDialog.class));
        c.start().postCreate(null).resume().visible();
        waitRoom(live);
        assertNull(dialog(live, LiveActivity.EnterRoomDialog.class));
        assertEquals("Logic 1: Live Warm-up", ((TextView) live.findViewById(R.id.episode_title)).getText().toString());
        assertEquals("Li Na", ((TextView) live.findViewById(R.id.teacher_name)).getText().toString());
        TextView countDown = (TextView) live.findViewById(R.id.count_down_text);
        assertTrue(countDown.getText().toString().startsWith("距离开课 "));

        server().pushRoomEvent(201, "start");
        waitText(countDown, "已开课 00:01");
        int online = live.getRoomInfo().getOnlineUserCount();
        server().pushRoomEvent(201, "enter 102");
        server().pushRoomEvent(201, "enter 103");
        server().pushRoomEvent(201, "quit 102");
        server().pushRoomEvent(201, "end");
        waitDialog(live, LiveActivity.EndClassAlertDialog.class);
        assertEquals(online + 1, live.getRoomInfo().getOnlineUserCount());
        clickOk(live, LiveActivity.EndClassAlertDialog.class);
        assertTrue(live.isFinishing());
    }

    @Test
    public void refusedTicketsShowADialogWhoseButtonCloses() {
        // no session: the ticket has no cookie
        LiveActivity live = enter(103);
        waitDialog(live, LiveActivity.AuthErrorAlertDialog.class);
        assertNull(dialog(live, LiveActivity.EnterRoomDialog.class));
        clickOk(live, LiveActivity.AuthErrorAlertDialog.class);
        assertTrue(live.isFinishing());

        login();
        server().kick(103, 101);
        live = enter(103);
        waitDialog(live, LiveActivity.KickedErrorAlertDialog.class);
        clickOk(live, LiveActivity.KickedErrorAlertDialog.class);
        assertTrue(live.isFinishing());
    }

    @Test
    public void backAsksOnlyOnceTheClassHasStarted() {
        login();
        LiveActivity live = enter(201);
        waitRoom(live);
        live.onBackPressed();
        assertTrue(live.isFinishing());

        live = enter(103);
        waitRoom(live);
        live.onBackPressed();
        waitDialog(live, LiveActivity.QuitRoomAlertDialog.class);
        assertFalse(live.isFinishing());
        clickOk(live, LiveActivity.QuitRoomAlertDialog.class);
        assertTrue(live.isFinishing());
    }

    @Test
    public void keynoteIsFetchedAndShownAtTheCurrentPage() {
        login();
        server().pushRoomEvent(103, "page 2");
        LiveActivity live = enter(103);
        waitPage(live, 2);
        assertTrue(KeynoteLocalCache.getInstance().keynoteFile(1, 1103).exists());
        server().pushRoomEvent(103, "page 3");
        waitPage(live, 3);
    }

    @Test
    public void keynoteFailuresToastOrOfferARetry() {
        login();
        server().setKeynoteStatus(404);
        final LiveActivity live = enter(103);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "讲义不存在".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals(View.GONE, live.findViewById(R.id.refresh_keynote).getVisibility());

        server().setKeynoteStatus(503);
        server().pushRoomEvent(103, "page 1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return live.findViewById(R.id.refresh_keynote).getVisibility() == View.VISIBLE;
            }
        });
        server().setKeynoteStatus(0);
        live.findViewById(R.id.refresh_keynote).performClick();
        waitPage(live, 1);
    }

    @Test
    public void strokesOfThePageAndLiveStrokesAreDrawnAndErased() {
        login();
        LiveActivity live = enter(103);
        waitPage(live, 0);
        waitStrokes(live, 1);   // the page's history
        server().pushRoomEvent(103, "stroke 0.5,0.5");
        server().pushRoomEvent(103, "stroke 0.1,0.1;0.2,0.3;0.4,0.4");
        waitStrokes(live, 2);   // a one-point stroke draws nothing, the others still do
        server().pushRoomEvent(103, "erase 0");
        waitStrokes(live, 0);
        server().pushRoomEvent(103, "stroke 0.2,0.2;0.3,0.3");
        server().pushRoomEvent(103, "page 1");
        waitPage(live, 1);
        waitStrokes(live, 0);
    }

    @Test
    public void chatPanelShowsHistoryLiveMessagesCountsAndMicQueue() {
        login();
        for (int i = 1; i <= 22; i++) {
            server().pushRoomEvent(103, "chat 103 m" + i);
        }
        final LiveActivity live = enter(103);
        waitRoom(live);
        ((ViewGroup) live.findViewById(R.id.bottom_bar)).getChildAt(0).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) live.findViewById(R.id.message_list);
                return list != null && list.getAdapter().getCount() == 20;
            }
        });
        final ListView messages = (ListView) live.findViewById(R.id.message_list);
        assertEquals("103: m3", row(messages, 0));
        TextView teacher = (TextView) live.findViewById(R.id.chat_teacher_name);
        assertEquals("Zhang Wei", teacher.getText().toString());
        assertEquals(live.getResources().getColor(R.color.green_default), teacher.getCurrentTextColor());
        waitText((TextView) live.findViewById(R.id.chat_online_user_count), "在线人数：2");

        server().pushRoomEvent(103, "enter 102");
        server().pushRoomEvent(103, "mic_apply 102");
        server().pushRoomEvent(103, "chat 102 hello");
        waitText((TextView) live.findViewById(R.id.chat_online_user_count), "在线人数：3");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(messages, 19).endsWith(": hello");
            }
        });
        assertEquals("103: m4", row(messages, 0));
        assertEquals(View.VISIBLE, live.findViewById(R.id.chat_mic_queue_arrow).getVisibility());
        live.findViewById(R.id.chat_mic_area).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        final ListView queue = (ListView) live.findViewById(R.id.chat_mic_queue);
        assertEquals(View.VISIBLE, queue.getVisibility());
        assertEquals("1. 102", row(queue, 0));

        // names come through UserInfoLogic's periodic fetch
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return row(messages, 19).equals("Bob: hello");
            }
        });
        assertEquals("Carol: m4", row(messages, 0));
        assertEquals("1. Bob", row(queue, 0));
    }

    @Test
    public void micIsAppliedForAndRevoked() {
        login();
        LiveActivity live = enter(103);
        waitRoom(live);
        assertEquals(R.drawable.mic_idle, micIcon(live));
        live.findViewById(R.id.chat_mic_icon).performClick();
        waitMicIcon(live, R.drawable.mic_approved);
        live.findViewById(R.id.chat_mic_icon).performClick();
        waitMicIcon(live, R.drawable.mic_idle);

        // a closed queue: unavailable, and a tap asks for nothing
        server().pushRoomEvent(103, "mic_close");
        waitMicIcon(live, R.drawable.mic_unavailable);
        live.findViewById(R.id.chat_mic_icon).performClick();
        server().pushRoomEvent(103, "mic_open");
        waitMicIcon(live, R.drawable.mic_idle);
        assertTrue(live.getRoomInfo().getMicQueue().isEmpty());
    }

    @Test
    public void phoneCallsPauseTheClassAndIdleResumesIt() {
        login();
        final LiveActivity live = enter(103);
        waitPage(live, 0);
        final View cover = live.findViewById(R.id.episode_cover_page);
        String[] busy = {TelephonyManager.EXTRA_STATE_RINGING, null};
        for (String state : busy) {
            Intent call = state != null
                    ? new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                    : new Intent("android.intent.action.NEW_OUTGOING_CALL");
            live.sendBroadcast(call);
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, cover.getVisibility());
            // a page turned during the call shows once the class is entered again
            server().pushRoomEvent(103, "page 4");
            live.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
            waitPage(live, 4);
            assertEquals(View.GONE, cover.getVisibility());
            server().pushRoomEvent(103, "page 0");
            waitPage(live, 0);
        }
    }
}
