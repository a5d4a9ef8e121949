/*
 * Lists the user's lectures in four swipeable tabs (all, playing, not ready, finished), each
 * backed by its own fragment class. The layout's main and logout containers, the logout fragment
 * tag and the tip string are handed to CatchLogoutActivity through the overrides below. Back
 * presses go to the base class's processBackKey.
 */
package com.vallenix.truman.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.truman.R;
import com.vallenix.truman.activity.base.CatchLogoutActivity;
import com.vallenix.truman.fragment.MyLectureAllFragment;
import com.vallenix.truman.fragment.MyLectureFinishedFragment;
import com.vallenix.truman.fragment.MyLectureNotReadyFragment;
import com.vallenix.truman.fragment.MyLecturePlayingFragment;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.umeng.analytics.MobclickAgent;

public class MyLectureListActivity extends CatchLogoutActivity {

    /**
     * Returned by getLogoutTag as the tag CatchLogoutActivity uses for its logout fragment.
     */
    private static final String FRAGMENT_LOGOUT_TAG = "MyLectureListActivity.SettingsLogoutFragment";
    private static final Object TAG = "MyLectureListFragment";

    @ViewId(R.id.main_container)
    private ViewGroup mainContainer;
    @ViewId(R.id.logout_container)
    private ViewGroup logoutContainer;

    @ViewId(R.id.viewPager)
    private ViewPager viewPager;
    @ViewId(R.id.tabs)
    private SmartTabLayout tabsView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_lecture;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order of add calls sets the tab order. The adapter creates each fragment from its
        // class and titles its tab from the string resource.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(),
                FragmentPagerItems.with(getActivity())
                        .add(R.string.lecture_status_all, MyLectureAllFragment.class)
                        .add(R.string.lecture_status_playing, MyLecturePlayingFragment.class)
                        .add(R.string.lecture_status_not_ready, MyLectureNotReadyFragment.class)
                        .add(R.string.lecture_status_finished, MyLectureFinishedFragment.class)
                        .create()
        );

        viewPager.setAdapter(adapter);
        // The tabs are built from the pager's adapter, so the adapter is set first.
        tabsView.setViewPager(viewPager);

    }


    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(this, "my_lecture");
    }


    @Override
    protected ViewGroup getMainContainer() {
        return mainContainer;
    }

    @Override
    protected ViewGroup getLogoutContainer() {
        return logoutContainer;
    }

    @Override
    protected String getLogoutTag() {
        return FRAGMENT_LOGOUT_TAG;
    }

    @Override
    protected int getLogoutTip() {
        return R.string.logout_my_lecture_tip;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so processBackKey alone decides what back does.
        processBackKey();
    }

}
