/*
 * ListView that asks for the next page when its last row comes into view. The constructor adds a
 * permanent footer row holding a spinner and loading text, and installs the list's own scroll
 * listener. Both scroll callbacks feed checkLoadMore, which switches the list to loading and posts
 * a single OnLoadMoreListener call. The caller ends a load with setLoading(false) when more may
 * follow, or with hideLoadMore when the list is complete, and no second request is made until
 * then. A caller's scroll listener is stored and run after these checks instead of replacing them.
 */
package com.vallenix.android.common.ui.loadmore;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallenix.android.common.R;

/**
 * ListView with a "loading" footer row and end-of-list detection. When the last row comes into
 * view and nothing is loading, the OnLoadMoreListener is asked for the next page. Callers may
 * still set their own OnScrollListener: it is called after the list's own checks.
 */
public class ListViewWithLoadMore extends ListView {

    private LinearLayout footerView;
    private OnLoadMoreListener onLoadMoreListener;
    private OnScrollListener externalScrollListener;
    /**
     * True from the moment a request is made until the caller reports the load done; while true,
     * checkLoadMore makes no further request.
     */
    private boolean loading;
    /**
     * Cleared by hideLoadMore and set again only by setLoading(true).
     */
    private boolean loadMoreEnabled = true;
    /**
     * Count of data rows at the last request. -1 means no request yet, so the first check that
     * finds any rows goes through.
     */
    private int lastRequestedCount = -1;

    public ListViewWithLoadMore(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The row stays in the list; only its content is shown or hidden, so the adapter
        // wrapping does not change.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        footerView = new LinearLayout(context);
        footerView.setOrientation(LinearLayout.HORIZONTAL);
        footerView.setGravity(Gravity.CENTER);
        // 12dp converted to pixels for the screen density, e.g. 36 px at density 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                getResources().getDisplayMetrics());
        footerView.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        footerView.addView(progressBar);
        TextView textView = new TextView(context);
        textView.setText(R.string.common_load_more_loading);
        textView.setTextColor(Color.GRAY);
        // Half the padding separates the spinner and the text, e.g. 18 px at density 3.
        textView.setPadding(padding / 2, 0, 0, 0);
        footerView.addView(textView);

        row.addView(footerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Hidden at first, so the footer row takes no space until a load starts.
        footerView.setVisibility(View.GONE);
        // The row is not selectable (false) and carries no data (null). It is added in the
        // constructor, before any adapter is set.
        addFooterView(row, null, false);
        setFooterDividersEnabled(false);

        // Goes to super because this class's setOnScrollListener only stores the caller's
        // listener.
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // A scroll by the user that stops at the end asks again, e.g. after a failed load.
                if (scrollState == SCROLL_STATE_IDLE
                        && getLastVisiblePosition() >= getCount() - 1) {
                    // getCount counts the footer row, so the condition holds once the footer's
                    // position is on screen. byUser true skips the once-per-count rule, so a
                    // failed load that left the row count unchanged is asked for again.
                    checkLoadMore(true);
                }
                if (externalScrollListener != null) {
                    externalScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Checks whenever the last counted row is visible, e.g. first 10, visible 6, total
                // 16: 10 + 6 = 16 >= 16.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    checkLoadMore(false);
                }
                if (externalScrollListener != null) {
                    externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
                            totalItemCount);
                }
            }
        });
    }

    /**
     * The caller's listener is chained behind the list's own end-of-list detection.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Only stored; passing it to super would replace the list's own end-of-list listener.
        externalScrollListener = l;
    }

    /**
     * Called with the last row in view. onScroll also fires on every layout, so without a user
     * scroll a request is made only once per number of rows; a failed page is not retried in a
     * loop.
     */
    private void checkLoadMore(boolean byUser) {
        if (onLoadMoreListener == null || loading || !loadMoreEnabled) {
            return;
        }
        // Only data rows count: an empty list has nothing to continue.
        int dataCount = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        // With no user scroll, a second check at 20 rows after a request at 20 is dropped; once
        // the page arrives and the count reaches 40, the next check passes.
        if (dataCount <= 0 || (!byUser && dataCount == lastRequestedCount)) {
            return;
        }
        // Recorded before the request, so a layout pass after a load that added no rows sees the
        // same count and does not ask again.
        lastRequestedCount = dataCount;
        // Set before posting, so any scroll callback that fires before the runnable runs sees
        // loading and returns.
        setLoading(true);
        // Captured so that a listener set between the post and its run does not change which
        // listener is called.
        final OnLoadMoreListener listener = onLoadMoreListener;
        // Not from inside layout or a scroll callback.
        post(new Runnable() {
            @Override
            public void run() {
                // Runs on a later turn of the view's message queue, outside the layout or scroll
                // callback that triggered it.
                listener.onLoadMore();
            }
        });
    }

    /**
     * While loading, the footer row shows and no further load is requested. Starting a load also
     * re-enables load-more after hideLoadMore.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (loading) {
            loadMoreEnabled = true;
        }
        // The footer follows the flag. setLoading(false) leaves lastRequestedCount as it is, so
        // only a user scroll or a new row count starts the next request.
        footerView.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the footer and stops asking for more until the next setLoading(true).
     */
    public void hideLoadMore() {
        loadMoreEnabled = false;
        loading = false;
        footerView.setVisibility(View.GONE);
    }

    /**
     * Until a listener is set, checkLoadMore returns at once.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        this.onLoadMoreListener = listener;
    }
}
