/*
 * Robolectric tests of a lecture's episode list. The screen has a live tab and a replay tab
 * sharing one ListView, a header with title and play status, and a download area that opens a
 * DownloadSelectFragment panel. Lectures are built from JSON holding only id, title and playStatus
 * and are started through ActivityUtils.toLectureEpisodeList, so the rows come from the test
 * server by id. The tests check tab contents and the activities the rows open, the empty tips, the
 * status texts and when the download area is enabled.
 */
package com.vallenix.truman.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.vallenix.android.json.JsonMapper;
import com.vallenix.truman.R;
import com.vallenix.truman.data.Lecture;
import com.vallenix.truman.fragment.DownloadSelectFragment;
import com.vallenix.truman.util.ActivityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.vallenix.truman.TestUtils.dialog;
import static com.vallenix.truman.TestUtils.started;
import static com.vallenix.truman.TestUtils.str;
import static com.vallenix.truman.TestUtils.text;
import static com.vallenix.truman.TestUtils.waitForRows;
import static com.vallenix.truman.TestUtils.waitForText;
import static com.vallenix.truman.TestUtils.waitForToast;
import static com.vallenix.truman.TrumanTestApplication.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LectureEpisodeListActivityTest {
    /**
     * Replaced by every open call; the helpers read the latest screen.
     */
    private LectureEpisodeListActivity activity;

    @Test
    public void liveAndReplayTabsListTheEpisodesAndOpenTheirRooms() {
        open(1, "Essay Writing Full Course", 1);
        assertEquals("Essay Writing Full Course", text(activity, R.id.text_title));
        assertEquals("Essay Writing Full Course", text(activity, R.id.lecture_name));
        assertEquals("进行中", text(activity, R.id.lecture_status));
        ListView list = (ListView) activity.findViewById(R.id.list_view);
        // titles waits for the rows first, since the list is filled by a request after setup.
        assertEquals(Arrays.asList("Essay 3: Live Practice", "Essay 4: Final Review"), titles(list, 2));
        assertEquals("共2节直播", text(activity, R.id.count_text));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.download_area).getVisibility());

        // The first live row (episode 103) opens LiveActivity. The second raises
        // EnterRoomErrorAlertDialog instead of starting anything.
        list.performItemClick(null, 0, 0);
        assertEquals(103, started(LiveActivity.class).getIntExtra("episode_id", -1));
        list.performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertNotNull(dialog(activity, LectureEpisodeListActivity.EnterRoomErrorAlertDialog.class));

        activity.findViewById(R.id.replay_tab).performClick();
        assertEquals(Arrays.asList("Essay 1: Reading the Material", "Essay 2: Building the Outline"), titles(list, 2));
        assertEquals("共2节回放", text(activity, R.id.count_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.download_area).getVisibility());
        // Replay rows open OfflinePlayActivity rather than LiveActivity.
        list.performItemClick(null, 0, 0);
        assertEquals(101, started(OfflinePlayActivity.class).getIntExtra("episode_id", -1));
    }

    @Test
    public void downloadAreaOpensTheSelectPanelAndBackClosesItFirst() {
        open(1, "Essay Writing Full Course", 1);
        activity.findViewById(R.id.replay_tab).performClick();
        // Waits for the replay rows, because the download area only works once the replay list has
        // loaded.
        titles((ListView) activity.findViewById(R.id.list_view), 2);
        activity.findViewById(R.id.download_area).performClick();
        ShadowLooper.idleMainLooper();
        View panel = activity.findViewById(R.id.download_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(downloadFragment().isVisible());

        // The first back hides the panel and its fragment but keeps the screen. Only the second
        // back finishes it.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue(downloadFragment().isHidden());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // without a lecture the screen just closes
        assertTrue(Robolectric.buildActivity(LectureEpisodeListActivity.class).setup().get().isFinishing());
    }

    @Test
    public void eachTabOfALectureWithoutEpisodesShowsItsEmptyTip() {
        // Lecture 12 has no episodes on the test server, so each tab ends with its own empty tip
        // inside the list wrapper.
        open(12, "Mock Exam Week", 0);
        ViewGroup wrapper = (ViewGroup) activity.findViewById(R.id.list_wrapper);
        waitForText(wrapper, str(R.string.lecture_live_empty_tip));
        activity.findViewById(R.id.replay_tab).performClick();
        waitForText(wrapper, str(R.string.lecture_replay_empty_tip));
    }

    /** The header names each play status; the download area waits for a loaded replay list. */
    @Test
    public void headerStatusAndDownloadAreaFollowTheirRules() {
        // Each status code pairs with the header text at the same index. Status 1 is covered by
        // the first test.
        int[] statuses = {0, 2, 3};
        String[] texts = {"未开始", "已结束", "已过期"};
        for (int i = 0; i < statuses.length; i++) {
            open(4, "Data Analysis Drills", statuses[i]);
            assertEquals(texts[i], text(activity, R.id.lecture_status));
        }
        // Uses the screen from the last loop pass: lecture 4 with status 3.
        View download = activity.findViewById(R.id.download_area);
        activity.findViewById(R.id.replay_tab).performClick();
        // Disabled right after switching, before the replay request returns, and enabled once its
        // one row is shown.
        assertFalse(download.isEnabled());
        titles((ListView) activity.findViewById(R.id.list_view), 1);
        assertTrue(download.isEnabled());

        activity.findViewById(R.id.live_tab).performClick();
        waitForText((ViewGroup) activity.findViewById(R.id.list_wrapper), str(R.string.lecture_live_empty_tip));
        // With the server stopped, the replay reload fails with a toast and the area ends up
        // disabled again.
        server().stop();
        activity.findViewById(R.id.replay_tab).performClick();
        waitForToast(str(R.string.tip_load_failed_server_error));
        assertFalse(download.isEnabled());
    }

    /** Opens the episode list of a lecture as ActivityUtils.toLectureEpisodeList starts it. */
    private void open(int id, String title, int playStatus) {
        // Only id, title and playStatus are set, so everything else the screen shows must come
        // from the server.
        Lecture lecture = JsonMapper.getDeserializer().fromJson(String.format(
                "{\"id\":%d,\"title\":\"%s\",\"playStatus\":%d}", id, title, playStatus), Lecture.class);
        ActivityUtils.toLectureEpisodeList(Robolectric.buildActivity(Activity.class).setup().get(), lecture);
        activity = Robolectric.buildActivity(LectureEpisodeListActivity.class,
                started(LectureEpisodeListActivity.class)).setup().get();
    }

    /**
     * Waits for count rows, then renders each through the adapter and reads its title. Rows past
     * count are not read.
     */
    private static List<String> titles(ListView list, int count) {
        waitForRows(list, count);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.episode_item_title));
        }
        return titles;
    }

    /**
     * Finds the fragment hosted in the download container by that container's id.
     */
    private DownloadSelectFragment downloadFragment() {
        return (DownloadSelectFragment) activity.getSupportFragmentManager().findFragmentById(R.id.download_container);
    }
}
