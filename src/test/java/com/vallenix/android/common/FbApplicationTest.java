/*
 * Checks under Robolectric that the application starts the Baidu push service at launch with the
 * build's API key.
 */
package com.vallenix.android.common;

import com.baidu.android.pushservice.PushManager;
import com.vallenix.truman.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FbApplicationTest {
    @Test
    public void pushWorksOnceTheAppHasStartedWithTheApiKey() {
        // Started by this test's app, not left over from an earlier one.
        assertSame(RuntimeEnvironment.getApplication(), PushManager.getContext());
        assertTrue(PushManager.isWorking());
        // A login type of 0 is what the app's start-up is expected to produce.
        assertEquals(0, PushManager.getLoginType());
        // The key comes from BuildConfig, so the test follows whatever key the build is configured
        // with.
        assertEquals(BuildConfig.BD_SERVICE_API_KEY, PushManager.getApiKey());
    }
}
