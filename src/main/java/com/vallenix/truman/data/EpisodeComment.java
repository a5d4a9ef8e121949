/*
 * Holds only setters: the caller fills the episode id and the comment text, and whatever
 * serializes the bean reads the fields, so their names matter.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

/**
 * A user's comment on an episode; sent as a form of its fields.
 */
public class EpisodeComment extends BaseData {
    private int episodeId;
    private String comment;

    public void setEpisodeId(int episodeId) {
        this.episodeId = episodeId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
