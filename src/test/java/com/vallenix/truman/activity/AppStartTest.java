/*
 * Checks that launching the welcome screen leads to the home screen with four tabs and the lecture
 * list current. The home screen is built from the intent the welcome screen started. Each tab's
 * content intent must name its screen class, in tag order.
 */
package com.vallenix.truman.activity;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

import java.util.concurrent.TimeUnit;

import static com.vallenix.truman.TestUtils.started;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void welcomeLeadsHomeWithFourTabsOnTheLectureList() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
        // Runs one second of main-looper time so the welcome screen's delayed start of home takes
        // place.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started(HomeActivity.class)).setup().get();

        ShadowTabHost tabHost = shadowOf(home.getTabHost());
        assertEquals("lectures", tabHost.getCurrentTabSpec().getTag());
        String[] tags = {"lectures", "my_lectures", "downloads", "settings"};
        Class<?>[] screens = {LectureListActivity.class, MyLectureListActivity.class,
                DownloadLecturesActivity.class, SettingsActivity.class};
        for (int i = 0; i < tags.length; i++) {
            Intent content = shadowOf(tabHost.getSpecByTag(tags[i])).getContentAsIntent();
            assertEquals(screens[i].getName(), content.getComponent().getClassName());
        }
    }
}
