/*
 * Checks that a screen's lifecycle and the app's Statistics calls reach MobclickAgent. Setting up
 * SettingsActivity counts one page start, one resume and the "settings" and "settings_logout"
 * events. Pausing it counts one page end and one pause.
 */
package com.vallenix.truman.activity.base;

import com.umeng.analytics.MobclickAgent;
import com.vallenix.android.common.singleton.FbSingletonFactory;
import com.vallenix.truman.activity.SettingsActivity;
import com.vallenix.truman.util.Statistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Test
    public void screenPagesResumePauseEventsAndStatisticsReachTheAnalytics() {
        // MobclickAgent's counters are static, so they are reset first so that the exact counts
        // below hold.
        MobclickAgent.reset();
        String page = SettingsActivity.class.getName();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Idling lets events posted during setup be counted before the asserts. "settings_logout"
        // appears because no one is logged in.
        ShadowLooper.idleMainLooper();
        assertEquals(1, MobclickAgent.getPageStartCount(page));
        assertEquals(1, MobclickAgent.getResumeCount());
        assertEquals(1, MobclickAgent.getEventCount("settings"));
        assertEquals(1, MobclickAgent.getEventCount("settings_logout"));
        settings.pause();
        assertEquals(1, MobclickAgent.getPageEndCount(page));
        assertEquals(1, MobclickAgent.getPauseCount());

        // An event logged through the singleton Statistics is counted under its category pair,
        // here "settings" and "version".
        FbSingletonFactory.getInstance().getStatistics()
                .logEvent(Statistics.StatCategory.CLICK, "settings", "version");
        assertEquals(1, MobclickAgent.getEventCount("settings", "version"));
    }
}
