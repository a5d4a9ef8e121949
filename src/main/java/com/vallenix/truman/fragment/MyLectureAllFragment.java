/*
 * Shows the user's lectures of every status by setting mStatus to STATUS_ALL, and logs an
 * analytics event on each start.
 */
package com.vallenix.truman.fragment;

import android.os.Bundle;

import com.vallenix.truman.api.GetMyLectureListApi;
import com.umeng.analytics.MobclickAgent;

public class MyLectureAllFragment extends MyLectureCategoryFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStatus = GetMyLectureListApi.STATUS_ALL;
    }

    @Override
    public void onStart() {
        super.onStart();
        MobclickAgent.onEvent(getActivity(), "my_lecture_all");
    }
}
