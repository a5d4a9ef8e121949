package com.vallenix.truman.activity;

import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.waitFor;

@RunWith(RobolectricTestRunner.class)
public class OfflinePlayActivityTest {
    @Test
    public void explore() throws Exception {
        TestUtils.login("alice@example.com", "alice123");
        Intent intent = new Intent().putExtra("episode_id", 101);
        ActivityController<OfflinePlayActivity> c = Robolectric.buildActivity(OfflinePlayActivity.class, intent).setup();
        final OfflinePlayActivity a = c.get();
        final SeekBar bar = (SeekBar) a.findViewById(R.id.audio_player);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return bar.getMax() > 0;
            }
        });
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        System.out.println("TEXT " + ((TextView) a.findViewById(R.id.media_duration)).getText() + " max " + bar.getMax() + " p " + bar.getProgress());
        c.pause().stop().destroy();
    }
}
