/*
 * Shows the pay dialog fragment over a lecture list screen with lecture 3 as its argument. It then
 * checks the title, that the pay button opens the Weixin pay entry activity, and that the app
 * registered its Weixin app id. WXAPIFactory.reset clears the registered ids first, so get(0) sees
 * only this test's registration.
 */
package com.vallenix.truman.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.vallenix.truman.BuildConfig;
import com.vallenix.truman.R;
import com.vallenix.truman.activity.LectureListActivity;
import com.vallenix.truman.api.LectureDetailApi;
import com.vallenix.truman.gwy.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.vallenix.truman.TestUtils.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayFragmentTest {
    @Test
    public void shownWithALectureItSendsAWeixinPayRequest() throws Exception {
        WXAPIFactory.reset();
        LectureListActivity host = Robolectric.buildActivity(LectureListActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putParcelable(PayFragment.KEY_LECTURE, new LectureDetailApi(3).syncCall(null));
        PayFragment fragment = new PayFragment();
        fragment.setArguments(args);
        fragment.show(host.getSupportFragmentManager(), "pay");
        // executePendingTransactions makes show take effect now, so the dialog exists before the
        // next line reads it.
        host.getSupportFragmentManager().executePendingTransactions();

        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Interview Skills", ((TextView) dialog.findViewById(R.id.pay_title)).getText().toString());
        dialog.findViewById(R.id.pay_btn).performClick();
        started(WXPayEntryActivity.class);
        assertEquals(BuildConfig.WEIXIN_APP_ID, WXAPIFactory.getRegisteredAppIds().get(0));
    }
}
