/*
 * Loads a third-party sign-in page in the web view. The URL is built from the login type in the
 * intent and the device id. Without a login type the screen shows an error toast and closes before
 * loading anything.
 */
package com.vallenix.truman.activity;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.vallenix.android.common.DeviceConfig;
import com.vallenix.android.common.ui.FbToast;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.R;
import com.vallenix.truman.activity.base.WebActivity;
import com.vallenix.truman.constant.TrumanUrl;

/**
 * 第三方登录界面
 *
 */
public class ThirdPartyLoginActivity extends WebActivity {
    private static final String TAG = "ThirdPartyLoginActivity";

    public static final String KEY_LOGIN_TYPE = "login_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String loginType = getIntent().getStringExtra(KEY_LOGIN_TYPE);
        // The return after finish() is required because finish does not stop onCreate, and the URL
        // would otherwise be built from a null type.
        if (loginType == null) {
            FbToast.makeText(this, R.string.illegal_call, Toast.LENGTH_SHORT).show();
            L.e(TAG, "Illegal login service.");
            finish();
            return;
        }

        setTitle(R.string.third_party_login_title);
        String url = TrumanUrl.getThirdPartyLoginUrl(loginType, DeviceConfig.getInstance().getDeviceId());
        loadUrl(url);
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        L.e(TAG, "shouldOverrideUrlLoading: " + url);

        // TODO 成功完成时跳转，并获取cookie
        if (url.contains("oauth/complete")) {
            String cookie = CookieManager.getInstance().getCookie("vallenix.com");
            // Only whether a cookie exists is logged, not its value.
            L.e(TAG, "cookie present: " + (cookie != null));
        } else if (url.contains("oauth/cancel")) {
            // TODO 取消登录时跳转
        }

        // false lets the web view load every URL itself, including the completion page.
        return false;
    }
}
