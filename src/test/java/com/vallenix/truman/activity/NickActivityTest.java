package com.vallenix.truman.activity;

import android.widget.EditText;

import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.api.GetUserInfoListApi;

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
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NickActivityTest {

    @Test
    public void changesTheNicknameFromSettings() throws Exception {
        TestUtils.login("alice@example.com", "alice123");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.setting_nick_item).performClick();
        NickActivity nick = Robolectric.buildActivity(NickActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        assertEquals(str(R.string.common_tip_nick_empty), submit(nick, "   "));
        submit(nick, "Alicia");
        waitForToast(str(R.string.tip_change_success));
        assertFalse(nick.isFinishing());
        assertEquals("Alicia", new GetUserInfoListApi(new int[]{101}).syncCall(null).get(0).getName());
    }

    static String submit(NickActivity nick, String text) {
        ((EditText) nick.findViewById(R.id.nick_edit)).setText(text);
        nick.findViewById(R.id.submit).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
