package com.vallenix.truman.gwy.wxapi;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.vallenix.truman.BuildConfig;
import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.activity.PayActivity;
import com.vallenix.truman.api.LectureDetailApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {
    @After
    public void tearDown() {
        WXAPIFactory.reset();
    }

    @Test
    public void failedWeixinPayComesBackThroughTheEntryActivityAndEndsUnpaid() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        TestUtils.login("alice@example.com", "alice123");
        Intent start = new Intent(app, PayActivity.class)
                .putExtra(PayActivity.KEY_LECTURE, new LectureDetailApi(1).syncCall(null));
        final PayActivity pay = Robolectric.buildActivity(PayActivity.class, start).setup().get();
        final List<Intent> relayed = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.add(intent);
            }
        }, new IntentFilter("pay.weixin"));
        WXAPIFactory.reset();
        WXAPIFactory.setPayErrCode(-1);

        pay.findViewById(R.id.pay_btn).performClick(); // WeChat is the default channel
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        // WeChat answers by starting the app's entry activity.
        Intent answer = shadowOf(app).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
        assertTrue(entry.isFinishing());

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pay.findViewById(R.id.pay_error).getVisibility() == View.VISIBLE;
            }
        });
        Intent result = relayed.get(0);
        assertEquals(-1, result.getIntExtra("key.pay.weixin.errcode", 0));
        assertEquals("pay failed", result.getStringExtra("key.pay.weixin.errmsg"));
        assertTrue(result.getStringExtra("key.pay.weixin.prepayId").startsWith("prepay-"));
        // The pay request and the entry activity registered the same app id.
        for (String appId : WXAPIFactory.getRegisteredAppIds()) {
            assertEquals(BuildConfig.WEIXIN_APP_ID, appId);
        }
        assertEquals(2, WXAPIFactory.getRegisteredAppIds().size());
    }
}
