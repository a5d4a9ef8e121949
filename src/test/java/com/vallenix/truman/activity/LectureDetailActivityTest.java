/*
 * Robolectric tests of the lecture detail screen. Each test opens it with a lecture picked from
 * GetLectureListApi's catalogue, passed as the "lecture" extra. They cover the intro, episode and
 * teacher tabs, and the buy button's route through login to PayActivity. They also cover the local
 * "buy_succ" broadcast that marks the button paid, a failed claim after the test server stops, and
 * claiming a free lecture. The wait helpers poll, because the screen's requests complete
 * asynchronously.
 */
package com.vallenix.truman.activity;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.api.GetLectureListApi;
import com.vallenix.truman.api.GetMyLectureListApi;
import com.vallenix.truman.data.Lecture;
import com.vallenix.truman.fragment.LectureDetailFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.dialog;
import static com.vallenix.truman.TestUtils.started;
import static com.vallenix.truman.TestUtils.text;
import static com.vallenix.truman.TestUtils.waitFor;
import static com.vallenix.truman.TestUtils.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LectureDetailActivityTest {
    /** The detail screen of a lecture as the catalogue hands it on. */
    private static LectureDetailActivity open(int index) throws Exception {
        // index is a position in catalogue page 0, not a lecture id. Position 2 carries id 3 and
        // position 1 id 2, as the assertions below show.
        Lecture lecture = new GetLectureListApi(0).syncCall(null).get(index);
        Intent intent = new Intent().putExtra("lecture", lecture);
        return Robolectric.buildActivity(LectureDetailActivity.class, intent).setup().get();
    }

    /**
     * Builds row 0 afresh from the adapter rather than reading a laid-out child, so it works
     * whether or not the list has been measured.
     */
    private static String rowText(ListView list, int id) {
        return text(list.getAdapter().getView(0, null, list), id);
    }

    /**
     * Polls until the button shows the given text, for changes that land after an asynchronous
     * step.
     */
    private static void waitForText(final Button buy, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return buy.getText().toString().equals(text);
            }
        });
    }

    @Test
    public void detailShowsTabsAndTheBuyButtonLeadsOn() throws Exception {
        LectureDetailActivity detail = open(2);
        WebView intro = (WebView) detail.findViewById(R.id.contentDesc);
        assertTrue(shadowOf(intro).getLastLoadDataWithBaseURL().data.contains("<p>Structured interviews, step by step.</p>"));
        detail.findViewById(R.id.tabEpisode).performClick();
        ListView episodes = (ListView) detail.findViewById(R.id.contentEpisode);
        assertEquals(View.VISIBLE, episodes.getVisibility());
        assertEquals(2, episodes.getAdapter().getCount());
        assertEquals("Interview 1: Self Introduction", rowText(episodes, R.id.episode_title));
        detail.findViewById(R.id.tabTeacher).performClick();
        ListView teachers = (ListView) detail.findViewById(R.id.contentTeacher);
        assertEquals("Wang Fang", rowText(teachers, R.id.teacher_name));
        assertEquals("Interview panel member.", rowText(teachers, R.id.teacher_desc));
        assertEquals("7.8分", rowText(teachers, R.id.teacher_score));

        Button buy = (Button) detail.findViewById(R.id.lecture_detail_buy);
        // Without a session this click only opens LoginActivity. After login the same click starts
        // PayActivity with the lecture.
        buy.performClick();
        started(LoginActivity.class);
        TestUtils.login();
        buy.performClick();
        assertEquals(3, ((Lecture) started(PayActivity.class).getParcelableExtra("lecture")).getId());

        // a purchase of another lecture leaves the button, one of this lecture marks it paid
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(detail);
        // Idling lets any receiver run, so unchanged text afterwards shows that id 1 was ignored
        // rather than still pending.
        broadcasts.sendBroadcast(new Intent("buy_succ").putExtra("key.lecture.id", 1));
        ShadowLooper.idleMainLooper();
        assertEquals("立即购买", buy.getText().toString());
        broadcasts.sendBroadcast(new Intent("buy_succ").putExtra("key.lecture.id", 3));
        waitForText(buy, "已购买");

        // the header comes from the server: the catalogue's copy does not know Alice owns lecture 1
        TrumanTestApplication.server().markPaid("alice@example.com", 1);
        // A fresh screen for the catalogue's first lecture must reach the paid text from its own
        // request, so the check polls instead of reading the extra.
        waitForText((Button) open(0).findViewById(R.id.lecture_detail_buy), "已购买");

        // without a lecture the screen closes, and a detail fragment shows empty tabs
        assertTrue(Robolectric.buildActivity(LectureDetailActivity.class).create().get().isFinishing());
        LectureDetailFragment none = LectureDetailFragment.newInstance(null);
        detail.getSupportFragmentManager().beginTransaction().add(R.id.lecture_detail_container, none).commit();
        // Forces the fragment's view to exist, so its tabs can be inspected straight away.
        detail.getSupportFragmentManager().executePendingTransactions();
        assertNull(((ListView) none.getView().findViewById(R.id.contentEpisode)).getAdapter());
    }

    /** A failed claim says so; one whose screen was closed meanwhile says nothing. */
    @Test
    public void aFailedClaimTellsSoUnlessItsScreenIsGone() throws Exception {
        TestUtils.login();
        LectureDetailActivity detail = open(1);
        // A second screen for the same lecture, built from the first one's intent. This is the
        // screen that is closed while its claim is still outstanding.
        ActivityController<LectureDetailActivity> closed = Robolectric.buildActivity(LectureDetailActivity.class,
                detail.getIntent()).setup();
        ShadowLooper.idleMainLooper();
        // While this block runs the server cannot answer. The click's request therefore stays
        // pending while the screen is destroyed and the server stopped.
        synchronized (TrumanTestApplication.server()) {   // holds the server's answers
            closed.get().findViewById(R.id.lecture_detail_buy).performClick();
            closed.pause().stop().destroy();
            TrumanTestApplication.server().stop();
        }
        // Cleared so the count checked at the end only covers toasts from here on.
        ShadowToast.reset();
        // claims run one after another, so the closed screen's claim is over before this one
        detail.findViewById(R.id.lecture_detail_buy).performClick();
        waitForToast("支付失败，请重试");
        // After the failure no pay dialog remains. Exactly one toast shows that the destroyed
        // screen's claim produced none.
        assertNull(dialog(detail, LectureDetailActivity.PayDialog.class));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void claimFreeLectureOpensTheSuccessAreaAndMyLectures() throws Exception {
        TestUtils.login();
        LectureDetailActivity detail = open(1);
        Button buy = (Button) detail.findViewById(R.id.lecture_detail_buy);
        // The lecture at index 1 (id 2, as the list check at the end shows) is free, so the button
        // offers a claim instead of a purchase.
        assertEquals("免费领取", buy.getText().toString());
        buy.performClick();
        Intent pay = started(PayActivity.class);
        // A positive orderId shows the claim created an order before PayActivity was started; 0 is
        // the fallback when the extra is absent.
        assertTrue(pay.getIntExtra("orderId", 0) > 0);
        ShadowLooper.idleMainLooper();
        assertEquals("已购买", buy.getText().toString());
        assertNull(dialog(detail, LectureDetailActivity.PayDialog.class));

        // Built from the very intent the claim started, so PayActivity sees the same order and
        // shows its success area at once.
        PayActivity payActivity = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
        assertEquals(View.VISIBLE, payActivity.findViewById(R.id.pay_succ).getVisibility());
        assertEquals(View.GONE, payActivity.findViewById(R.id.pay_main_content).getVisibility());

        // Reads the user's lectures straight through the API, confirming the claim reached the
        // server independently of the UI.
        List<Lecture> mine = new GetMyLectureListApi(1, 0, 0).syncCall(null);
        assertEquals(1, mine.size());
        assertEquals(2, mine.get(0).getId());
    }
}
