/*
 * Checks the downloads tab's two pages. The finished page lists episodes newest first, opens them
 * for offline play from a click or its menu, and deletes them. The active page follows status
 * changes, its row button and its menu, and empties as downloads end. Downloads are driven through
 * TrumanRuntime, and Downloads.runCommands lets the queued download commands run. Holding the stub
 * server's lock stops downloads midway so that states in between can be checked. The last test
 * also checks that the tab fragment's pages are removed along with it.
 */
package com.vallenix.truman.activity;

import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.api.GetEpisodeApi;
import com.vallenix.truman.constant.CourseUrl;
import com.vallenix.truman.data.Episode;
import com.vallenix.truman.datasource.DbHelper;
import com.vallenix.truman.fragment.DownloadActiveFragment;
import com.vallenix.truman.fragment.DownloadEndFragment;
import com.vallenix.truman.fragment.DownloadLecturesFragment;
import com.vallenix.truman.logic.download.episode.EpisodeChunkManager;
import com.vallenix.truman.logic.download.episode.HttpDownloader;
import com.vallenix.truman.service.Downloads;
import com.vallenix.truman.table.EpisodeBean;
import com.vallenix.truman.ui.adapter.DownloadItemView.DownloadItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.started;
import static com.vallenix.truman.TestUtils.str;
import static com.vallenix.truman.TestUtils.waitFor;
import static com.vallenix.truman.TestUtils.waitForRows;
import static com.vallenix.truman.TestUtils.waitForText;
import static com.vallenix.truman.service.Downloads.menu;
import static com.vallenix.truman.service.Downloads.row;
import static com.vallenix.truman.service.Downloads.runCommands;
import static org.junit.Assert.*;

/** The downloads tab: its finished and active pages. */
@RunWith(RobolectricTestRunner.class)
public class DownloadLecturesActivityTest {
    @Test
    public void finishedDownloadsNewestFirstPlayAndDelete() throws Exception {
        TestUtils.loginAsBuyer(1);
        Downloads.network(ConnectivityManager.TYPE_WIFI);
        TrumanRuntime runtime = (TrumanRuntime) TrumanRuntime.getInstance();
        // startDownload queues a command, and runCommands lets it run so the download actually
        // starts.
        runtime.startDownload(101);
        runCommands();
        Downloads.waitForStatus(101, 2);
        DownloadLecturesActivity activity = Robolectric.buildActivity(DownloadLecturesActivity.class).setup().get();
        // 101 reached status 2 before the screen was built, so the finished list starts with it.
        ListView list = Downloads.list(activity, DownloadEndFragment.class);
        assertEquals(101, episode(list, 0));
        runtime.startDownload(102);
        runCommands();
        // The open list picks up 102 without a new screen and puts it above 101.
        waitForRows(list, 2);
        assertEquals(102, episode(list, 0));

        // a new screen reads the same order from the table
        activity = Robolectric.buildActivity(DownloadLecturesActivity.class).setup().get();
        ListView reread = Downloads.list(activity, DownloadEndFragment.class);
        assertEquals(102, episode(reread, 0));
        assertEquals(101, episode(reread, 1));
        // A row click opens offline play for that row's episode.
        reread.performItemClick(reread.getChildAt(0), 0, 0);
        assertEquals(102, started(OfflinePlayActivity.class).getIntExtra("episode_id", 0));
        menu(reread, 1, 0);   // open
        assertEquals(101, started(OfflinePlayActivity.class).getIntExtra("episode_id", 0));
        menu(reread, 0, 1);   // delete
        runCommands();
        // After 102 is deleted its stored row is gone and 101 moves to the top.
        assertEquals(101, episode(reread, 0));
        assertNull(row(102));
        menu(reread, 0, 1);
        runCommands();
        // Deleting the last row leaves the empty-page tip showing in the list's parent.
        waitForText((ViewGroup) reread.getParent(), str(R.string.download_end_no_data));
    }

    @Test
    public void rowsFollowTheDownloadsAndTheirButtons() throws Exception {
        TestUtils.loginAsBuyer(1);
        // 101 was stopped after its first chunk; 102 is picked while the list is open
        Downloads.startedRow(101);
        String cmd0 = EpisodeChunkManager.getCmdChunkPath(101, 0);
        // Fetches the first command chunk to its local path, so the row starts with that many
        // bytes on disk.
        new HttpDownloader(CourseUrl.episodeCmdUrl(101, 0), cmd0).download();
        // Episode 102 is fetched now but handed to the runtime only once the list is open.
        Episode picked = new GetEpisodeApi(1, 102).syncCall(null);
        DownloadLecturesActivity activity = Robolectric.buildActivity(DownloadLecturesActivity.class).setup().get();
        ListView list = Downloads.list(activity, DownloadActiveFragment.class);
        final DownloadItem first = (DownloadItem) list.getItemAtPosition(0);
        assertEquals(101, first.getEpisodeId());
        assertEquals(3, first.getStatus());
        assertEquals(new File(cmd0).length(), first.getDownloadedBytes());

        synchronized (TrumanTestApplication.server()) {   // the stub server answers under this lock
            // The row view is built anew from the adapter for each click, so the button reflects
            // the current state.
            button(list).performClick();
            runCommands();
            assertEquals(0, first.getStatus());
            // The click sets both the in-memory item and the stored row to 0, and the button then
            // offers to start.
            assertEquals(0, row(101).getStatus());
            assertEquals(str(R.string.download_btn_start), button(list).getText().toString());
            button(list).performClick();
            runCommands();
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return first.getStatus() == 1;   // after "wait", the downloader's "start"
                }
            });
            ((TrumanRuntime) TrumanRuntime.getInstance()).startDownload(picked, true);
            runCommands();
            ShadowLooper.idleMainLooper();
            DownloadItem added = (DownloadItem) list.getItemAtPosition(0);
            assertEquals(102, added.getEpisodeId());
            assertEquals(3, added.getStatus());
            // Row 1 is now 101; its menu offers pause and delete, and the second entry, delete, is
            // picked.
            assertEquals(Arrays.asList(str(R.string.menu_item_download_pause), str(R.string.menu_item_delete)),
                    menu(list, 1, 1));
            runCommands();
            assertEquals(added, list.getItemAtPosition(0));
            // Only 102 is left once the footer views are excluded from the count.
            assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
            assertNull(row(101));
        }
        // The item is kept before the list empties, so its final bytes and speed can still be
        // read.
        DownloadItem last = (DownloadItem) list.getItemAtPosition(0);
        waitForRows(list, 0);   // 102 succeeded
        EpisodeChunkManager onDisk = new EpisodeChunkManager(102);
        onDisk.scan();
        // The item's byte count must equal the size scanned from the chunks on disk.
        assertEquals(onDisk.getSize(), last.getDownloadedBytes());
        assertTrue(last.getSpeed() > 0);
        waitForText((ViewGroup) list.getParent(), str(R.string.download_active_no_data));
    }

    @Test
    public void waitingRowsAreListedAndTheTabPagesGoWithTheirTabs() throws Exception {
        TestUtils.loginAsBuyer(1);
        Downloads.startedRow(101);
        // The stored row is set to status 3 through its DAO before the screen is built, so the
        // active page reads it from the table.
        EpisodeBean waiting = row(101);
        waiting.setStatus(3);
        DbHelper.<EpisodeBean, Integer>createDao(EpisodeBean.class).update(waiting);
        DownloadLecturesActivity activity = Robolectric.buildActivity(DownloadLecturesActivity.class).setup().get();
        assertEquals(101, episode(Downloads.list(activity, DownloadActiveFragment.class), 0));

        // A bare host activity, so the tab fragment can be added and removed on its own.
        FragmentManager host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get().getSupportFragmentManager();
        DownloadLecturesFragment tabs = new DownloadLecturesFragment();
        host.beginTransaction().add(android.R.id.content, tabs).commit();
        host.executePendingTransactions();
        ShadowLooper.idleMainLooper();
        // The tab fragment keeps its two pages as child fragments.
        assertEquals(2, tabs.getChildFragmentManager().getFragments().size());
        host.beginTransaction().remove(tabs).commit();
        host.executePendingTransactions();
        // The host's fragment list can keep null slots for removed fragments, so every entry must
        // be null rather than the list being empty.
        for (Fragment page : host.getFragments()) {
            assertNull(page);   // the pages went with their tabs
        }
    }

    /**
     * Builds a fresh view for row 0 and returns its button; a click goes to that new view's
     * listener.
     */
    private static Button button(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        return (Button) row.findViewById(R.id.download_item_btn);
    }

    private static int episode(ListView list, int position) {
        return ((DownloadItem) list.getItemAtPosition(position)).getEpisodeId();
    }
}
