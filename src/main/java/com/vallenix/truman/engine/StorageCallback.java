package com.vallenix.truman.engine;

import com.vallenix.android.common.util.L;
import com.vallenix.truman.logic.download.episode.ChunkDownloadManager;
import com.vallenix.truman.logic.download.episode.EpisodeChunkManager;
import com.vallenix.truman.table.EpisodeBean;

import java.io.File;

/**
 * 需要传DB层引用
 */
public class StorageCallback {
    private static final String TAG = "StorageCallback";
    private static final String SPLIT_NUM_CHAR = ":";
    private static final String SPLIT_TYPE_CHAR = "_";

    private static final String RESOURCE_TYPE_CMD = "cmd";
    private static final String RESOURCE_TYPE_RTP = "rtp";
    private static final String RESOURCE_TYPE_MEDIA = "media";
    private static final String RESOURCE_TYPE_UNKOWN = "";

    private EpisodeBean episode;

    public StorageCallback(EpisodeBean episode) {
        this.episode = episode;
    }

    /**
     * Maps a key of the form prefix_type:episodeId[:chunkInd] to a resource. For example,
     * "x_cmd:12:3" gives type cmd, episode 12 and chunk 3. A key with two parts uses chunk 0, and
     * any other part count returns an empty string. Number parsing happens outside the try block,
     * so a non-numeric id throws out of get.
     */
    public String get(final String key) {
        L.d(TAG, "java get start " + key);
        String ret = "";
        if (key == null) {
            return ret;
        }
        //String type, int episodeId, int chunkInd
        String[] params = key.split(SPLIT_NUM_CHAR);
        int chunkInd = 0;
        switch (params.length) {
            case 2:
                break;
            case 3:
                chunkInd = Integer.valueOf(params[2]);
                break;
            default:
                L.e(TAG, "Illegal key:" + key);
                return ret;
        }
        int episodeId = Integer.valueOf(params[1]);
        //兼容cmd、rtp、media文件路径读取
        String type = RESOURCE_TYPE_UNKOWN;
        String[] typeParams = params[0].split(SPLIT_TYPE_CHAR);
        // A prefix without an underscore leaves the type empty, and then no branch matches and the
        // result is an empty string.
        if (typeParams.length >= 2) {
            type = typeParams[1];
        }
        try {
            if (type.equals(RESOURCE_TYPE_MEDIA)) {
                // Metadata is returned only when the key's episode matches the bound episode.
                // Otherwise the result stays empty.
                if (episode.getEpisodeId() == episodeId) {
                    ret = episode.getMetaObj().getOriginalMeta();
                }
            } else if (type.equals(RESOURCE_TYPE_CMD)) {
                // The cmd and rtp branches use the bound episode's id, not the one parsed from the
                // key.
                ret = EpisodeChunkManager.getCmdChunkPath(episode.getEpisodeId(), chunkInd);
                if (!new File(ret).exists()) {
                    // A missing chunk returns an empty string and starts a download, so a later
                    // call can find the file.
                    ret = "";
                    ChunkDownloadManager.getInstance().downloadCmd(episode.getEpisodeId(), chunkInd);
                }
            } else if (type.equals(RESOURCE_TYPE_RTP)) {
                ret = EpisodeChunkManager.getRtpChunkPath(episode.getEpisodeId(), chunkInd);
                if (!new File(ret).exists()) {
                    ret = "";
                    ChunkDownloadManager.getInstance().downloadRtp(episode.getEpisodeId(), chunkInd);
                }
            }
        } catch (Exception e) {
            // An error is only printed, and whatever ret holds at that point is returned.
            e.printStackTrace();
        }
        return ret;
    }

}
