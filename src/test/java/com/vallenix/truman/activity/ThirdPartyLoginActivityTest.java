/*
 * Checks ThirdPartyLoginActivity. With a login type it loads an OAuth page built from the test
 * server's port, the login type and the device's ANDROID_ID. Without one it refuses to start.
 */
package com.vallenix.truman.activity;

import android.content.Intent;
import android.provider.Settings;
import android.webkit.WebView;

import com.vallenix.truman.R;
import com.vallenix.truman.TrumanTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginActivityTest {

    @Test
    public void loadsTheOauthPageOfTheLoginHostOnlyWithALoginType() {
        // A fixed ANDROID_ID makes the url's device parameter predictable, "dev42" here.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "dev42");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThirdPartyLoginActivity.class)
                .putExtra(ThirdPartyLoginActivity.KEY_LOGIN_TYPE, "weibo");
        ThirdPartyLoginActivity login = Robolectric.buildActivity(ThirdPartyLoginActivity.class, intent).setup().get();
        WebView web = (WebView) login.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // service comes from the KEY_LOGIN_TYPE extra ("weibo") and device from ANDROID_ID, so the
        // whole url can be compared exactly.
        assertEquals("http://127.0.0.1:" + TrumanTestApplication.server().getPort()
                + "/oauth/login?service=weibo&device=dev42", url);
        // The page's own links are left to the WebView.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/oauth/complete"));
        assertFalse(login.isFinishing());

        // Built without any extra, the screen shows the illegal_call toast and finishes during
        // setup.
        login = Robolectric.buildActivity(ThirdPartyLoginActivity.class).setup().get();
        assertEquals(login.getString(R.string.illegal_call), ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
    }
}
