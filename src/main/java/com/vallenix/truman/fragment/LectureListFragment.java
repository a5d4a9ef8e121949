/*
 * Shows lectures from GetLectureListApi in a list that loads one more page as the user scrolls.
 * onActivityCreated creates the adapter and requests page 0; each successful response either
 * replaces (page 0) or appends (later pages) the rows, and advances nextPage. A page with fewer
 * than 10 lectures is taken as the last and hides the load-more footer. Tapping a row opens that
 * lecture's detail, with header rows subtracted from the position.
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
import com.vallenix.truman.api.GetLectureListApi;
import com.vallenix.truman.data.Lecture;
import com.vallenix.truman.ui.adapter.LectureItemAdapter;
import com.vallenix.truman.util.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

public class LectureListFragment extends BaseFragment {

    @ViewId(R.id.list_view)
    private ListViewWithLoadMore listView;

    /**
     * Kept in step with the adapter's rows by updateData, so a row index picks the matching
     * lecture.
     */
    protected List<Lecture> lectures;
    private LectureItemAdapter adapter;

    /**
     * Page to request next, set to the loaded page plus one after each success.
     */
    private int nextPage = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        lectures = new ArrayList<Lecture>();
        adapter = new LectureItemAdapter(getFbActivity());
        listView.setAdapter(adapter);

        loadData(0);
    }

    @Override
    protected View innerCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lecture_list, container, false);
    }

    @Override
    protected void afterViewsInflate() {
        super.afterViewsInflate();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Subtracts header rows so a tap maps to a row index, and ignores taps outside the
                // rows, such as on the footer.
                int index = position - listView.getHeaderViewsCount();
                if (index >= 0 && index < adapter.getItemCount()) {
                    Lecture lecture = lectures.get(index);
                    ActivityUtils.toLectureDetail(mContextDelegate.getActivity(), lecture);
                }
            }
        });
    }

    /**
     * With append false both lists are cleared first; an empty result then leaves zero rows and
     * shows the empty view.
     */
    private void updateData(List<Lecture> datas, boolean append) {
        if (!append) {
            adapter.clear();
            lectures.clear();
        }
        lectures.addAll(datas);
        adapter.appendItems(datas);
        adapter.notifyDataSetChanged();
        if (adapter.getCount() == 0) {
            showEmptyView(getString(R.string.tip_empty_episodes));
        }
    }

    /**
     * page 0 replaces the list, any higher page appends to it.
     */
    private void loadData(final int page) {
        listView.setLoading(true);
        new GetLectureListApi(page) {
            @Override
            protected void onSuccess(List<Lecture> lectures) {
                // Inside this callback, lectures is the page just received, not the field, which
                // updateData extends.
                listView.setLoading(false);

                // check if this is the last page for loading
                if (lectures.size() < 10) {
                    listView.hideLoadMore();
                } else {
                    // register the load more listener on the first full page
                    if (adapter.getItemCount() == 0) {
                        listView.setOnLoadMoreListener(new OnLoadMoreListener() {
                            @Override
                            public void onLoadMore() {
                                loadData(nextPage);
                            }
                        });
                    }
                }

                updateData(lectures, page > 0);
                // After loadData(0) succeeds nextPage is 1, so the next load-more asks for page 1.
                nextPage = page + 1;
            }

            @Override
            protected void onFailed(ApiException e) {
                L.e(this, e);
                UIUtils.toast(getFbActivity(), R.string.tip_load_failed_server_error);
                // With no rows yet the failure replaces the list with an error empty view;
                // otherwise the loaded rows stay and only the loading state is cleared.
                if (adapter.getItemCount() == 0) {
                    listView.hideLoadMore();
                    showEmptyView(getString(R.string.empty_tip_failed));
                } else {
                    listView.setLoading(false);
                }
            }
        }.call(getFbActivity());
    }
}
