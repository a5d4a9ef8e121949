/*
 * Settings screen that shows one of two fragments in the settings container, depending on whether
 * a user is logged in. Every resume re-reads the login state and installs the matching fragment.
 * The base class's login and logout callbacks swap the fragment again while the screen is started.
 * Back presses go through the base class's two-press exit prompt.
 */
package com.vallenix.truman.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.vallenix.truman.R;
import com.vallenix.truman.activity.base.BaseActivity;
import com.vallenix.truman.fragment.SettingsLoginFragment;
import com.vallenix.truman.fragment.SettingsLogoutFragment;
import com.vallenix.truman.logic.UserLogic;
import com.umeng.analytics.MobclickAgent;

/**
 * 设置Activity
 *
 */
public class SettingsActivity extends BaseActivity {
    /**
     * Tags let findFragmentByTag reuse an instance the fragment manager still holds instead of
     * building a new one.
     */
    private static final String FRAGMENT_LOGIN_TAG = "SettingsActivity.SettingsLoginFragment";
    private static final String FRAGMENT_LOGOUT_TAG = "SettingsActivity.SettingsLogoutFragment";

    @SuppressWarnings("unused")
    private static final String TAG = "SettingsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.settings;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so a login or logout that happened under another screen shows
        // on return.
        if (UserLogic.getInstance().isUserLogin()) {
            showLoginFragment();
        } else {
            showLogoutFragment();
        }

        MobclickAgent.onEvent(getActivity(), "settings");
    }

    @Override
    protected void onLogin() {
        super.onLogin();
        showLoginFragment();
    }

    @Override
    protected boolean onLogout() {
        // Returning true marks the logout as handled here, so the base receiver does not redirect
        // to the login screen.
        super.onLogout();
        showLogoutFragment();

        return true;
    }

    private void showLogoutFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LOGOUT_TAG);
        if (fragment == null) {
            fragment = new SettingsLogoutFragment();
        }

        showFragment(fragment, FRAGMENT_LOGOUT_TAG);
    }

    private void showLoginFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_LOGIN_TAG);
        if (fragment == null) {
            fragment = new SettingsLoginFragment();
        }

        showFragment(fragment, FRAGMENT_LOGIN_TAG);
    }

    /**
     * replace keeps exactly one fragment in the container. commitAllowingStateLoss lets a swap
     * from a broadcast go through after state is saved; the next onResume installs the right
     * fragment again.
     */
    private void showFragment(Fragment to, String tag) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        if (tag != null && !tag.isEmpty()) {
            trans.replace(R.id.settings_container, to, tag);
        } else {
            trans.replace(R.id.settings_container, to);
        }
        trans.commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        processBackKey();
    }
}
