package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

/**
 * A user's comment on an episode.
 */
public class EpisodeComment extends BaseData {
    private int episodeId;
    private String comment;

    public EpisodeComment() {
    }

    public int getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(int episodeId) {
        this.episodeId = episodeId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
