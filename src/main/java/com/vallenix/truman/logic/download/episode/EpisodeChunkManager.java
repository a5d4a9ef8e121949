/*
 * Maps an episode id to its folder and chunk file names, and measures the finished bytes in that
 * folder. Every path method goes through getEpisodePath, which throws NoSdcardException when
 * storage is unusable, and the per-file helpers also create the folder. scan stores its result in
 * size, so an instance holds one measurement until it is scanned again.
 */
package com.vallenix.truman.logic.download.episode;

import android.os.Environment;

import com.vallenix.truman.TrumanApplication;
import com.vallenix.truman.exception.NoSdcardException;

import java.io.File;

/**
 * Where the files of a downloaded episode live: one folder per episode on external storage
 * (&lt;external files dir&gt;/episodes/&lt;episodeId&gt;), holding the cmd and rtp chunks, the
 * keynote PDF and the stroke pages. Files still being downloaded end in ".download".
 */
public class EpisodeChunkManager {

    private static final String EPISODES_DIR = "episodes";
    private static final String DOWNLOADING_SUFFIX = ".download";

    private final int episodeId;
    private long size = 0;

    public EpisodeChunkManager(int episodeId) {
        this.episodeId = episodeId;
    }

    /**
     * Measures the bytes of the episode's finished files on disk; read the result with getSize().
     */
    public void scan() throws NoSdcardException {
        // Walks the whole folder tree. A folder that does not exist yet gives 0, because it is
        // neither a directory nor a file.
        size = sizeOf(new File(getEpisodePath(episodeId)));
    }

    private static long sizeOf(File file) {
        if (file.isDirectory()) {
            long total = 0;
            File[] children = file.listFiles();
            // listFiles returns null on an I/O error or when the folder vanished; that case counts
            // as empty.
            if (children != null) {
                for (File child : children) {
                    total += sizeOf(child);
                }
            }
            return total;
        }
        // Partial files such as cmd_3.download are left out, so the total counts only finished
        // chunks.
        if (!file.isFile() || file.getName().endsWith(DOWNLOADING_SUFFIX)) {
            return 0;
        }
        return file.length();
    }

    /**
     * @return the bytes found by the last scan(), 0 before any
     */
    public long getSize() {
        return size;
    }

    public static String getEpisodePath(int episodeId) throws NoSdcardException {
        // Checked before asking for the folder, so an unmounted card fails with NoSdcardException.
        // getExternalFilesDir can still return null, which the next check covers.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            throw new NoSdcardException();
        }
        File root = TrumanApplication.getInstance().getExternalFilesDir(null);
        if (root == null) {
            throw new NoSdcardException();
        }
        // Does not create the folder; only fileInEpisode does, so scanning an episode that has
        // never been written gives 0.
        return new File(new File(root, EPISODES_DIR), String.valueOf(episodeId)).getAbsolutePath();
    }

    public static String getCmdChunkPath(int episodeId, int cmdIndex) throws NoSdcardException {
        // The index is part of the name: cmd index 0 gives cmd_0 and rtp index 4 gives rtp_4, each
        // in the episode folder.
        return fileInEpisode(episodeId, "cmd_" + cmdIndex);
    }

    public static String getRtpChunkPath(int episodeId, int rtpIndex) throws NoSdcardException {
        return fileInEpisode(episodeId, "rtp_" + rtpIndex);
    }

    public static String getKeynotePath(int episodeId) throws NoSdcardException {
        return fileInEpisode(episodeId, "keynote.pdf");
    }

    public static String getStrokePath(int episodeId, int pageIndex) throws NoSdcardException {
        return fileInEpisode(episodeId, "stroke_" + pageIndex);
    }

    /**
     * A file's path in the episode folder; the folder is created so a downloader can write there.
     */
    private static String fileInEpisode(int episodeId, String name) throws NoSdcardException {
        File dir = new File(getEpisodePath(episodeId));
        // mkdirs is harmless when the folder already exists, so every call may repeat it.
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }
}
