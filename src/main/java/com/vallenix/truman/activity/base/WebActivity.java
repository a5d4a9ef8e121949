/*
 * Base for screens that show a web page: the layout supplies a back bar and a WebView, JavaScript
 * is turned on, and every navigation goes through the overridable shouldOverrideUrlLoading.
 * setTitle also updates the bar, so subclasses set the title and then call loadUrl after
 * super.onCreate.
 */
package com.vallenix.truman.activity.base;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.truman.R;
import com.vallenix.truman.ui.bar.BackBar;

/**
 * A page in a WebView under a back bar. Subclasses load their URL after super.onCreate and may
 * watch navigation through shouldOverrideUrlLoading.
 */
public abstract class WebActivity extends BaseActivity {

    @ViewId(R.id.title_bar)
    private BackBar titleBar;
    @ViewId(R.id.web_view)
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // webView is used immediately after super.onCreate, so the @ViewId fields must be bound by
        // that point.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Without a client, the WebView hands link clicks to other apps; with one, navigation
        // stays here and subclasses can intercept it.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return WebActivity.this.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web;
    }

    protected void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Called for every navigation of the page.
     *
     * @return true when the subclass handled the URL and the WebView must not load it
     */
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    /**
     * Also shows the title in the bar (setTitle(int) comes here too).
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The bar may not be bound yet when setTitle runs, so a null bar is skipped, and a null
        // title shows as empty text.
        if (titleBar != null) {
            titleBar.setTitle(title == null ? "" : title.toString());
        }
    }
}
