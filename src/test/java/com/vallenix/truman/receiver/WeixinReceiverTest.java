/*
 * Sends the refresh broadcast that the Weixin app would send and checks that the app's receiver
 * registers exactly this build's Weixin app id. WXAPIFactory.reset empties the registered list
 * first, and the looper idle delivers the broadcast, so the list holds only what this broadcast
 * caused.
 */
package com.vallenix.truman.receiver;

import android.content.Intent;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.vallenix.truman.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WeixinReceiverTest {
    @Test
    public void weixinRefreshBroadcastRegistersTheApp() {
        WXAPIFactory.reset();
        // What the WeChat app sends; the manifest leads it to WeixinReceiver.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(BuildConfig.WEIXIN_APP_ID), WXAPIFactory.getRegisteredAppIds());
    }
}
