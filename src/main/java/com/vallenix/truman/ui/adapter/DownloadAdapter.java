/*
 * List adapter for download rows. newView builds a DownloadItemView, and bindView passes each item
 * and the shared listener to its render, which picks the finished or the active layout. The
 * one-argument constructor leaves the listener null, which selects the finished layout for every
 * row.
 */
package com.vallenix.truman.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenix.android.common.ui.adapter.FbListAdapter;
import com.vallenix.truman.R;
import com.vallenix.truman.ui.adapter.DownloadItemView.DownloadItem;

/**
 * Rows of the download lists. Without a listener (finished downloads) rows have no buttons.
 */
public class DownloadAdapter extends FbListAdapter<DownloadItem> {
    private Listener listener;

    public DownloadAdapter(Context context) {
        this(context, null);
    }

    public DownloadAdapter(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected View newView(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // Builds the row in code; DownloadItemView inflates its own layout in init, so inflater
        // and convertView are not needed.
        return new DownloadItemView(context);
    }

    @Override
    protected void bindView(int position, View view) {
        ((DownloadItemView) view).render(getItem(position), listener);
    }

    @Override
    protected int getReuseId() {
        // The same layout DownloadItemView inflates.
        return R.layout.adapter_download;
    }

    /**
     * Actions keyed by episode id. start and pause are fired from the row button.
     */
    public interface Listener {
        void start(int episodeId);

        void pause(int episodeId);

        void delete(int episodeId);
    }
}
