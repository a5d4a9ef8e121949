/*
 * Checks the Settings tab and how logout spreads across the tab screens. The fragment in
 * settings_container follows the login state. The version status compares this build, 1.0.1, with
 * the version that settingsWithServerVersion stores in PrefStore. Logout must clear the cookies,
 * the in-memory user and the stored user, and every open tab must switch to its logged-out panel.
 * shown() idles the main looper before reading the container so that pending fragment work has
 * run.
 */
package com.vallenix.truman.activity;

import android.app.Activity;
import android.view.View;

import com.vallenix.android.common.network.http.FbCookieStore;
import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.api.VersionApi;
import com.vallenix.truman.datasource.PrefStore;
import com.vallenix.truman.fragment.SettingsLoginFragment;
import com.vallenix.truman.fragment.SettingsLogoutFragment;
import com.vallenix.truman.logic.UserLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.vallenix.truman.TestUtils.str;
import static com.vallenix.truman.TestUtils.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsTabShowsTheLoginStateAndTheStoredVersion() throws Exception {
        // No login has happened yet in this test, so the container holds SettingsLogoutFragment.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(shown(settings) instanceof SettingsLogoutFragment);

        TestUtils.login();
        // A new activity is built after login because the fragment is chosen while the screen is
        // set up.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(shown(settings) instanceof SettingsLoginFragment);
        assertEquals("alice@example.com", text(settings, R.id.setting_account));
        // With no server version stored yet, the status shows the build's own version number.
        assertEquals("1.0.1", text(settings, R.id.version_status));

        settings = settingsWithServerVersion("1.0.2");
        // The stored current version 1.0.2 is newer than the build's 1.0.1, so the status reads
        // the "old" string and the new-version tip is visible.
        assertEquals(str(R.string.settings_version_old), text(settings, R.id.version_status));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.version_new_tip).getVisibility());
    }

    @Test
    public void logoutAndVersionRules() throws Exception {
        TestUtils.login();
        SettingsActivity settings = settingsWithServerVersion("1.0.1");
        // With equal versions the status reads the "current" string, and the tip is INVISIBLE
        // rather than GONE.
        assertEquals(str(R.string.settings_version_curr), text(settings, R.id.version_status));
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.version_new_tip).getVisibility());

        // With a tab screen in front the logout opens no login screen.
        Robolectric.buildActivity(LectureListActivity.class).setup();
        // Logout is triggered on UserLogic directly, not from the button, and its follow-up work
        // runs when the main looper is idled.
        UserLogic.getInstance().logout();
        ShadowLooper.idleMainLooper();
        // Settings must not have started any activity, since a tab screen is open.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    /** Stores the server's version (this build is 1.0.1) as the check does, then opens the Settings tab. */
    private static SettingsActivity settingsWithServerVersion(String current) throws Exception {
        // The server is told to answer with the given current version. VersionApi fetches it and
        // PrefStore keeps it, and the Settings screen built afterwards reads that stored value.
        TrumanTestApplication.server().setVersion("1.0.1", current);
        PrefStore.getInstance().setVersionInfo(new VersionApi().syncCall(null));
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void logoutSwitchesTheTabsToTheirLoggedOutPanels() {
        TestUtils.login();
        // Login leaves cookies in FbCookieStore, and logout is expected to empty it.
        assertFalse(FbCookieStore.getInstance().getCookies().isEmpty());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        MyLectureListActivity myLectures = Robolectric.buildActivity(MyLectureListActivity.class).setup().get();
        DownloadLecturesActivity downloads = Robolectric.buildActivity(DownloadLecturesActivity.class).setup().get();
        assertEquals(View.VISIBLE, myLectures.findViewById(R.id.main_container).getVisibility());

        settings.findViewById(R.id.setting_logout).performClick();
        // The logout's effects reach the screens only once the main looper has run.
        ShadowLooper.idleMainLooper();
        assertTrue(FbCookieStore.getInstance().getCookies().isEmpty());
        assertNull(UserLogic.getInstance().getLoginUser());
        assertNull(PrefStore.getInstance().getLoginUser());
        assertTrue(shown(settings) instanceof SettingsLogoutFragment);
        // tabs and tips are paired by index: tab i must show tip i.
        Activity[] tabs = {myLectures, downloads};
        int[] tips = {R.string.logout_my_lecture_tip, R.string.logout_download_tip};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(View.GONE, tabs[i].findViewById(R.id.main_container).getVisibility());
            assertEquals(str(tips[i]), text(tabs[i], R.id.logout_fragment_tip));
            // Each logged-out panel also offers a visible login button.
            assertTrue(tabs[i].findViewById(R.id.settings_login).isShown());
        }
    }

    /** The four tab screens hand back to BaseActivity.processBackKey. */
    @Test
    public void doubleBackLeavesATabScreen() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first back press only shows the exit hint followed by the app name, and the screen
        // stays open.
        settings.onBackPressed();
        assertEquals(str(R.string.tip_exit_app_next_back_pressed) + str(R.string.app_name),
                ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    private static Object shown(SettingsActivity settings) {
        // Fragment transactions are committed on the main looper, so it is idled before the
        // container is read.
        ShadowLooper.idleMainLooper();
        return settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
    }
}
