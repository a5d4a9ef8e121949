/*
 * Callback for one load-more request, posted to the list's message queue rather than called from
 * inside a scroll callback.
 */
package com.vallenix.android.common.ui.loadmore;

public interface OnLoadMoreListener {
    void onLoadMore();
}
