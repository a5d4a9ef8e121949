package com.vallenix.truman.activity;

import android.content.Intent;
import android.widget.TextView;

import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.TrumanTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {

    private static ActivityController<LiveActivity> enter(int episodeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class)
                .putExtra("episode_id", episodeId);
        return Robolectric.buildActivity(LiveActivity.class, intent).setup();
    }

    @Test
    public void entersALiveClass() {
        TestUtils.login("alice@example.com", "alice123");
        final LiveActivity live = enter(201).get();
        final TextView countDown = (TextView) live.findViewById(R.id.count_down_text);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return live.getRoomInfo() != null;
            }
        });
        System.out.println("XX " + countDown.getText() + " " + ((TextView) live.findViewById(R.id.teacher_name)).getText()
                + " " + ((TextView) live.findViewById(R.id.episode_time)).getText());
        TrumanTestApplication.server().pushRoomEvent(201, "start");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return countDown.getText().toString().startsWith("已开课");
            }
        });
        System.out.println("XX " + countDown.getText());
    }
}
