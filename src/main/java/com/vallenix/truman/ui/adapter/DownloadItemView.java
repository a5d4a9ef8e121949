/*
 * Renders one download row from a DownloadItem. render fills the title and teacher from the bean's
 * episode, then takes either the short finished path or the active path with sizes, speed,
 * percent, status text and a start or pause button. Progress comes from the item's in-memory
 * fields, and the total comes from the bean's metas through getTotalBytes, so a row without metas
 * shows 0%. Views are bound to the ViewId fields when init inflates the layout and runs Injector.
 */
package com.vallenix.truman.ui.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vallenix.android.common.annotation.Injector;
import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.ui.container.FbLinearLayout;
import com.vallenix.truman.R;
import com.vallenix.truman.data.Episode;
import com.vallenix.truman.data.EpisodeMeta;
import com.vallenix.truman.data.KeynoteMeta;
import com.vallenix.truman.table.EpisodeBean;

/**
 * One row of the download lists. With a listener (active list) it shows progress, status, speed
 * and a start / pause button; without one (finished list) only title, teacher and size.
 */
public class DownloadItemView extends FbLinearLayout {

    @ViewId(R.id.download_item_title)
    private TextView titleView;
    @ViewId(R.id.download_item_info)
    private TextView infoView;
    @ViewId(R.id.download_item_progress_area)
    private View progressArea;
    @ViewId(R.id.download_item_progress)
    private ProgressBar progressBar;
    @ViewId(R.id.download_item_status)
    private TextView statusView;
    @ViewId(R.id.download_item_btn)
    private Button actionButton;

    public DownloadItemView(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context, LayoutInflater inflater, AttributeSet attrs) {
        super.init(context, inflater, attrs);
        // Attaches the layout to this view before Injector.inject fills the ViewId fields;
        // injecting first would find no views.
        inflater.inflate(R.layout.adapter_download, this, true);
        Injector.inject(this, this);
    }

    public void render(final DownloadItem item, final DownloadAdapter.Listener listener) {
        // A null episode leaves the title empty and the teacher null. The empty text is set
        // explicitly so that a recycled row does not keep an old title.
        Episode episode = item.getBean().getEpisodeDetailObj();
        String teacherName = null;
        if (episode != null) {
            titleView.setText(episode.getTitle());
            if (episode.getTeacher() != null) {
                teacherName = episode.getTeacher().getName();
            }
        } else {
            titleView.setText("");
        }
        long total = item.getTotalBytes();

        // Finished rows, and every row in a list without a listener, stop here and show the
        // teacher and total size joined by two spaces. The progress area and button are hidden, so
        // a recycled active row loses them.
        if (listener == null || item.getStatus() == EpisodeBean.STATUS_END) {
            infoView.setText(join(teacherName, total > 0 ? formatSize(total) : null));
            progressArea.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            return;
        }

        // Reads "downloaded / total", for example 10 MB of 40 MB. With a total of 0 only the
        // downloaded size shows.
        String sizeText = formatSize(item.getDownloadedBytes())
                + (total > 0 ? " / " + formatSize(total) : "");
        String speedText = null;
        // Speed shows only while downloading and above 0, so paused or waiting rows drop a stale
        // rate.
        if (item.getStatus() == EpisodeBean.STATUS_START && item.getSpeed() > 0) {
            speedText = getResources().getString(R.string.download_speed,
                    formatSize((long) item.getSpeed()));
        }
        infoView.setText(join(sizeText, speedText));

        progressArea.setVisibility(View.VISIBLE);
        // Downloaded bytes are capped at the total, so the bar never passes 100; 30 MB of 40 MB
        // gives 3000 / 40, which is 75. The product is computed as a long before the cast, so
        // large files do not overflow it.
        int percent = total > 0 ? (int) (Math.min(item.getDownloadedBytes(), total) * 100 / total) : 0;
        progressBar.setProgress(percent);
        // statusTextId maps every unknown status to the paused text.
        statusView.setText(statusTextId(item.getStatus()));

        actionButton.setVisibility(View.VISIBLE);
        // running or waiting: offer pause; paused: offer start
        final boolean active = item.getStatus() == EpisodeBean.STATUS_START
                || item.getStatus() == EpisodeBean.STATUS_WAIT;
        actionButton.setText(active ? R.string.download_btn_pause : R.string.download_btn_start);
        // Each bind replaces the row's listener. active and item are captured at bind time, so a
        // click acts on the state the row showed and not on a later change.
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (active) {
                    listener.pause(item.getEpisodeId());
                } else {
                    listener.start(item.getEpisodeId());
                }
            }
        });
    }

    /**
     * Any status other than START, END or WAIT, paused included, gets the paused text.
     */
    private static int statusTextId(int status) {
        switch (status) {
        case EpisodeBean.STATUS_START:
            return R.string.download_status_downloading;
        case EpisodeBean.STATUS_END:
            return R.string.download_status_done;
        case EpisodeBean.STATUS_WAIT:
            return R.string.download_status_waiting;
        default:
            return R.string.download_status_paused;
        }
    }

    private String formatSize(long bytes) {
        return Formatter.formatFileSize(getContext(), bytes);
    }

    /**
     * Joins two parts with two spaces and drops whichever is null or empty: ("a", null) gives "a",
     * and (null, null) gives "".
     */
    private static String join(String a, String b) {
        if (a == null || a.length() == 0) {
            return b == null ? "" : b;
        }
        return b == null || b.length() == 0 ? a : a + "  " + b;
    }

    /**
     * A download row: the table row plus the progress the lists track in memory.
     */
    public static class DownloadItem {
        private EpisodeBean bean;
        private int status;
        private long downloadedBytes;
        private float speed;

        /**
         * status is copied from the bean once, so later setStatus calls change the row without
         * changing the bean.
         */
        public DownloadItem(EpisodeBean bean) {
            this.bean = bean;
            this.status = bean.getStatus();
        }

        public EpisodeBean getBean() {
            return bean;
        }

        public int getEpisodeId() {
            return bean.getEpisodeId();
        }

        /**
         * @return EpisodeBean.STATUS_*: 0 paused, 1 downloading, 2 done, 3 waiting
         */
        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public long getDownloadedBytes() {
            return downloadedBytes;
        }

        public void setDownloadedBytes(long downloadedBytes) {
            this.downloadedBytes = downloadedBytes;
        }

        /**
         * @return bytes per second
         */
        public float getSpeed() {
            return speed;
        }

        public void setSpeed(float speed) {
            this.speed = speed;
        }

        /**
         * Media plus keynote bytes, as the downloader counts them; 0 while the metas are unknown.
         */
        public long getTotalBytes() {
            // Media 40000000 bytes plus keynote 2000000 gives 42000000; a missing meta adds 0.
            long total = 0;
            EpisodeMeta meta = bean.getMetaObj();
            if (meta != null) {
                total += meta.getOfflineSizeBytes();
            }
            KeynoteMeta keynoteMeta = bean.getKeynoteMetaInfo();
            if (keynoteMeta != null) {
                total += keynoteMeta.getLength();
            }
            return total;
        }
    }
}
