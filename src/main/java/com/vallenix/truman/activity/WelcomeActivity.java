/*
 * Launch screen that opens home after a short delay, or at once when the intent carries a
 * "reference" extra. If it is not the root of its task it closes immediately, so a relaunch over a
 * running task does not show it again. Otherwise it sends a local load-end broadcast on creation.
 */
package com.vallenix.truman.activity;

import android.os.Bundle;

import com.vallenix.truman.R;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.activity.base.BaseActivity;
import com.vallenix.truman.util.ActivityUtils;
import com.umeng.analytics.MobclickAgent;

/**
 * 启动界面
 *
 */
public class WelcomeActivity extends BaseActivity {

    /**
     * Delay in milliseconds before home is opened.
     */
    private static final long TIME_SHOW = 1000L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!isTaskRoot()) {
            finish();
        } else {
            ((TrumanRuntime) TrumanRuntime.getInstance()).sendLocalBroadCast("page.welcom.load.end");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if ((getIntent() != null && getIntent().hasExtra("reference"))) {
            afterWelcome(TrumanRuntime.getInstance().isUserLogin());
        } else {
            TrumanRuntime.getInstance().postRunnableDelayed(new Runnable() {
                @Override
                public void run() {
                    // Back pressed, or a later resume's runnable already went home.
                    if (!isFinishing()) {
                        afterWelcome(TrumanRuntime.getInstance().isUserLogin());
                    }
                }
            }, TIME_SHOW);
        }

        MobclickAgent.onEvent(this, "welcome");
    }

    private void afterWelcome(boolean isLogin) {
        ActivityUtils.toHome(getActivity());
        // Closing after starting home takes the launch screen off the back stack.
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_welcome;
    }
}
