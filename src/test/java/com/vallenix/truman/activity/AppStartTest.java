package com.vallenix.truman.activity;

import android.content.Intent;
import android.widget.ListView;

import com.vallenix.truman.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void welcomeLeadsHomeWithFourTabsAndTheLectureList() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(WelcomeActivity.class, launch).setup();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        HomeActivity homeActivity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        ShadowTabHost tabHost = shadowOf(homeActivity.getTabHost());
        assertEquals("lectures", tabHost.getCurrentTabSpec().getTag());
        String[] tags = {"lectures", "my_lectures", "downloads", "settings"};
        Class<?>[] screens = {LectureListActivity.class, MyLectureListActivity.class,
                DownloadLecturesActivity.class, SettingsActivity.class};
        for (int i = 0; i < tags.length; i++) {
            Intent content = shadowOf(tabHost.getSpecByTag(tags[i])).getContentAsIntent();
            assertEquals(screens[i].getName(), content.getComponent().getClassName());
        }

        // The current tab's screen, started as the tab host starts it.
        Intent content = shadowOf(tabHost.getCurrentTabSpec()).getContentAsIntent();
        final LectureListActivity lectures = Robolectric.buildActivity(LectureListActivity.class, content).setup().get();
        final ListView list = (ListView) lectures.findViewById(R.id.list_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 1;
            }
        });
        assertEquals(10 + list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getAdapter().getCount());
    }
}
