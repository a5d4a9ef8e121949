/*
 * Draws one episode in the download picker and keeps a DataItem's tick in step with the row's
 * CheckBox. render binds a DataItem and sets the box's enabled and checked state from the item's
 * status. The row's click handler then flips that same DataItem and copies the new value into the
 * box, so the DataItem, not the CheckBox, holds the selection. DataItem.setStatus clears the tick
 * whenever an item leaves STATUS_DEFAULT, which is why render can take isChecked as it is for
 * disabled rows. The StatusListener hears only clicks that changed the tick, never render calls.
 */
package com.vallenix.truman.ui.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.vallenix.android.common.annotation.Injector;
import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.ui.container.FbLinearLayout;
import com.vallenix.truman.R;
import com.vallenix.truman.data.Episode;

/**
 * One row of the download picker. Only an item with status 0 can be ticked; a tap on the row
 * toggles it and tells the StatusListener.
 */
public class EpisodeDownloadItemView extends FbLinearLayout {

    @ViewId(R.id.episode_download_check)
    private CheckBox checkBox;
    @ViewId(R.id.episode_download_title)
    private TextView titleView;
    @ViewId(R.id.episode_download_time)
    private TextView timeView;
    @ViewId(R.id.episode_download_status)
    private TextView statusView;

    /**
     * Null until the first render; the click handler ignores taps until then.
     */
    private DataItem item;
    private StatusListener statusListener;

    public EpisodeDownloadItemView(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context, LayoutInflater inflater, AttributeSet attrs) {
        super.init(context, inflater, attrs);
        inflater.inflate(R.layout.adapter_episode_download, this, true);
        // Runs after the inflate so that the @ViewId fields find the inflated children.
        Injector.inject(this, this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queued and existing items swallow the tap: the tick stays as setStatus left it
                // and the listener is not called.
                if (item == null || item.getStatus() != DataItem.STATUS_DEFAULT) {
                    return;
                }
                item.setChecked(!item.isChecked());
                // The box is set from the model, not the other way round, so both agree before the
                // listener runs.
                checkBox.setChecked(item.isChecked());
                if (statusListener != null) {
                    statusListener.onStatusChanged(EpisodeDownloadItemView.this);
                }
            }
        });
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Rebinding replaces the item the click handler toggles, so a reused row always acts on the
     * last item rendered.
     */
    public void render(DataItem item) {
        this.item = item;
        Episode episode = item.getEpisode();
        titleView.setText(episode.getTitle());
        timeView.setText(episode.formatTime());
        boolean selectable = item.getStatus() == DataItem.STATUS_DEFAULT;
        checkBox.setEnabled(selectable);
        checkBox.setChecked(item.isChecked());
        if (item.getStatus() == DataItem.STATUS_QUEUED) {
            statusView.setText(R.string.episode_download_status_queued);
        } else if (item.getStatus() == DataItem.STATUS_EXISTS) {
            statusView.setText(R.string.episode_download_status_exists);
        } else {
            // Cleared for STATUS_DEFAULT so that a reused row keeps no status text from its
            // previous item.
            statusView.setText("");
        }
    }

    public static class DataItem {
        /** can be ticked */
        public static final int STATUS_DEFAULT = 0;
        /** download just started from the picker */
        public static final int STATUS_QUEUED = 1;
        /** already in the download table */
        public static final int STATUS_EXISTS = 2;

        private Episode episode;
        private int status = STATUS_DEFAULT;
        private boolean checked;

        public DataItem(Episode episode) {
            this.episode = episode;
        }

        public Episode getEpisode() {
            return episode;
        }

        public int getStatus() {
            return status;
        }

        /**
         * An item that is no longer selectable is unticked, so it is not counted or started again.
         */
        public void setStatus(int status) {
            this.status = status;
            if (status != STATUS_DEFAULT) {
                // For example, a ticked item set to STATUS_QUEUED becomes unticked, and setting it
                // back to STATUS_DEFAULT does not restore the tick.
                checked = false;
            }
        }

        public boolean isChecked() {
            return checked;
        }

        /**
         * Does not look at status; the row's click handler only calls it for STATUS_DEFAULT items.
         */
        public void setChecked(boolean checked) {
            this.checked = checked;
        }
    }

    public interface StatusListener {
        void onStatusChanged(EpisodeDownloadItemView view);
    }
}
