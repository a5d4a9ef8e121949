/*
 * Base for screens that hide their main content and show a logout panel when no user is logged in.
 * Subclasses supply both containers, the fragment tag and the tip. The containers are fetched
 * once, after super.onCreate, so the views must be findable by then. Visibility follows the login
 * state on every onStart and changes through the login and logout callbacks.
 */
package com.vallenix.truman.activity.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.vallenix.truman.R;
import com.vallenix.truman.fragment.SettingsLogoutFragment;
import com.vallenix.truman.logic.UserLogic;

public abstract class CatchLogoutActivity extends BaseActivity {
    protected ViewGroup mainContainer;
    protected ViewGroup logoutContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainContainer = getMainContainer();
        logoutContainer = getLogoutContainer();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (UserLogic.getInstance().isUserLogin()) {
            showLoginState();
        } else {
            showLogoutState();
        }
    }

    @Override
    protected void onLogin() {
        super.onLogin();
        showLoginState();
    }

    @Override
    protected boolean onLogout() {
        super.onLogout();
        showLogoutState();

        // true marks the logout as handled, so the base receiver never redirects these screens to
        // login.
        return true;
    }

    private void showLoginState() {
        mainContainer.setVisibility(View.VISIBLE);
        logoutContainer.setVisibility(View.GONE);
    }

    private void showLogoutState() {
        mainContainer.setVisibility(View.GONE);
        logoutContainer.setVisibility(View.VISIBLE);

        // The logout fragment is added only once and then found by its tag; later calls only
        // switch visibility.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(getLogoutTag());
        if (fragment == null) {
            fragment = SettingsLogoutFragment.newInstance(getLogoutTip());
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.logout_container, fragment, getLogoutTag());
            trans.commitAllowingStateLoss();
        }
    }

    protected abstract String getLogoutTag();

    protected abstract int getLogoutTip();

    protected abstract ViewGroup getMainContainer();

    protected abstract ViewGroup getLogoutContainer();
}
