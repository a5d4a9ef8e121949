/*
 * Fetches single cmd or rtp chunk files of an episode, one at a time, on a background thread. Each
 * request is keyed by episode, kind and chunk index. The key stays in a shared list from the
 * moment it is queued until its task ends, so a repeat request for the same chunk is dropped while
 * the first is queued or running. A chunk whose file already exists on disk is not fetched again.
 */
package com.vallenix.truman.logic.download.episode;

import com.vallenix.truman.constant.CourseUrl;
import com.vallenix.truman.exception.NoSdcardException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChunkDownloadManager {

	/**
	 * Synchronized because the caller's thread adds keys while the executor thread removes them.
	 */
	private List<String> downloadList = Collections.synchronizedList(new ArrayList<String>());
	private ExecutorService executors;
	private static ChunkDownloadManager instance;

	public static ChunkDownloadManager getInstance(){
		if(instance == null)
			instance = new ChunkDownloadManager();
		return instance;
	}

	private ChunkDownloadManager() {
		// One worker thread, so queued chunks download one at a time in the order they were
		// requested.
		executors = Executors.newSingleThreadExecutor();
	}

	public void downloadCmd(final  int episodeId, final int cmdId){
		final String downloadKey = getCmdKey(episodeId, cmdId);
		if(!downloadList.contains(downloadKey)){
			downloadList.add(downloadKey);
			executors.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String destPath = EpisodeChunkManager.getCmdChunkPath(episodeId, cmdId);
						File cmdFile= new File(destPath);
						if(!cmdFile.exists()){
							String url = CourseUrl.episodeCmdUrl(episodeId, cmdId);
							HttpDownloader downloader = new HttpDownloader(url, destPath);
							downloader.download();
						}
					} catch (NoSdcardException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached after success and after any caught exception, so a failed chunk can
					// be requested again.
					downloadList.remove(downloadKey);
				}
			});
		}
	}
	
	public void downloadRtp(final int episodeId, final int rtpId){
		final String downloadKey = getRtpKey(episodeId, rtpId);
		if(!downloadList.contains(downloadKey)){
			downloadList.add(downloadKey);
			executors.execute(new Runnable() {
				@Override
				public void run() {
					try {
						String destPath = EpisodeChunkManager.getRtpChunkPath(episodeId, rtpId);
						File rtpFile= new File(destPath);
						if(!rtpFile.exists()){
							String url = CourseUrl.episodeRtpUrl(episodeId, rtpId);
							HttpDownloader downloader = new HttpDownloader(url, destPath);
							downloader.download();
						}
					} catch (NoSdcardException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					downloadList.remove(downloadKey);
				}
			});
		}
	}

	private static String getCmdKey(int epidoseId, int cmdId){
		// Example: episode 12, cmd 3 gives "12_cmd_3"; the "_cmd_" and "_rtp_" parts keep the two
		// kinds from sharing a key.
		return epidoseId+"_cmd_"+cmdId;
	}
	
	private static String getRtpKey(int epidoseId, int rtpId){
		return epidoseId+"_rtp_"+rtpId;
	}
}
