/*
 * Drives PayActivity through its three payment channels and checks where each channel's answer
 * leads on screen. setUp clears the static PayTask and WXAPIFactory state, logs in and fetches
 * lecture 1, so every test starts from the same lecture. pay() opens the screen with that lecture,
 * picks a channel and presses pay. WeChat answers come back through WXPayEntryActivity. UnionPay
 * answers come back through UnionpayActivity, whose result is handed over by receiveResult. An
 * unpaid, paid, cancelled or unreachable outcome decides whether the error area, the success area
 * or the unchanged main content is shown.
 */
package com.vallenix.truman.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.vallenix.truman.BuildConfig;
import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.api.LectureDetailApi;
import com.vallenix.truman.data.Lecture;
import com.vallenix.truman.gwy.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.dialog;
import static com.vallenix.truman.TestUtils.started;
import static com.vallenix.truman.TestUtils.text;
import static com.vallenix.truman.TestUtils.waitFor;
import static com.vallenix.truman.TestUtils.waitUntilShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {
    /**
     * Fetched again in setUp before every test, and passed as the "lecture" extra each time pay()
     * builds a screen.
     */
    private Lecture lecture;

    @Before
    public void setUp() throws Exception {
        // Both resets come first so that values one test sets (the pay error code, the result
        // status, the registered app ids) do not reach the next test. The WeChat test expects
        // exactly two registered ids.
        PayTask.reset();
        WXAPIFactory.reset();
        TestUtils.login();
        // syncCall returns only after the API answers, so lecture is set before any test body
        // runs.
        lecture = new LectureDetailApi(1).syncCall(null);
    }

    /** A pay screen for lecture 1 whose pay button was pressed on the given channel. */
    private PayActivity pay(int channel) {
        PayActivity pay = Robolectric.buildActivity(PayActivity.class,
                new Intent().putExtra("lecture", lecture)).setup().get();
        // WeChat is preselected, as its label shows right after setup, so only the other channels
        // go through the selector. Clicking a channel must also close the channel group, hence the
        // GONE check.
        if (channel != R.id.pay_channel_weixin) {
            pay.findViewById(R.id.pay_channel_selector).performClick();
            pay.findViewById(channel).performClick();
            assertEquals(View.GONE, pay.findViewById(R.id.pay_channel_group).getVisibility());
        }
        pay.findViewById(R.id.pay_btn).performClick();
        return pay;
    }

    /** Opens UnionPay's page, leaves it by its link (or by back with null), hands the result on. */
    private static void unionpay(PayActivity pay, Intent page, String link) {
        UnionpayActivity activity = Robolectric.buildActivity(UnionpayActivity.class, page).setup().get();
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        // The page must load exactly the "url" extra that the pay screen put into the intent.
        assertEquals(page.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
        // A null link stands for the back key. Any other link is offered to the page's
        // WebViewClient as if the page navigated there.
        if (link == null) {
            activity.onBackPressed();
        } else {
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        }
        assertTrue(activity.isFinishing());
        // Robolectric does not deliver activity results by itself, so the UnionPay screen's result
        // code is handed to the pay screen by hand, with the launching intent as the request.
        shadowOf(pay).receiveResult(page, shadowOf(activity).getResultCode(), null);
    }

    /** WeChat answers by starting the app's entry activity, which relays the result as "pay.weixin". */
    @Test
    public void weixinAnswersComeBackThroughTheEntryActivity() {
        // failed (-1): the status refresh answers unpaid
        WXAPIFactory.setPayErrCode(-1);
        PayActivity failed = pay(R.id.pay_channel_weixin);
        assertEquals("微信支付", text(failed, R.id.pay_channel_text));
        // Building the entry activity from the intent recorded for WXPayEntryActivity plays
        // WeChat's callback. The activity must finish at once after relaying the answer.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class,
                started(WXPayEntryActivity.class)).setup().get();
        assertTrue(entry.isFinishing());
        // The status refresh runs asynchronously, so the test waits for the error area instead of
        // checking it at once.
        waitUntilShown(failed.findViewById(R.id.pay_error));
        assertEquals("支付失败，请重试", text(failed, R.id.pay_error_message));
        // the pay request and the entry activity registered the same app id
        assertEquals(Arrays.asList(BuildConfig.WEIXIN_APP_ID, BuildConfig.WEIXIN_APP_ID),
                WXAPIFactory.getRegisteredAppIds());

        // cancelled (-2): the answer is ignored, no status refresh
        WXAPIFactory.setPayErrCode(-2);
        PayActivity cancelled = pay(R.id.pay_channel_weixin);
        Robolectric.buildActivity(WXPayEntryActivity.class, started(WXPayEntryActivity.class)).setup();
        // Idling the main looper lets any queued refresh run, so the checks below can tell that
        // nothing changed.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.pay_main_content).getVisibility());
        // No RefreshDataDialog means the cancelled answer started no status refresh.
        assertNull(dialog(cancelled, PayActivity.RefreshDataDialog.class));
    }

    @Test
    public void alipayCancelledStaysAndFailedShowsTheErrorArea() {
        PayActivity cancelled = pay(R.id.pay_channel_alipay);
        assertEquals("Essay Writing Full Course", text(cancelled, R.id.pay_title));
        // The screen shows the price as "199.0", while the order info below formats it with two
        // decimals as "199.00".
        assertEquals("199.0", text(cancelled, R.id.pay_price));
        assertEquals("支付宝", text(cancelled, R.id.pay_channel_text));
        // The order is handed to PayTask away from the test thread, so the test polls until
        // PayTask has recorded the order info.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return PayTask.getLastOrderInfo() != null;
            }
        });
        assertTrue(PayTask.getLastOrderInfo().contains("&subject=\"Essay Writing Full Course\"&total_fee=\"199.00\""));
        // No result status has been set since the reset. After the main looper is idled, the
        // screen keeps its main content and the order dialog is gone.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, cancelled.findViewById(R.id.pay_main_content).getVisibility());
        assertNull(dialog(cancelled, PayActivity.GenOrderDialog.class));

        // With result status "4000" set, a second payment ends in the error area.
        PayTask.setResultStatus("4000");
        waitUntilShown(pay(R.id.pay_channel_alipay).findViewById(R.id.pay_error));

        // Without the "lecture" extra the screen finishes during setup and shows a toast.
        assertTrue(Robolectric.buildActivity(PayActivity.class).setup().get().isFinishing());
        assertEquals("非法调用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unionpayFailsByItsPageOrIsPaidAndTheSuccessAreaKeepsItsOrder() {
        PayActivity failed = pay(R.id.pay_channel_unionpay);
        // Leaving the UnionPay page by its return link with result=fail makes the pay screen show
        // the error area.
        unionpay(failed, started(UnionpayActivity.class), "http://127.0.0.1/unionpay/return?result=fail");
        waitUntilShown(failed.findViewById(R.id.pay_error));

        // A one-element array lets the anonymous receiver write the value. It stays 0 until a
        // "buy_succ" broadcast arrives.
        final int[] bought = new int[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bought[0] = intent.getIntExtra("key.lecture.id", 0);
            }
        }, new IntentFilter("buy_succ"));
        PayActivity pay = pay(R.id.pay_channel_unionpay);
        Intent page = started(UnionpayActivity.class);
        // The lecture is marked paid before leaving the page, so the status refresh that follows
        // the back key finds it paid.
        TrumanTestApplication.server().markPaid("alice@example.com", 1);
        unionpay(pay, page, null);   // back: the status refresh answers paid
        waitUntilShown(pay.findViewById(R.id.pay_succ));
        // The success broadcast carried lecture id 1 under "key.lecture.id".
        assertEquals(1, bought[0]);

        pay.findViewById(R.id.pay_succ_goto_address).performClick();
        // The address screen gets the same orderId that the UnionPay page url carried in its
        // query. The int extra is compared as a string.
        assertEquals(Uri.parse(page.getStringExtra("url")).getQueryParameter("orderId"),
                String.valueOf(started(AddressActivity.class).getIntExtra("orderId", 0)));
        pay.findViewById(R.id.pay_succ_goto_lecture).performClick();
        started(LectureEpisodeListActivity.class);

        // no order without the server: the error area replaces the order dialog
        TrumanTestApplication.server().stop();
        PayActivity unreached = pay(R.id.pay_channel_unionpay);
        waitUntilShown(unreached.findViewById(R.id.pay_error));
        assertNull(dialog(unreached, PayActivity.GenOrderDialog.class));
    }
}
