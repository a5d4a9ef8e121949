/*
 * Fills an episode row with its title, its formatted time and a status label whose text and colour
 * are chosen from the episode's numeric status.
 */
package com.vallenix.truman.ui.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.vallenix.android.common.annotation.Injector;
import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.ui.container.FbLinearLayout;
import com.vallenix.truman.R;
import com.vallenix.truman.data.Episode;

/**
 * One episode row of a lecture's live / replay list: title, time and status.
 */
public class EpisodeItemView extends FbLinearLayout {

    @ViewId(R.id.episode_item_title)
    private TextView titleView;
    @ViewId(R.id.episode_item_time)
    private TextView timeView;
    @ViewId(R.id.episode_item_status)
    private TextView statusView;

    public EpisodeItemView(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context, LayoutInflater inflater, AttributeSet attrs) {
        super.init(context, inflater, attrs);
        inflater.inflate(R.layout.adapter_episode, this, true);
        Injector.inject(this, this);
    }

    public void renderEpisode(Episode episode) {
        titleView.setText(episode.getTitle());
        timeView.setText(episode.formatTime());
        // status: 1 live, 3 replay ready, 0 not started, 2 ended (replay not ready yet)
        int textId;
        int colorId;
        // Every status other than 1, 3 and 0 falls to default, so status 2 and any unlisted value
        // show the finished label in the secondary colour.
        switch (episode.getStatus()) {
        case 1:
            textId = R.string.episode_status_live;
            colorId = R.color.green_default;
            break;
        case 3:
            textId = R.string.episode_status_replay;
            colorId = R.color.title_bar_bg;
            break;
        case 0:
            textId = R.string.lecture_status_not_ready;
            colorId = R.color.text_secondary;
            break;
        default:
            textId = R.string.lecture_status_finished;
            colorId = R.color.text_secondary;
            break;
        }
        statusView.setText(textId);
        // Every branch of the switch sets both textId and colorId, so the status view is always
        // rewritten and a reused row shows no stale label; the colour is looked up from its
        // resource id through the view's Resources.
        statusView.setTextColor(getResources().getColor(colorId));
    }
}
