/*
 * Hosts the two download tabs, finished first and active second, in a ViewPager driven by a
 * SmartTabLayout strip.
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

public class DownloadLecturesFragment extends BaseFragment {
	private final static String TAG = "DownloadLecturesFragment";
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
	    return inflater.inflate(R.layout.fragment_download, container, false);
    }
	
	/**
	 * Built after the views are injected, since viewPager and tabsView must exist. The child
	 * fragment manager owns the tab fragments so they live inside this one, and the strip is bound
	 * after the pager has its adapter so it can read the tab titles.
	 */
	@Override
	protected void afterViewsInflate() {
		super.afterViewsInflate();
		L.d(TAG, "afterViewsInflate");
		FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter (
				getChildFragmentManager(),
				FragmentPagerItems.with(getActivity())
				.add(R.string.download_tab_end, DownloadEndFragment.class)
				.add(R.string.download_tab_active, DownloadActiveFragment.class)
				.create());
		viewPager.setAdapter(adapter);
		tabsView.setViewPager(viewPager);
	}
}
