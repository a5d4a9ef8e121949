package com.vallenix.truman.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.api.LectureDetailApi;
import com.vallenix.truman.data.Lecture;
import com.vallenix.truman.gwy.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    private Lecture lecture;

    @Before
    public void setUp() throws Exception {
        tearDown();
        TestUtils.login("alice@example.com", "alice123");
        lecture = new LectureDetailApi(1).syncCall(null);
    }

    @After
    public void tearDown() {
        PayTask.reset();
        WXAPIFactory.reset();
    }

    /** A pay screen for lecture 1 whose pay button was pressed on the given channel. */
    private PayActivity pay(int channel) {
        PayActivity pay = Robolectric.buildActivity(PayActivity.class,
                new Intent().putExtra("lecture", lecture)).setup().get();
        if (channel != R.id.pay_channel_weixin) {
            pay.findViewById(R.id.pay_channel_selector).performClick();
            pay.findViewById(channel).performClick();
            assertEquals(View.GONE, pay.findViewById(R.id.pay_channel_group).getVisibility());
        }
        pay.findViewById(R.id.pay_btn).performClick();
        return pay;
    }

    private static Intent nextStarted(final PayActivity pay) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(pay).peekNextStartedActivity() != null;
            }
        });
        return shadowOf(pay).getNextStartedActivity();
    }

    private static void waitForArea(final PayActivity pay, final int id) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pay.findViewById(id).getVisibility() == View.VISIBLE;
            }
        });
    }

    private static String text(PayActivity pay, int id) {
        return ((TextView) pay.findViewById(id)).getText().toString();
    }

    /** Opens UnionPay's page, leaves it by its link (or by back with null), hands the result on. */
    private static void unionpay(PayActivity pay, Intent page, String link) {
        UnionpayActivity activity = Robolectric.buildActivity(UnionpayActivity.class, page).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        assertEquals(page.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
        if (link == null) {
            activity.onBackPressed();
        } else {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        }
        assertTrue(activity.isFinishing());
        shadowOf(pay).receiveResult(page, shadowOf(activity).getResultCode(), null);
    }

    @Test
    public void everyChannelEndsUnpaid() {
        // WeChat failed (-1): the answer comes through WXPayEntryActivity and "pay.weixin", and
        // the status refresh answers false
        WXAPIFactory.setPayErrCode(-1);
        PayActivity weixin = pay(R.id.pay_channel_weixin);
        assertEquals("Essay Writing Full Course", text(weixin, R.id.pay_title));
        assertEquals("199.0", text(weixin, R.id.pay_price));
        assertEquals("微信支付", text(weixin, R.id.pay_channel_text));
        Robolectric.buildActivity(WXPayEntryActivity.class, nextStarted(weixin)).setup();
        waitForArea(weixin, R.id.pay_error);
        assertEquals("支付失败，请重试", text(weixin, R.id.pay_error_message));

        // Alipay cancelled ("6001"): the main area stays
        PayActivity alipay = pay(R.id.pay_channel_alipay);
        assertEquals("支付宝", text(alipay, R.id.pay_channel_text));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PayTask.getLastOrderInfo() != null;
            }
        });
        assertTrue(PayTask.getLastOrderInfo().contains("&subject=\"Essay Writing Full Course\"&total_fee=\"199.00\""));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, alipay.findViewById(R.id.pay_main_content).getVisibility());
        assertNull(alipay.getSupportFragmentManager().findFragmentByTag(PayActivity.GenOrderDialog.class.getName()));

        // UnionPay: the server's page links back with a failure
        PayActivity union = pay(R.id.pay_channel_unionpay);
        unionpay(union, nextStarted(union), "http://127.0.0.1/unionpay/return?result=fail");
        waitForArea(union, R.id.pay_error);
    }

    @Test
    public void paidByTheTestReachesTheSuccessAreaWithItsOrder() {
        final int[] bought = new int[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bought[0] = intent.getIntExtra("key.lecture.id", 0);
            }
        }, new IntentFilter("buy_succ"));

        PayActivity pay = pay(R.id.pay_channel_unionpay);
        Intent page = nextStarted(pay);
        TrumanTestApplication.server().markPaid("alice@example.com", 1);
        unionpay(pay, page, null);
        waitForArea(pay, R.id.pay_succ);
        assertEquals(1, bought[0]);

        pay.findViewById(R.id.pay_succ_goto_address).performClick();
        Intent address = shadowOf(pay).getNextStartedActivity();
        assertEquals(AddressActivity.class.getName(), address.getComponent().getClassName());
        assertEquals(Uri.parse(page.getStringExtra("url")).getQueryParameter("orderId"),
                String.valueOf(address.getIntExtra("orderId", 0)));
        pay.findViewById(R.id.pay_succ_goto_lecture).performClick();
        assertEquals(LectureEpisodeListActivity.class.getName(),
                shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancelledOrFailedPaymentsAndAMissingLecture() {
        assertTrue(Robolectric.buildActivity(PayActivity.class).setup().get().isFinishing());
        assertEquals("非法调用", ShadowToast.getTextOfLatestToast());

        // WeChat cancelled (-2): the answer is ignored, no status refresh
        PayActivity weixin = pay(R.id.pay_channel_weixin);
        Robolectric.buildActivity(WXPayEntryActivity.class, nextStarted(weixin)).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, weixin.findViewById(R.id.pay_main_content).getVisibility());
        assertNull(weixin.getSupportFragmentManager().findFragmentByTag(PayActivity.RefreshDataDaialog.class.getName()));

        // Alipay failed ("4000"): the error area
        PayTask.setResultStatus("4000");
        waitForArea(pay(R.id.pay_channel_alipay), R.id.pay_error);
    }
}
