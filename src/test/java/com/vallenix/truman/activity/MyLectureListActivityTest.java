/*
 * Checks the my-lecture screen, whose four tabs page lists of the signed-in user's paid lectures
 * through a ViewPager: tab 0 all of them, tabs 1 to 3 split by play status. showTab clicks a tab
 * as a user would, asserts the pager moved and returns that page's list. Rows and tips arrive
 * asynchronously, so tests wait with waitForRows, waitForText or waitFor. The activity field is
 * shared by a test, showTab and the polling callbacks, so each test sets it before the first
 * showTab.
 */
package com.vallenix.truman.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.vallenix.android.common.network.http.FbCookieStore;
import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.data.Lecture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.started;
import static com.vallenix.truman.TestUtils.text;
import static com.vallenix.truman.TestUtils.waitFor;
import static com.vallenix.truman.TestUtils.waitForRows;
import static com.vallenix.truman.TestUtils.waitForText;
import static com.vallenix.truman.TrumanTestApplication.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyLectureListActivityTest {
    /**
     * The email account and the phone account the test server knows.
     */
    private static final String ALICE = "alice@example.com";
    private static final String BOB = "13800000001";
    private MyLectureListActivity activity;

    @Test
    public void tabsListTheClaimedLecturesByStatusAndARowOpensItsEpisodes() {
        // These four lectures are marked paid for the email account before it signs in, so the
        // lists load exactly them.
        for (int id : new int[] {1, 3, 4, 5}) {
            server().markPaid(ALICE, id);
        }
        TestUtils.login();
        activity = Robolectric.buildActivity(MyLectureListActivity.class).setup().get();
        // Expected titles per tab in adapter order: tab 0 lists all four, tabs 1 to 3 hold one,
        // one and two of them.
        String[][] titles = {
                {"Essay Writing Full Course", "Interview Skills", "Data Analysis Drills", "Past Papers Review"},
                {"Essay Writing Full Course"}, {"Interview Skills"}, {"Data Analysis Drills", "Past Papers Review"}};
        for (int tab = 0; tab < 4; tab++) {
            ListView list = showTab(tab);
            waitForRows(list, titles[tab].length);
            List<String> shown = new ArrayList<String>();
            for (int i = 0; i < titles[tab].length; i++) {
                // getView with a null convertView builds a fresh row from the adapter, so its text
                // can be read whether or not the list has laid rows out.
                shown.add(text(list.getAdapter().getView(i, null, list), R.id.lecture_item_title));
            }
            assertEquals(Arrays.asList(titles[tab]), shown);
        }
        // a my-lecture row: status text, title bar colour, progress (2 of 4 episodes done)
        ListView playing = showTab(1);
        waitForRows(playing, 1);
        View row = playing.getAdapter().getView(0, null, playing);
        // Row 0 of the playing tab: progress 50 is 2 of 4 episodes as a percentage, and the sale
        // bar is hidden.
        assertEquals("进行中", text(row, R.id.lecture_item_play_staus));
        assertEquals(activity.getResources().getColor(R.color.my_lecture_playing),
                ((ColorDrawable) row.findViewById(R.id.lecture_item_title_bar).getBackground()).getColor());
        assertEquals(50, ((ProgressBar) row.findViewById(R.id.lecture_item_playing_progress)).getProgress());
        assertEquals(View.GONE, row.findViewById(R.id.lecture_item_sale_bar).getVisibility());

        // The click starts the episode list with the lecture parcel and status 1, the value this
        // playing tab passes.
        playing.performItemClick(row, 0, 0);
        Intent next = started(LectureEpisodeListActivity.class);
        assertEquals(1, ((Lecture) next.getParcelableExtra("lecture")).getId());
        assertEquals(1, next.getIntExtra("lecture_play_status", -1));
    }

    @Test
    public void eachTabShowsItsEmptyTip() {
        // The phone account has no paid lectures, so every tab ends with its own empty tip; tab 0
        // uses the general empty-episodes string.
        TestUtils.login(BOB, "bob12345");
        activity = Robolectric.buildActivity(MyLectureListActivity.class).setup().get();
        int[] tips = {R.string.tip_empty_episodes, R.string.my_lecture_palying_empty_tip,
                R.string.my_lecture_not_play_empty_tip, R.string.my_lecture_end_empty_tip};
        for (int tab = 0; tab < 4; tab++) {
            // The tip is found from the list's parent, since it is not inside the list.
            waitForText((ViewGroup) showTab(tab).getParent(), activity.getString(tips[tab]));
        }
    }

    @Test
    public void loggedOutShowsTheLogoutPanelWhoseButtonOpensLogin() {
        activity = Robolectric.buildActivity(MyLectureListActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.main_container).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logout_container).getVisibility());
        assertEquals(activity.getString(R.string.logout_my_lecture_tip), text(activity, R.id.logout_fragment_tip));
        activity.findViewById(R.id.settings_login).performClick();
        started(LoginActivity.class);
    }

    /** A failing load shows the failed tip; a session the server has ended, the logout panel in place. */
    @Test
    public void failedLoadsShowTheFailedTipAndAnEndedSessionTheLogoutPanel() {
        TestUtils.login();
        // This account's requests are answered with 500: the list shows the failed tip and a
        // server-error toast appears.
        server().endSessions(ALICE, 500);
        activity = Robolectric.buildActivity(MyLectureListActivity.class).setup().get();
        waitForText((ViewGroup) showTab(0).getParent(), activity.getString(R.string.empty_tip_failed));
        assertEquals(activity.getString(R.string.tip_load_failed_server_error), ShadowToast.getTextOfLatestToast());

        FbCookieStore.getInstance().clear(); // the ended session's cookie would answer the sign-in too
        TestUtils.login(BOB, "bob12345");
        // A 401 for the phone account hides main_container and shows the logout panel in place,
        // without finishing the screen or starting any activity.
        server().endSessions(BOB, 401);
        showTab(3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.main_container).getVisibility() == View.GONE;
            }
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logout_container).getVisibility());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Selects a tab as a tap does and returns its page's list. */
    private ListView showTab(int tab) {
        ((SmartTabLayout) activity.findViewById(R.id.tabs)).getTabAt(tab).performClick();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        assertEquals(tab, pager.getCurrentItem());
        // getPage returns the fragment already created for that position; its view holds the list
        // with id list_load_more.
        View page = ((FragmentPagerItemAdapter) pager.getAdapter()).getPage(tab).getView();
        return (ListView) page.findViewById(R.id.list_load_more);
    }
}
