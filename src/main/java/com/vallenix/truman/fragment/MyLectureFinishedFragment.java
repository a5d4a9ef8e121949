/*
 * Lists only finished lectures by setting mStatus in onCreate, before onStart triggers the first
 * load. It also logs an analytics event on each start and supplies its own empty-list message.
 */
package com.vallenix.truman.fragment;

import android.os.Bundle;

import com.vallenix.truman.R;
import com.vallenix.truman.api.GetMyLectureListApi;
import com.umeng.analytics.MobclickAgent;

/**
 * 已结束页面
 */
public class MyLectureFinishedFragment extends MyLectureCategoryFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatus = GetMyLectureListApi.STATUS_FINISHED;
    }

    @Override
    public void onStart() {
        super.onStart();
        MobclickAgent.onEvent(getActivity(), "my_lecture_closed");
    }

    @Override
    protected int getEmptyTip() {
        return R.string.my_lecture_end_empty_tip;
    }
}
