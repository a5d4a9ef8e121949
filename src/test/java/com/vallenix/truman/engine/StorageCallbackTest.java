/*
 * Checks StorageCallback.get, which maps engine keys to one EpisodeBean's meta string or to chunk
 * file paths. Any key it does not resolve, null included, gives "". A chunk that is not on disk
 * starts a fetch and also gives "" until the file exists, so waitFile polls for the path before
 * the key is read again.
 */
package com.vallenix.truman.engine;

import com.vallenix.truman.TestUtils;
import com.vallenix.truman.data.EpisodeMeta;
import com.vallenix.truman.logic.download.episode.EpisodeChunkManager;
import com.vallenix.truman.table.EpisodeBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;

/** The keys the replay engine reads through: "<x>_<type>:<episodeId>[:<chunk>]". */
@RunWith(RobolectricTestRunner.class)
public class StorageCallbackTest {
    private static void waitFile(final String path) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new File(path).exists();
            }
        });
    }

    @Test
    public void keysNameTheMetaOrAChunkAndAMissingChunkIsFetched() throws Exception {
        // Logs in as a buyer of lecture 1 before any chunk is requested.
        TestUtils.loginAsBuyer(1);
        EpisodeMeta meta = new EpisodeMeta();
        meta.setOriginalMeta("{\"duration\":75000}");
        EpisodeBean bean = new EpisodeBean();
        bean.setEpisodeId(101);
        bean.setMeta(meta);
        StorageCallback storage = new StorageCallback(bean);

        // The meta key returns the bean's original meta string unchanged, but only for the bean's
        // own episode id.
        assertEquals("{\"duration\":75000}", storage.get("ep_media:101"));
        assertEquals("", storage.get("ep_media:102"));   // another episode's meta
        assertEquals("", storage.get("media:101"));      // no type after "_"
        // A pdf key and a cmd key with two indices both resolve to "".
        assertEquals("", storage.get("ep_pdf:101:0"));
        assertEquals("", storage.get("ep_cmd:101:0:1"));
        assertEquals("", storage.get(null));

        // a chunk of the bean's episode whatever the key's id; "" until it is on disk
        String cmd1 = EpisodeChunkManager.getCmdChunkPath(101, 1);
        // This first read starts the fetch and returns "" at once. The path comes back only after
        // the file has been written.
        assertEquals("", storage.get("ep_cmd:7:1"));
        waitFile(cmd1);
        assertEquals(cmd1, storage.get("ep_cmd:101:1"));
        // two parts: chunk 0
        String rtp0 = EpisodeChunkManager.getRtpChunkPath(101, 0);
        // An rtp key with no chunk index refers to chunk 0, so the same key first gives "" and
        // then rtp0's path.
        assertEquals("", storage.get("ep_rtp:101"));
        waitFile(rtp0);
        assertEquals(rtp0, storage.get("ep_rtp:101"));
    }
}
