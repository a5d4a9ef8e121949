/*
 * Shows downloaded lectures in two swipeable tabs, finished and in progress, with a SmartTabLayout
 * strip bound to the ViewPager. The getters give the CatchLogoutActivity base its main and
 * logged-out containers, the logged-out fragment tag and the tip text. It also logs an analytics
 * event on each resume.
 */
package com.vallenix.truman.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.truman.R;
import com.vallenix.truman.activity.base.CatchLogoutActivity;
import com.vallenix.truman.fragment.DownloadActiveFragment;
import com.vallenix.truman.fragment.DownloadEndFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.umeng.analytics.MobclickAgent;

public class DownloadLecturesActivity extends CatchLogoutActivity {
    /**
     * Tag the base class uses for its logged-out fragment.
     */
    private static final String FRAGMENT_LOGOUT_TAG = "DownloadLecturesActivity.SettingsLogoutFragment";
    private static final String TAG = "DownloadLecturesFragment";
    @ViewId(R.id.viewPager)
    private ViewPager viewPager;
    @ViewId(R.id.main_container)
    private ViewGroup mainContainer;
    @ViewId(R.id.logout_container)
    private ViewGroup logoutContainer;
    @ViewId(R.id.tabs)
    private SmartTabLayout tabsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tabs appear in add order: finished downloads first, then active ones.
        FragmentPagerItemAdapter viewPagerAdapter = new FragmentPagerItemAdapter(getActivity().getSupportFragmentManager(), FragmentPagerItems.with(getActivity())
                .add(R.string.download_tab_end, DownloadEndFragment.class)
                .add(R.string.download_tab_active, DownloadActiveFragment.class)
                .create());
        viewPager.setAdapter(viewPagerAdapter);
        // Binds the strip only after the pager has its adapter, so the strip can read the page
        // titles.
        tabsView.setViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fired on every resume, not only on first creation.
        MobclickAgent.onEvent(getActivity(), "download");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_download;
    }

    @Override
    public void onBackPressed() {
        // Back is routed through the base class instead of the default finish.
        processBackKey();
    }

    @Override
    protected ViewGroup getMainContainer() {
        return this.mainContainer;
    }

    @Override
    protected ViewGroup getLogoutContainer() {
        return this.logoutContainer;
    }

    @Override
    protected String getLogoutTag() {
        return FRAGMENT_LOGOUT_TAG;
    }

    @Override
    protected int getLogoutTip() {
        return R.string.logout_download_tip;
    }
}
