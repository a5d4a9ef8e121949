/*
 * Hosts the four lecture-status lists as swipeable tabs. afterViewsInflate builds a pager adapter
 * on the child fragment manager with the all, playing, not-started and finished fragments in that
 * order, attaches it to the ViewPager, then links the SmartTabLayout to the pager. Each tab
 * fragment chooses its own status in onCreate, so this class only wires up the pager.
 */
package com.vallenix.truman.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

public class MyLectureListFragment extends BaseFragment {
    private static final Object TAG = MyLectureListFragment.class.getSimpleName();

    @ViewId(R.id.viewPager)
    private ViewPager viewPager;

    @ViewId(R.id.tabs)
    private SmartTabLayout tabsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View innerCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_lecture, container, false);
        return view;
    }

	@Override
	protected void afterViewsInflate() {
		super.afterViewsInflate();
		L.d(TAG, "afterViewsInflate");
		// The child fragment manager makes the tab fragments nested children of this fragment
		// rather than of the activity.
		FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getChildFragmentManager(),
                FragmentPagerItems.with(getActivity())
                .add(R.string.lecture_status_all, MyLectureAllFragment.class)
                        .add(R.string.lecture_status_playing, MyLecturePlayingFragment.class)
                        .add(R.string.lecture_status_not_ready, MyLectureNotReadyFragment.class)
                        .add(R.string.lecture_status_finished, MyLectureFinishedFragment.class)
                        .create());
        viewPager.setAdapter(adapter);

        // The pager must already have its adapter here, because the tab strip builds its tabs from
        // the adapter's page titles.
        tabsView.setViewPager(viewPager);
    }


}
