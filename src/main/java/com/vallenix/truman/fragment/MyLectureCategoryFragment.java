/*
 * Shows a paged list of the user's lectures for one status value. It reloads page 0 each time the
 * fragment starts and fetches further pages when the list asks for more. loadData calls
 * GetMyLectureListApi with the course constant, mStatus and a page number, and onSuccess passes
 * the result to updateData. updateData keeps lectures and the adapter in step, so a clicked row
 * maps to the right Lecture. Subclasses set mStatus in onCreate and override getEmptyTip.
 */
package com.vallenix.truman.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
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
import com.vallenix.truman.api.GetMyLectureListApi;
import com.vallenix.truman.data.Lecture;
import com.vallenix.truman.logic.CourseLogic;
import com.vallenix.truman.ui.adapter.LectureItemAdapter;
import com.vallenix.truman.ui.adapter.LectureItemView;
import com.vallenix.truman.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 分类我的讲座fragment
 */
public class MyLectureCategoryFragment extends BaseFragment {

    /** "已结束"的是查询state 3, "未开始"是2, "进行中"是1, "我的讲座"查询0 */
    protected int mStatus = GetMyLectureListApi.STATUS_ALL;

    @ViewId(R.id.list_load_more)
    private ListViewWithLoadMore listView;
    private LectureItemAdapter adapter;
    /**
     * Parallel copy of the adapter's items; onItemClick indexes into it, so it must hold the same
     * items in the same order as the adapter.
     */
    private ArrayList<Lecture> lectures;
    /**
     * Page to request on the next load-more, set to page + 1 after each successful load; after
     * page 0 succeeds it is 1.
     */
    private int nextPage;


    protected View innerCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_lecture_list, container, false);
        return view;
    }

    @Override
    protected void afterViewsInflate() {
        super.afterViewsInflate();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracting the header rows turns the list position into an index in lectures;
                // any position outside 0..itemCount-1 is ignored.
                int index = position - listView.getHeaderViewsCount();
                if (index < 0 || index >= adapter.getItemCount()) {
                    return;
                }
                Lecture lecture = lectures.get(index);
                ActivityUtils.toLectureEpisodeList(getActivity(), lecture);
            }
        });
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onStart, which triggers loadData, runs after this, so the list and adapter exist before
        // any result arrives.
        lectures = new ArrayList<Lecture>();
        adapter = new LectureItemAdapter(getFbActivity(), LectureItemView.TYPE_MY_LECTURE_LIST);
        listView.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start reloads from page 0, so returning to the fragment replaces the list rather
        // than appending to it.
        loadData(0);
    }


    /**
     * When append is false, both lists are cleared first for a fresh page 0; when true, the new
     * items follow the existing ones. The empty tip shows only when the adapter ends up with no
     * items.
     */
    private void updateData(List<Lecture> list, boolean append){
        if(!append){
            adapter.clear();
            lectures.clear();
        }

        lectures.addAll(list);
        adapter.appendItems(list);
        adapter.notifyDataSetChanged();
        if (adapter.getCount() == 0) {
            showEmptyView(getString(getEmptyTip()));
        }
    }

    private void loadData(final int page){
        // Hides any earlier empty or failure view before the request, so it does not linger over
        // new results.
        dismissEmptyView();
        listView.setLoading(true);
        new GetMyLectureListApi(CourseLogic.COURSE_GWY, mStatus, page){
            @Override
            protected void onSuccess(List<Lecture> list) {
                listView.setLoading(false);
                // A page shorter than 10 items counts as the last page, so load-more is hidden; 7
                // items on page 0 means no further requests.
                if (list.size() < 10) {
                    listView.hideLoadMore();
                }
                else if (adapter.getItemCount() == 0) {
                    listView.setOnLoadMoreListener(new OnLoadMoreListener() {
                        @Override
                        public void onLoadMore() {
                            loadData(nextPage);
                        }
                    });
                }
                updateData(list, page > 0);
                nextPage = page + 1;
            }

            @Override
            protected void onFailed(ApiException e) {
                L.e(this, e);
                UIUtils.toast(getFbActivity(), R.string.tip_load_failed_server_error);
                // If nothing is shown yet, the failure stops load-more and shows an error empty
                // view; if items are already listed they stay and only the loading state is
                // cleared.
                if(adapter.getItemCount() == 0) {
                    listView.hideLoadMore();
                    showEmptyView(getString(R.string.empty_tip_failed));
                }else{
                    listView.setLoading(false);
                }
            }

        }.call(getFbActivity());
    }

    /**
     * Subclasses override this to give a status-specific message for the empty view.
     */
    protected int getEmptyTip(){
        return R.string.tip_empty_episodes;
    }
}
