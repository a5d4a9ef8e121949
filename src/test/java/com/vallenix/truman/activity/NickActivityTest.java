/*
 * Opens the nickname screen from settings as a signed-in user, submits a new name and reads it
 * back from the server. submit types into the field, clicks submit and returns the latest toast,
 * which only a synchronous refusal sets at once.
 */
package com.vallenix.truman.activity;

import android.widget.EditText;

import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.api.GetUserInfoListApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.vallenix.truman.TestUtils.started;
import static com.vallenix.truman.TestUtils.str;
import static com.vallenix.truman.TestUtils.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class NickActivityTest {

    @Test
    public void changesTheNicknameFromSettings() throws Exception {
        TestUtils.login();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.setting_nick_item).performClick();
        NickActivity nick = Robolectric.buildActivity(NickActivity.class, started(NickActivity.class)).setup().get();

        // A name of only spaces is refused at once as empty.
        assertEquals(str(R.string.common_tip_nick_empty), submit(nick, "   "));
        submit(nick, "Alicia");
        waitForToast(str(R.string.tip_change_success));
        // The screen stays open after the success toast.
        assertFalse(nick.isFinishing());
        // A synchronous user-info call for user 101 reads the name back, proving the change
        // reached the server and not only the screen.
        assertEquals("Alicia", new GetUserInfoListApi(new int[]{101}).syncCall(null).get(0).getName());
    }

    private static String submit(NickActivity nick, String text) {
        ((EditText) nick.findViewById(R.id.nick_edit)).setText(text);
        nick.findViewById(R.id.submit).performClick();
        return ShadowToast.getTextOfLatestToast();
    }
}
