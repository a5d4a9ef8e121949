/*
 * Maps one row of the ORMLite "episode" table to fields, and keeps three decoded objects next to
 * the text columns they come from. Detail, meta and keynote meta are stored as text made by
 * DbHelper.encode and turned back into objects by DbHelper.decode on first read, then cached.
 * Setters that take an object write both the column text and the cache. Setters that take a String
 * write only the column.
 */
package com.vallenix.truman.table;

import com.vallenix.truman.data.Episode;
import com.vallenix.truman.data.EpisodeMeta;
import com.vallenix.truman.data.KeynoteMeta;
import com.vallenix.truman.datasource.DbHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "episode")
public class EpisodeBean {

    /**
     * Column names used in queries; they equal the field names, which ORMLite uses as column names
     * unless told otherwise.
     */
    public static final String COLUMN_KEY_EPISODE_ID = "episodeId";
    public static final String COLUMN_KEY_CTIME = "ctime";
    public static final String COLUMN_KEY_STATUS = "status";

    /**
     * Codes stored in the status column; setStatus accepts any int without checking it against
     * these.
     */
    public static final int STATUS_PAUSE = 0;
    public static final int STATUS_START = 1;
    public static final int STATUS_END = 2;
    public static final int STATUS_WAIT = 3;

    /**
     * Primary key, so the table holds at most one row per episode id.
     */
    @DatabaseField(id = true)
    private int episodeId;
    @DatabaseField
    private int status;
    /**
     * Holds the encoded text of the Episode returned by getEpisodeDetailObj.
     */
    @DatabaseField
    private String detail;
    @DatabaseField
    private String meta;
    @DatabaseField
    private String keynoteMeta;
    @DatabaseField
    private Date ctime;
    /**
     * Stored as an int; the boolean overloads write 1 or 0, and isForceNotWifi treats any nonzero
     * value as true.
     */
    @DatabaseField
    private int forceNotWifi;

    /**
     * Not annotated, so never persisted; each is filled lazily from its column or set directly by
     * an object setter.
     */
    private Episode episodeInfo;
    private EpisodeMeta metaInfo;
    private KeynoteMeta keynoteMetaInfo;

    /**
     * ORMLite builds rows read from the database through this no-arg constructor.
     */
    public EpisodeBean() {
    }

    /**
     * keynoteMeta and forceNotWifi keep their defaults, null and 0.
     */
    public EpisodeBean(int episodeId, int status, String detail, String meta,
            Date ctime) {
        super();
        this.episodeId = episodeId;
        this.status = status;
        this.detail = detail;
        this.meta = meta;
        this.ctime = ctime;
    }

    /**
     * Caching the object here lets getEpisodeDetailObj return this same instance without decoding.
     */
    public void setDetail(Episode episode) {
        this.detail = DbHelper.encode(episode);
        this.episodeInfo = episode;
    }

    /**
     * Decodes only while the cache is null; a null decode result leaves it null, so the next call
     * decodes again.
     */
    public Episode getEpisodeDetailObj() {
        if (episodeInfo == null) {
            episodeInfo = DbHelper.decode(this.detail, Episode.class);
        }
        return episodeInfo;
    }

    public void setEpisodeInfo(Episode episodeInfo) {
        this.episodeInfo = episodeInfo;
        this.detail = DbHelper.encode(episodeInfo);
    }

    public void setMeta(EpisodeMeta meta) {
        this.meta = DbHelper.encode(meta);
        this.metaInfo = meta;
    }

    public EpisodeMeta getMetaObj() {
        if (metaInfo == null) {
            metaInfo = DbHelper.decode(this.meta, EpisodeMeta.class);
        }
        return metaInfo;
    }

    public void setMetaInfo(EpisodeMeta metaInfo) {
        this.metaInfo = metaInfo;
    }

    public int getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(int episodeId) {
        this.episodeId = episodeId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDetail() {
        return detail;
    }

    /**
     * Writes only the column; an already cached Episode stays in place and getEpisodeDetailObj
     * keeps returning it.
     */
    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    public Date getCtime() {
        return ctime;
    }

    public void setCtime(Date ctime) {
        this.ctime = ctime;
    }

    public String getKeynoteMeta() {
        return keynoteMeta;
    }

    public void setKeynoteMeta(String keynoteMeta) {
        this.keynoteMeta = keynoteMeta;
    }

    public int getForceNotWifi() {
        return forceNotWifi;
    }

    public void setForceNotWifi(int forceNotWifi) {
        this.forceNotWifi = forceNotWifi;
    }

    public void setForceNotWifi(boolean forceNotWifi) {
        setForceNotWifi(forceNotWifi ? 1 : 0);
    }

    public boolean isForceNotWifi() {
        return forceNotWifi != 0;
    }

    /**
     * Same lazy decode-and-cache scheme as getEpisodeDetailObj, here for the keynoteMeta column.
     */
    public KeynoteMeta getKeynoteMetaInfo() {
        if (keynoteMetaInfo == null) {
            keynoteMetaInfo = DbHelper.decode(this.keynoteMeta,
                    KeynoteMeta.class);
        }
        return keynoteMetaInfo;
    }

    public void setKeynoteMetaInfo(KeynoteMeta keynoteMetaInfo) {
        this.keynoteMetaInfo = keynoteMetaInfo;
        this.keynoteMeta = DbHelper.encode(keynoteMetaInfo);
    }

}
