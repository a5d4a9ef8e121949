/*
 * Lists only lectures in progress by setting mStatus in onCreate, before onStart triggers the
 * first load. It also logs an analytics event on each start and supplies its own empty-list
 * message.
 */
package com.vallenix.truman.fragment;

import android.os.Bundle;

import com.vallenix.truman.R;
import com.vallenix.truman.api.GetMyLectureListApi;
import com.umeng.analytics.MobclickAgent;

/**
 * 进行中页面
 */
public class MyLecturePlayingFragment extends MyLectureCategoryFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatus = GetMyLectureListApi.STATUS_PLAYING;
    }

    @Override
    public void onStart() {
        super.onStart();
        MobclickAgent.onEvent(getActivity(), "my_lecture_started");
    }

    @Override
    protected int getEmptyTip() {
        return R.string.my_lecture_palying_empty_tip;
    }
}
