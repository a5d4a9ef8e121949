package com.vallenix.truman.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenix.truman.R;
import com.vallenix.truman.data.Lecture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LectureListActivityTest {
    @Test
    public void browsePagesAndOpenDetail() {
        LectureListActivity activity = Robolectric.buildActivity(LectureListActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() - list.getFooterViewsCount() == 10;
            }
        });
        list.setSelection(9);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() - list.getFooterViewsCount() == 12;
            }
        });
        View row = list.getAdapter().getView(0, null, list);
        System.out.println("ROW " + ((TextView) row.findViewById(R.id.lecture_item_title)).getText()
            + " | " + ((TextView) row.findViewById(R.id.lecture_item_teachers)).getText()
            + " | " + ((TextView) row.findViewById(R.id.lecture_item_price)).getText()
            + " | " + ((TextView) row.findViewById(R.id.lecture_item_episode_count)).getText()
            + " | " + ((TextView) row.findViewById(R.id.lecture_item_time)).getText());
        list.performItemClick(row, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        Lecture l = next.getParcelableExtra("lecture");
        System.out.println("NEXT " + next.getComponent() + " " + l.getId() + " " + l.getDesc());
    }
}
