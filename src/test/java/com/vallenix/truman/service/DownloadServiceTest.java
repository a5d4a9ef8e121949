package com.vallenix.truman.service;

import android.content.Intent;

import com.vallenix.truman.TrumanApplication;
import com.vallenix.truman.datasource.DbHelper;
import com.vallenix.truman.logic.download.episode.EpisodeChunkManager;
import com.vallenix.truman.table.EpisodeBean;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    @Test
    public void explore() throws Exception {
        Intent intent = new Intent(TrumanApplication.getInstance(), DownloadService.class)
                .putExtra("command", "download").putExtra("episode_id", 101).putExtra("force_not_wifi", true);
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        final RuntimeExceptionDao<EpisodeBean, Integer> dao = DbHelper.createDao(EpisodeBean.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                EpisodeBean b = dao.queryForId(101);
                return b != null && b.getStatus() == 2;
            }
        });
        System.out.println(Arrays.toString(new File(EpisodeChunkManager.getEpisodePath(101)).list()));
    }
}
