/*
 * ORMLite row recording one user's replay progress in one episode. Only progress has accessors;
 * uid and episodeId are set through the constructor and matched by their column names in queries.
 */
package com.vallenix.truman.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Replay position (seconds) a user reached in an episode. Queried by the columns "uid" and
 * "episodeId", which ORMLite names after the fields.
 */
@DatabaseTable(tableName = "play_state")
public class PlayState {
    /**
     * Generated by the database, so a new row keeps 0 until it is inserted and then gets its id.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private int uid;
    @DatabaseField
    private int episodeId;
    @DatabaseField
    private int progress;

    public PlayState() {
    }

    public PlayState(int uid, int episodeId, int progress) {
        this.uid = uid;
        this.episodeId = episodeId;
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Changes only the object; the table sees the new value when the row is updated through a DAO.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
