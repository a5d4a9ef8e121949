package com.vallenix.truman.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.vallenix.android.common.network.http.FbCookieStore;
import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.datasource.PrefStore;
import com.vallenix.truman.fragment.SettingsLoginFragment;
import com.vallenix.truman.fragment.SettingsLogoutFragment;
import com.vallenix.truman.logic.UserLogic;
import com.vallenix.truman.service.CheckVersionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsTabShowsTheLoginStateAndTheStoredVersion() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(shown(settings) instanceof SettingsLogoutFragment);
        settings.findViewById(R.id.settings_login).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        TestUtils.login("alice@example.com", "alice123");
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(shown(settings) instanceof SettingsLoginFragment);
        assertEquals("alice@example.com", text(settings, R.id.setting_account));
        assertEquals("1.0.1", text(settings, R.id.version_status));

        TrumanTestApplication.server().setVersion("1.0.1", "1.0.2");
        settings = settingsWithServerVersion();
        assertEquals(str(R.string.settings_version_old), text(settings, R.id.version_status));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.version_new_tip).getVisibility());
    }

    @Test
    public void logoutAndVersionRules() {
        TestUtils.login("alice@example.com", "alice123");
        // The server's version is this one.
        SettingsActivity settings = settingsWithServerVersion();
        assertEquals(str(R.string.settings_version_curr), text(settings, R.id.version_status));
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.version_new_tip).getVisibility());

        // With a tab screen in front the logout opens no login screen.
        Robolectric.buildActivity(LectureListActivity.class).setup();
        UserLogic.getInstance().logout();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(settings).getNextStartedActivity());

        // A logged-out tab shows its own tip, and its button opens login.
        MyLectureListActivity myLectures = Robolectric.buildActivity(MyLectureListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(str(R.string.logout_my_lecture_tip), text(myLectures, R.id.logout_fragment_tip));
        myLectures.findViewById(R.id.settings_login).performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(myLectures).getNextStartedActivity().getComponent().getClassName());
    }

    /** Stores the server's version as the app does, then opens the Settings tab. */
    private static SettingsActivity settingsWithServerVersion() {
        Robolectric.buildService(CheckVersionService.class).create().get()
                .onStartCommand(new Intent(CheckVersionService.ACTION_CHECK_VERSION), 0, 1);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PrefStore.getInstance().getVersion() != null;
            }
        });
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void logoutSwitchesTheTabsToTheirLoggedOutPanels() {
        TestUtils.login("alice@example.com", "alice123");
        assertFalse(FbCookieStore.getInstance().getCookies().isEmpty());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        MyLectureListActivity myLectures = Robolectric.buildActivity(MyLectureListActivity.class).setup().get();
        DownloadLecturesActivity downloads = Robolectric.buildActivity(DownloadLecturesActivity.class).setup().get();
        assertEquals(View.VISIBLE, myLectures.findViewById(R.id.main_container).getVisibility());
        // A screen that does not catch the logout itself, in front.
        NickActivity nick = Robolectric.buildActivity(NickActivity.class).setup().get();

        settings.findViewById(R.id.setting_logout).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(FbCookieStore.getInstance().getCookies().isEmpty());
        assertNull(UserLogic.getInstance().getLoginUser());
        assertNull(PrefStore.getInstance().getLoginUser());
        assertTrue(shown(settings) instanceof SettingsLogoutFragment);
        for (Activity tab : new Activity[]{myLectures, downloads}) {
            assertEquals(View.GONE, tab.findViewById(R.id.main_container).getVisibility());
            assertEquals(View.VISIBLE, tab.findViewById(R.id.logout_container).getVisibility());
            assertTrue(tab.findViewById(R.id.settings_login).isShown());
        }
        assertEquals(LoginActivity.class.getName(),
                shadowOf(nick).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void doubleBackLeavesTheFourTabScreens() {
        Class<?>[] tabs = {LectureListActivity.class, MyLectureListActivity.class,
                DownloadLecturesActivity.class, SettingsActivity.class};
        String tip = str(R.string.tip_exit_app_next_back_pressed) + str(R.string.app_name);
        for (Class<?> tab : tabs) {
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<Activity>) tab).setup().get();
            ShadowToast.reset();
            screen.onBackPressed();
            assertEquals(tip, ShadowToast.getTextOfLatestToast());
            assertFalse(screen.isFinishing());
            screen.onBackPressed();
            assertTrue(tab.getName(), screen.isFinishing());
        }
    }

    private static Object shown(SettingsActivity settings) {
        ShadowLooper.idleMainLooper();
        return settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
