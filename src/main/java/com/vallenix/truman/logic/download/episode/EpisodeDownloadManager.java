/*
 * Tracks whole-episode downloads: starting, pausing, resuming, stopping and deleting them. It
 * keeps each episode's status in its database row and reports changes to the app through local
 * broadcasts carrying the episode id. Each started episode gets one EpisodeDownloader, kept in a
 * map by id and run on a pool of three threads, so at most three episodes download at once. Events
 * from the downloaders come back through one shared listener. That listener turns them into
 * broadcasts, marks successful episodes as ended and removes finished downloaders from the map.
 */
package com.vallenix.truman.logic.download.episode;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.vallenix.android.common.DeviceConfig;
import com.vallenix.android.common.util.FileUtils;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.TrumanApplication;
import com.vallenix.truman.data.Episode;
import com.vallenix.truman.datasource.DbHelper;
import com.vallenix.truman.exception.NoSdcardException;
import com.vallenix.truman.table.EpisodeBean;
import com.vallenix.truman.util.DeviceUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EpisodeDownloadManager {

	private static final String TAG = "EpisodeDownloadManager";
	private static EpisodeDownloadManager instance;
	/**
	 * One downloader per episode, held from start until pause, stop or completion; while an id is
	 * present, a new start for it only logs a warning.
	 */
	private HashMap<Integer, EpisodeDownloader> mDownloaders = new HashMap<Integer, EpisodeDownloader>();
	private ExecutorService executors = Executors.newFixedThreadPool(3);
	private RuntimeExceptionDao<EpisodeBean, Integer> episodeDao = DbHelper.createDao(EpisodeBean.class);
	
	public static EpisodeDownloadManager getInstance(){
		if(instance == null)
			instance = new EpisodeDownloadManager();
		return instance;
	}

	private EpisodeDownloadManager() {
	}
	
	/**
	 * Marks an existing row as started before queuing. If no row exists, the downloader still runs
	 * and its own loading step creates the row.
	 */
	public void start(int episodeId, boolean forceNotWifi){
		if(mDownloaders.get(episodeId) != null)
			L.w(TAG, String.format("Download %d repeated!", episodeId));
		else{
			EpisodeBean episode = episodeDao.queryForId(episodeId);
			if(episode != null)
			{
				episode.setStatus(EpisodeBean.STATUS_START);
				episodeDao.update(episode);
			}
			EpisodeDownloader downloader = new EpisodeDownloader(episodeId, forceNotWifi, downloadListener);
			mDownloaders.put(episodeId, downloader);
			L.i(TAG, String.format("%d enter executor queue.", episodeId));
			// wait goes out before the task can send start, so lists never end on "waiting"
			notifyWait(episodeId);
			executors.execute(downloader);
		}
	}
	
	/**
	 * Creates the row from the given details, and sends the add broadcast, only when no row
	 * exists. An existing row keeps its stored fields and goes straight to the id-based start.
	 */
	public void start(Episode episodeDetail, boolean forceNotWifi){
		int episodeId = episodeDetail.getId();
		EpisodeBean episode = episodeDao.queryForId(episodeId);
		if(episode == null)
		{
			episode = new EpisodeBean(episodeId, EpisodeBean.STATUS_START, "", "", new Date());
			episode.setEpisodeInfo(episodeDetail);
			episodeDao.createIfNotExists(episode);
			notifyAdd(episodeId);
		}
		start(episodeId, forceNotWifi);
	}

	/**
	 * Pausing stores STATUS_PAUSE and sends no stop broadcast; resumeAll skips paused rows, so the
	 * episode stays paused until resumed directly.
	 */
	public void pause(int episodeId){
		EpisodeDownloader downloader = mDownloaders.remove(episodeId);
		if(downloader != null)
			downloader.stopDownload();
		EpisodeBean episode = episodeDao.queryForId(episodeId);
		if(episode != null)
		{
			episode.setStatus(EpisodeBean.STATUS_PAUSE);
			episodeDao.update(episode);
		}
	}

	/**
	 * Reuses the mobile-data choice stored on the row; with no row, the download starts with
	 * false.
	 */
	public void resume(int episodeId){
		EpisodeBean episode = episodeDao.queryForId(episodeId);
		start(episodeId, episode != null && episode.isForceNotWifi());
	}

	/**
	 * Files are removed on a separate thread while the row is deleted at once on the calling
	 * thread, so the row can be gone before the files are.
	 */
	public void delete(final int episodeId){
		stopDownload(episodeId);
		new Thread(new Runnable() {
		    public void run() {
	        	try {
					String storagePath = EpisodeChunkManager.getEpisodePath(episodeId);
					FileUtils.delete(new File(storagePath));
				} catch (NoSdcardException e) {
					e.printStackTrace();
				}
	        }
	    }).start();
		episodeDao.deleteById(episodeId);
	}

	/**
	 * Only rows stored as STATUS_START are resumed; paused rows are queried but skipped by the
	 * loop. Wi-Fi or an emulator sets force to true. Example: on mobile data with force false, a
	 * started row whose forceNotWifi is false stays idle.
	 */
	public void resumeAll(boolean force){
		DeviceConfig.getInstance().initNetworkInfo();
		if(!DeviceConfig.getInstance().isNetworkAvailable()){
			L.w(TAG, "Network is unavailable. Don't resume all.");
			return;
		}
		L.d(TAG, "resumeAll");
		ArrayList<Integer> resumeStatus = new ArrayList<Integer>();
		resumeStatus.add(EpisodeBean.STATUS_START);
		resumeStatus.add(EpisodeBean.STATUS_PAUSE);
		// Stays empty if the query fails, so nothing is resumed.
		List<EpisodeBean> episodeBeanList  = new ArrayList<EpisodeBean>();
		try {
			episodeBeanList = episodeDao.queryBuilder().where().in("status", resumeStatus).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if(DeviceConfig.getInstance().isWifiAvailable()){
			force = true;
		} else if (DeviceUtils.isEmulator(TrumanApplication.getInstance())) {
			force = true;
		}
		for (EpisodeBean episode : episodeBeanList) {
			if (episode.getStatus() == EpisodeBean.STATUS_START && (force || episode.isForceNotWifi())) {
				resume(episode.getEpisodeId());
			}
		}
	}

	public void stopAll(){
		// copy the keys, stopDownload removes entries from the map
		for(Integer episodeId : new ArrayList<Integer>(mDownloaders.keySet())){
			stopDownload(episodeId);
		}
	}

	/**
	 * Reports STATUS_START only for a tracked downloader that has begun running; queued, untracked
	 * and finished episodes all read as STATUS_WAIT.
	 */
	public int getStatus(int episodeId){
		EpisodeDownloader downloader = mDownloaders.get(episodeId);
		if (downloader != null) {
			int status=downloader.getStatus();
			if(EpisodeDownloader.STATUS_START == status)
				return EpisodeBean.STATUS_START;
		}
		return EpisodeBean.STATUS_WAIT;
	}

	private void updateDownloadStatus(int episodeId, int status) {
		EpisodeBean episodeBean = episodeDao.queryForId(episodeId);
		if(episodeBean != null)
		{
			episodeBean.setStatus(status);
			episodeDao.update(episodeBean);
		}
	}
	
	/**
	 * Sends the stop broadcast only when a downloader was tracked; the row's stored status is left
	 * as it was.
	 */
	private void stopDownload(int episodeId) {
		EpisodeDownloader downloader = mDownloaders.remove(episodeId);
		if(downloader != null)
		{
			downloader.stopDownload();
			sendBroadcast("action.download.stop", episodeId);
		}
	}

	public void notifyAdd(int episodeId){
		L.d(TAG, "notifyAdd "+episodeId);
		sendBroadcast("action.download.add", episodeId);
	}

	private void notifyWait(int episodeId){
		sendBroadcast("action.download.wait", episodeId);
	}

	private void notifyError(int episodeId, int errorCode){
		L.w(TAG, String.format("sendBroadcast %s %d", "action.download.error", episodeId));
		Intent intent = new Intent("action.download.error");
		intent.putExtra("key.episode.id", episodeId);
		intent.putExtra("key.error.code", errorCode);
		sendBroadcast(intent);
	}
	
	private void notifyProgress(int episodeId, long downloadedBytes, long totalBytes, float speed){
		// Receivers must read these exact extra keys; the total uses "key.episode.id.totalBytes".
		Intent intent = new Intent("action.download.progress");
		intent.putExtra("key.episode.id", episodeId);
		intent.putExtra("key.episode.download.downloadedBytes", downloadedBytes);
		intent.putExtra("key.episode.id.totalBytes", totalBytes);
		intent.putExtra("key.episode.download.speed", speed);
		sendBroadcast(intent);
	}
	
	private void sendBroadcast(String action, int episodeId){
		L.i(TAG, String.format("sendBroadcast %s %d", action, episodeId));
		Intent intent = new Intent(action);
		intent.putExtra("key.episode.id", episodeId);
		sendBroadcast(intent);
	}
	
	private void sendBroadcast(Intent intent){
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(TrumanApplication.getInstance());
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Called on the pool thread running the downloader, not on the thread that called start. A
	 * downloader calls onComplete after a success, an error or a stop alike.
	 */
	private EpisodeDownloader.DownloadListener downloadListener = new EpisodeDownloader.DownloadListener() {
		
		@Override
		public void onAdd(int episodeId) {
			notifyAdd(episodeId);
		}
		
		@Override
		public void onStart(int episodeId) {
			sendBroadcast("action.download.start", episodeId);
		}
		
		@Override
		public void onComplete(int episodeId) {
			mDownloaders.remove(episodeId);
		}
		
		@Override
		public void onError(int episodeId, int errorCode) {
			notifyError(episodeId, errorCode);
		}
		
		@Override
		public void onSuccess(int episodeId) {
			// Only success writes STATUS_END. An error leaves the row at STATUS_START, so
			// resumeAll picks it up again.
			updateDownloadStatus(episodeId, EpisodeBean.STATUS_END);
			sendBroadcast("action.download.success", episodeId);
		}
		
		@Override
		public void onProgress(int episodeId, long downloadedBytes, long totalBytes, float speed) {
			notifyProgress(episodeId, downloadedBytes, totalBytes, speed);
		}
		
	};
}
