/*
 * Shows a paged list of lectures and opens the detail screen for a tapped one. loadData requests
 * one page and, on success, either replaces the list for page 0 or appends later pages. lectures
 * and the adapter are filled together so that a clicked row maps to its lecture. nextPage tracks
 * the next page to request when the load-more footer fires.
 */
package com.vallenix.truman.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.ui.loadmore.ListViewWithLoadMore;
import com.vallenix.android.common.ui.loadmore.OnLoadMoreListener;
import com.vallenix.android.common.util.L;
import com.vallenix.android.common.util.UIUtils;
import com.vallenix.truman.R;
import com.vallenix.truman.activity.base.BaseActivity;
import com.vallenix.truman.api.GetLectureListApi;
import com.vallenix.truman.data.Lecture;
import com.vallenix.truman.ui.adapter.LectureItemAdapter;
import com.vallenix.truman.util.ActivityUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class LectureListActivity extends BaseActivity {

    protected List<Lecture> lectures;
    /**
     * Set only after a successful load, to the loaded page plus one.
     */
    private int nextPage = 0;

    @ViewId(R.id.list_view)
    private ListViewWithLoadMore listView;
    private LectureItemAdapter adapter;
    
    @ViewId(R.id.list_wrapper)
    private ViewGroup listWrapper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        lectures = new ArrayList<Lecture>();
        adapter = new LectureItemAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int pos = position - listView.getHeaderViewsCount();
                if (pos >= 0 && pos < adapter.getItemCount()) {
                    Lecture lecture = lectures.get(pos);
                    ActivityUtils.toLectureDetail(mContextDelegate.getActivity(), lecture);
                }
            }
        });
        // onResume also calls loadData(0) right after this, so the first page is requested on
        // create and again on each resume.
        loadData(0);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.lecture_list;
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadData(0);
        MobclickAgent.onEvent(this, "home");
    }

    @Override
    public void onBackPressed() {
        // Back is handled by processBackKey, not the default behaviour of finishing the activity.
        processBackKey();
    }

    private void updateData(List<Lecture> datas, boolean isAppend) {
        if (!isAppend) {
            adapter.clear();
            lectures.clear();
        }
        lectures.addAll(datas);
        adapter.appendItems(datas);
        adapter.notifyDataSetChanged();
        // The check uses the adapter's total count, so an empty appended page does not show the
        // tip while earlier items remain.
        if (adapter.getCount() == 0) {
            UIUtils.showEmptyView(listWrapper, getString(R.string.tip_empty_episodes));
        }
    }

    private void loadData(int page) {
        UIUtils.dismissEmptyView(listWrapper);
        listView.setLoading(true);
        GetLectureListApi getLectureListApi = new GetLectureListApi(page) {

            @Override
            protected void onSuccess(List<Lecture> lectureList) {
                listView.setLoading(false);
                // A page with fewer than 10 lectures is taken as the last one; for example, 7
                // results hide the footer, while exactly 10 keep it.
                if (lectureList.size() < 10) {
                    listView.hideLoadMore();
                } else {
                    // The load-more listener is attached only when a full page arrives into an
                    // empty adapter, meaning the first page; later full pages keep using it.
                    if (adapter.getItemCount() == 0) {
                        listView.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                loadData(nextPage);
                            }
                        });
                    }
                }
                // page > 0 means append, so page 0 replaces the list; for example, loading page 1
                // appends and sets nextPage to 2.
                LectureListActivity.this.updateData(lectureList, page > 0);
                nextPage = page + 1;
            }

            @Override
            protected void onFailed(ApiException e) {
                L.e(this, e);
                UIUtils.toast(LectureListActivity.this, R.string.tip_load_failed_server_error);
                // With nothing loaded, the footer is removed and a failure tip is shown; otherwise
                // the current items stay and only the loading state is cleared.
                if (adapter.getItemCount() == 0) {
                    listView.hideLoadMore();
                    UIUtils.showEmptyView(listWrapper, getString(R.string.empty_tip_failed));
                } else {
                    listView.setLoading(false);
                }
            }
        };
        getLectureListApi.call(this);
    }
}
