/*
 * Hosts the UnionPay page in WebActivity's WebView and watches its navigations for the return URL.
 * onCreate loads the URL from the intent, or shows a toast and closes when the URL is missing.
 * shouldOverrideUrlLoading catches the return, maps its result parameter to a result code and
 * finishes.
 */
package com.vallenix.truman.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import com.vallenix.android.common.ui.FbToast;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.R;
import com.vallenix.truman.activity.base.WebActivity;

/**
 * UnionPay's web payment page (extra "url"). When the page returns to ".../unionpay/return" the
 * result goes back to PayActivity: 1 paid, 2 failed. Back leaves with RESULT_CANCELED, and
 * PayActivity then asks the server.
 */
public class UnionpayActivity extends WebActivity {
    private static final String TAG = "UnionpayActivity";

    private static final String KEY_URL = "url";
    private static final int RESULT_SUCC = 1;
    private static final int RESULT_ERROR = 2;

    private static final String RETURN_PATH = "/unionpay/return";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(KEY_URL);
        // Without a URL there is nothing to load; finishing here leaves the activity result at
        // RESULT_CANCELED.
        if (url == null) {
            FbToast.makeText(this, R.string.illegal_call, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setTitle(R.string.pay_channel_unionpay);
        loadUrl(url);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        // contains matches the path anywhere in the URL, including inside its query string.
        if (url != null && url.contains(RETURN_PATH)) {
            String result = Uri.parse(url).getQueryParameter("result");
            L.d(TAG, "unionpay return, result: " + result);
            // Any value other than "success", including a missing parameter, counts as an error,
            // e.g. "...?result=cancel" gives 2.
            setResult("success".equals(result) ? RESULT_SUCC : RESULT_ERROR);
            finish();
            // Returning true keeps the WebView from loading the return URL.
            return true;
        }
        return false;
    }
}
