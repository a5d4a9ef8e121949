/*
 * Replay meta decoded from JSON, with one setter so the raw meta text can be attached afterwards.
 * The two counts tell how many command and RTP chunks make up the download. offlineSize is the
 * display string and offlineSizeBytes the exact byte count of the same size.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

/**
 * Download meta of a replay: chunk counts, sizes and duration (ms). originalMeta holds the raw
 * meta text as the server sent it; the replay engine reads it through StorageCallback.
 */
public class EpisodeMeta extends BaseData {
    private int cmdChunkCount;
    private int rtpChunkCount;
    private String offlineSize;
    private long offlineSizeBytes;
    private long duration;
    private String originalMeta;

    public int getCmdChunkCount() {
        return cmdChunkCount;
    }

    public int getRtpChunkCount() {
        return rtpChunkCount;
    }

    public String getOfflineSize() {
        return offlineSize;
    }

    public long getOfflineSizeBytes() {
        return offlineSizeBytes;
    }

    public long getDuration() {
        return duration;
    }

    public String getOriginalMeta() {
        return originalMeta;
    }

    public void setOriginalMeta(String originalMeta) {
        this.originalMeta = originalMeta;
    }
}
