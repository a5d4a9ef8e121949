/*
 * Robolectric tests of the lecture catalogue list: paging from the test server, the row layout,
 * opening a detail screen, and the empty and failed loads. The first test advances the controller
 * step by step, so it can check that resuming loads page 0 again after create has already loaded
 * it.
 */
package com.vallenix.truman.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.vallenix.truman.R;
import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.data.Lecture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.started;
import static com.vallenix.truman.TestUtils.text;
import static com.vallenix.truman.TestUtils.waitFor;
import static com.vallenix.truman.TestUtils.waitForRows;
import static com.vallenix.truman.TestUtils.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LectureListActivityTest {
    @Test
    public void browseReloadsPagesOnAndOpensTheDetail() {
        // Only create runs here, so the rows waited for next come from the load started in
        // onCreate.
        ActivityController<LectureListActivity> controller = Robolectric.buildActivity(LectureListActivity.class).create();
        final ListView list = (ListView) controller.get().findViewById(R.id.list_view);
        waitForRows(list, 10);
        // onResume loads page 0 again and replaces the rows
        final Object first = list.getItemAtPosition(0);
        controller.start().resume().visible();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getItemAtPosition(0) != first;
            }
        });
        // reaching the last row asks for page 1, whose 2 lectures end the list
        list.setSelection(9);
        waitForRows(list, 12);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Essay Writing Full Course", text(row, R.id.lecture_item_title));
        assertEquals("Zhang Wei,Li Na", text(row, R.id.lecture_item_teachers));
        assertEquals("199", text(row, R.id.lecture_item_price));
        assertEquals("共4课时", text(row, R.id.lecture_item_episode_count));
        ImageView icon = (ImageView) row.findViewById(R.id.lecture_item_time_icon);
        assertEquals(R.drawable.ic_microphone, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Row 3 is a lecture no longer on sale, so its not-for-sale bar and ended status show.
        View ended = list.getAdapter().getView(3, null, list);
        assertEquals(View.VISIBLE, ended.findViewById(R.id.lecture_item_not_sale_bar).getVisibility());
        assertEquals("已停售", text(ended, R.id.lecture_item_status));

        list.performItemClick(row, 0, 0);
        // The row click passes the lecture at that position, id 1, as the "lecture" extra.
        assertEquals(1, ((Lecture) started(LectureDetailActivity.class).getParcelableExtra("lecture")).getId());
    }

    @Test
    public void emptyResultShowsItsTipAndFailedLoadToastAndEmptyView() {
        TrumanTestApplication.server().clearCatalogue();
        LectureListActivity empty = Robolectric.buildActivity(LectureListActivity.class).setup().get();
        waitForText((ViewGroup) empty.findViewById(R.id.list_wrapper), "暂无内容");
        // An empty catalogue is not an error, so no toast appears.
        assertNull(ShadowToast.getTextOfLatestToast());

        TrumanTestApplication.server().stop();
        LectureListActivity failed = Robolectric.buildActivity(LectureListActivity.class).setup().get();
        waitForText((ViewGroup) failed.findViewById(R.id.list_wrapper), "加载失败，请稍后重试");
        // A failed load shows both the error text in the list wrapper and a server-error toast.
        assertEquals("加载失败，服务器错误", ShadowToast.getTextOfLatestToast());
    }
}
