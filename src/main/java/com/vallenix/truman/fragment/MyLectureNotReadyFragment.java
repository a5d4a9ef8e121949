/*
 * Lists only lectures that have not started by setting mStatus in onCreate, before onStart
 * triggers the first load. It also logs an analytics event on each start and supplies its own
 * empty-list message.
 */
package com.vallenix.truman.fragment;

import android.os.Bundle;

import com.vallenix.truman.R;
import com.vallenix.truman.api.GetMyLectureListApi;
import com.umeng.analytics.MobclickAgent;

/**
 * 未开始页面
 */
public class MyLectureNotReadyFragment extends MyLectureCategoryFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatus = GetMyLectureListApi.STATUS_NOT_READY;
    }

    @Override
    public void onStart() {
        super.onStart();
        MobclickAgent.onEvent(getActivity(), "my_lecture_not_started");
    }

    @Override
    protected int getEmptyTip() {
        return R.string.my_lecture_not_play_empty_tip;
    }
}
