/*
 * Runs one episode's full offline download on an executor thread and reports each stage to a
 * listener. A run first loads the episode record. It reuses the database row when that row already
 * has keynote info; otherwise it fetches detail, meta and keynote info from the server and saves
 * them. It then scans the disk to seed progress and fetches the files one after another through
 * HttpDownloader. One SpeedWatcher gets byte counts from every file and turns them into
 * episode-wide progress and speed. Another thread may call stopDownload at any time; the run then
 * ends with onComplete and no onSuccess.
 */
package com.vallenix.truman.logic.download.episode;

import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.RequestAbortedException;
import com.vallenix.android.common.util.FileUtils;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.api.EpisodeUserList;
import com.vallenix.truman.api.GetEpisodeApi;
import com.vallenix.truman.api.GetEpisodeMetaApi;
import com.vallenix.truman.api.KeynotesMetaApi;
import com.vallenix.truman.constant.CourseUrl;
import com.vallenix.truman.data.Episode;
import com.vallenix.truman.data.EpisodeMeta;
import com.vallenix.truman.data.EpisodeUserInfos;
import com.vallenix.truman.data.KeynoteMeta;
import com.vallenix.truman.datasource.DbHelper;
import com.vallenix.truman.exception.NoSdcardException;
import com.vallenix.truman.logic.CourseLogic;
import com.vallenix.truman.table.EpisodeBean;
import com.vallenix.truman.table.UserInfo;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

/**
 * 云课堂视频资源下载器。
 * Downloads one episode in a fixed order: cmd chunks, user list, rtp chunks, keynote, then one
 * stroke file per keynote page. Existing files are skipped, so a new run carries on where the
 * last one ended.
 */
public class EpisodeDownloader implements Runnable {
	/** STATUS_WAIT 任务已经被添加，等待被执行 */
	public static final int STATUS_WAIT = 1;
	/** STATUS_START 任务开始执行 */
	public static final int STATUS_START = 2;
	/** LOAD_EPISODE_ERROR 下载开始前的准备工作错误 */
	public static final int LOAD_EPISODE_ERROR = 900;
	/** DOWNLOAD_IO_ERROR 网络或IO错误，无法完成下载 */
	public static final int DOWNLOAD_IO_ERROR = 100;
	private static final String TAG = "EpisodeDownloader";
	/** 课程ID。 */
	private int episodeId;
	/**
	 * Shared by every file of a run so that progress and speed add up across them.
	 */
	private SpeedWatcher speedWatcher;
	private RuntimeExceptionDao<EpisodeBean, Integer> episodeDao;
	/** 下载状态，取值为 STATUS_WAIT,STATUS_START 。 */
	private int status = STATUS_WAIT;
	private DownloadListener listener;
	private boolean forceNotWifi;
	/**
	 * Set by stopDownload from another thread. It is checked only before each cmd, rtp or stroke
	 * file and before success, so the user list and keynote steps run to the end.
	 */
	private volatile boolean stop = false;
	/**
	 * The file currently being fetched, kept so stopDownload can cancel it from another thread.
	 */
	private volatile HttpDownloader downloader;
	/**
	 * Size reported by the chunk scan at the start of the run; it is added to every progress
	 * update.
	 */
	private long initDownloadBytes;
	/**
	 * Set by run before the watcher starts; SpeedWatcher.watch reads its meta and keynote info, so
	 * watch needs it loaded first.
	 */
	private EpisodeBean episodeBean;
	
	public interface DownloadListener {
		void onAdd(int episodeId);
		void onStart(int episodeId);
		void onComplete(int episodeId);
		void onError(int episodeId, int error);
		void onSuccess(int episodeId);
		void onProgress(int episodeId, long downloadedBytes, long totalBytes, float speed);
	}
	
	/**
	 * With this constructor no listener is set, so no event is reported and forceNotWifi stays
	 * false.
	 */
	public EpisodeDownloader(int episodeId) {
		super();
		this.episodeId = episodeId;
		episodeDao = DbHelper.createDao(EpisodeBean.class);
		speedWatcher = new SpeedWatcher();
	}
	
	public EpisodeDownloader(int episodeId, boolean forceNotWifi, DownloadListener listener) {
		super();
		this.episodeId = episodeId;
		this.forceNotWifi = forceNotWifi;
		episodeDao = DbHelper.createDao(EpisodeBean.class);
		speedWatcher = new SpeedWatcher();
		this.listener = listener;
	}

	/**
	 * Sets the flag before cancelling the current file, so the next check in run sees it once that
	 * file's download returns.
	 */
	public void stopDownload(){
		stop = true;
		if(downloader != null){
			downloader.stop();
		}
		
	}

	public int getStatus() {
		return status;
	}
	
	public void run() {
		L.d(TAG, String.format("episodeId: %s run STATUS_START", episodeId));
		// Set first so the manager's getStatus reports the episode as running while its info is
		// still loading.
		status = STATUS_START;
		try {
			episodeBean = loadEpisodeInfo(episodeId);
		} catch (RequestAbortedException e1) {
			e1.printStackTrace();
		} catch (ApiException e1) {
			e1.printStackTrace();
		}
		// A failed or aborted API call, a missing meta and a detail status other than 3 all end
		// here with LOAD_EPISODE_ERROR.
		if(episodeBean == null){
			notifyError(LOAD_EPISODE_ERROR);
			L.e(TAG, "Load episode " + episodeId + " error");
			return;
		}
		try {
			EpisodeMeta meta = episodeBean.getMetaObj();
			
			EpisodeChunkManager chunkManager = new EpisodeChunkManager(episodeId);
			// The size found by this scan becomes initDownloadBytes, which every progress update
			// adds to this run's byte count.
			chunkManager.scan();
			initDownloadBytes = chunkManager.getSize();
			String episodesDir = EpisodeChunkManager.getEpisodePath(episodeId);
			FileUtils.mkdirIfNeed(new File(episodesDir));
			// Start is sent only after the info has loaded and the folder exists; the watcher's
			// clock starts here, so speed leaves out the loading time.
			notifyStart();
			speedWatcher.watch();
			for(int cmdIndex = 0; cmdIndex < meta.getCmdChunkCount(); ++cmdIndex){
				if(stop){
					notifyCompete();
					return;
				}
				String destPath = EpisodeChunkManager.getCmdChunkPath(episodeId, cmdIndex);
				downloadTrunk(CourseUrl.episodeCmdUrl(episodeId, cmdIndex), destPath);
			}
			
			// Failures in this step are caught inside it and do not end the run.
			downloadUserInfos(episodeId);
			
			for(int rtpIndex = 0; rtpIndex < meta.getRtpChunkCount(); ++rtpIndex){
				if(stop){
					notifyCompete();
					return;
				}
				String destPath = EpisodeChunkManager.getRtpChunkPath(episodeId, rtpIndex);
				downloadTrunk(CourseUrl.episodeRtpUrl(episodeId, rtpIndex), destPath);
			}
			
			KeynoteMeta keynoteMeta = episodeBean.getKeynoteMetaInfo();
			int keynoteId = keynoteMeta.getId();
			String destPath = EpisodeChunkManager.getKeynotePath(episodeId);
			// The keynote is requested under the fixed course COURSE_GWY.
			downloadTrunk(CourseUrl.keynoteUrl(CourseLogic.COURSE_GWY, keynoteId), destPath);
			
			for(int pageIndex = 0; pageIndex < keynoteMeta.getPageCount(); ++pageIndex){
				if(stop){
					notifyCompete();
					return;
				}
				destPath = EpisodeChunkManager.getStrokePath(episodeId, pageIndex);
				downloadTrunk(CourseUrl.strokePageUrl(episodeId, keynoteId, pageIndex), destPath);
			}
			// a stop during the last file cancelled it, so no success
			if(stop){
				notifyCompete();
				return;
			}
			notifySuccess();
			return;
		} catch (NoSdcardException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Missing storage, a failed file and any other exception all end here; files finished
		// before the failure stay on disk and are skipped next run.
		notifyError(DOWNLOAD_IO_ERROR);
	}
	
	/**
	 * Students are written in one batch with createOrUpdate, so a rerun updates their rows instead
	 * of adding new ones; API failures are only printed.
	 */
	private void downloadUserInfos(int episodeId) {
		EpisodeUserList userListApi = new EpisodeUserList(episodeId);
		try {
			final EpisodeUserInfos userInfos = userListApi.syncCall(TrumanRuntime.getInstance().getCurrentActivity());
			if(userInfos != null){
				final RuntimeExceptionDao<UserInfo, Integer> userInfosDao = DbHelper.createDao(UserInfo.class);
				if(userInfos.getStudents() != null)userInfosDao.callBatchTasks(new Callable<Object>() {
					@Override
					public Object call() throws Exception {
						for(UserInfo userInfo : userInfos.getStudents()){
							userInfosDao.createOrUpdate(userInfo);
						}
						return null;
					}
				});
				userInfos.getTeacher();
			}
		} catch (ApiException e) {
			e.printStackTrace();
		} catch (RequestAbortedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored row as it is when it has keynote info. Otherwise it fetches the data and
	 * returns null when the detail is missing, its status is not 3 or meta is missing.
	 * createOrUpdate replaces a stored row that lacked keynote info, resetting its status to
	 * STATUS_START and its time. onAdd fires only when no row existed before.
	 */
	private EpisodeBean loadEpisodeInfo(int episodeId) throws RequestAbortedException, ApiException {
		EpisodeBean bean = null;
		EpisodeBean episode = episodeDao.queryForId(episodeId);
		boolean exists = false;
		if(episode != null){
			exists=true;
		}
		if (episode == null || episode.getKeynoteMetaInfo()==null) {
			GetEpisodeApi getEpisodeApi = new GetEpisodeApi(CourseLogic.COURSE_GWY, episodeId);
			Episode episodeDetail = getEpisodeApi.syncCall(TrumanRuntime.getInstance().getCurrentActivity());
			if(episodeDetail != null && 3 == episodeDetail.getStatus()){
				GetEpisodeMetaApi getEpisodeMetaApi = new GetEpisodeMetaApi(episodeId);
				EpisodeMeta meta = getEpisodeMetaApi.syncCall(TrumanRuntime.getInstance().getCurrentActivity());
				if (meta != null) {
					episodeDetail.setOfflineSize(meta.getOfflineSize());
					KeynotesMetaApi keynotesMetaApi = new KeynotesMetaApi(episodeId);
					KeynoteMeta keynoteMeta = keynotesMetaApi.syncCall(TrumanRuntime.getInstance().getCurrentActivity());
					bean = new EpisodeBean();
					bean.setEpisodeId(episodeId);
					bean.setForceNotWifi(forceNotWifi);
					bean.setStatus(EpisodeBean.STATUS_START);
					bean.setCtime(new Date());
					bean .setDetail(episodeDetail);
					bean .setMeta(meta);
					bean.setKeynoteMetaInfo(keynoteMeta);
					episodeDao.createOrUpdate(bean);
					if(!exists){
						notifyAdd();
					}
				}
			}
		} else {
			bean = episode;
		}
		return bean;
	}
	
	/**
	 * The downloader is stored in the volatile field before it starts, so stopDownload can reach
	 * the file in progress.
	 */
	private void downloadTrunk(String url, String destPath) throws Exception{
		File file = new File(destPath);
		if(file.exists()){
			return;
		} else {
			downloader = new HttpDownloader(url, destPath, speedWatcher);
			downloader.download();
		}
	}
	
	private void notifyAdd(){
		L.d(TAG, "notifyAdd "+episodeId);
		if(listener != null)
			listener.onAdd(episodeId);
	}
	
	private void notifyStart(){
		L.d(TAG, "notifyStart "+episodeId);
		if(listener != null)
			listener.onStart(episodeId);
	}
	
	private void notifyCompete(){
		if(listener != null)
			listener.onComplete(episodeId);
	}
	
	/**
	 * Success is followed by complete, so the manager drops its entry after the success broadcast.
	 */
	private void notifySuccess(){
		L.d(TAG, "notifySuccess "+episodeId);
		if(listener != null)
			listener.onSuccess(episodeId);
		notifyCompete();
	}

	/**
	 * Error is followed by complete as well, so a failed episode is no longer tracked and can be
	 * started again.
	 */
	private void notifyError(int error){
		L.e(TAG, "Download "+episodeId+" error "+error);
		if(listener != null)
			listener.onError(episodeId, error);
		notifyCompete();
	}
	
	private void notifyProgress(long currentSize, long totalSize, float speed){
		if(listener != null)
			listener.onProgress(episodeId, currentSize, totalSize, speed);
	}
	
	/**
	 * Counts only bytes received in this run; each callback's currentSize is treated as a new
	 * increment and added.
	 */
	class SpeedWatcher implements HttpDownloader.DownloadListener{
		long downloadedBytes, totalBytes, startTime = 0;

		public void watch(){
			startTime = System.currentTimeMillis();
			downloadedBytes = 0;
			// Total is the episode's offline size plus the keynote length, both taken from the
			// loaded row.
			totalBytes = episodeBean.getMetaObj().getOfflineSizeBytes() + episodeBean.getKeynoteMetaInfo().getLength();
		}

		@Override
		public void onProgress(long currentSize, long currentFileSize, long currentFileTotalSize) {
			downloadedBytes += currentSize;
			long now = System.currentTimeMillis();
			long elapseTime = now - startTime;
			float speed = 0;
			if(elapseTime > 0){
				// Bytes per second using long division before the float store. Example: 500000
				// bytes after 2000 ms gives 500000*1000/2000 = 250000.
				speed = (downloadedBytes * 1000) / elapseTime;
			}
			// The reported downloaded figure adds the size from the starting scan, while
			// totalBytes covers the whole episode.
			notifyProgress(initDownloadBytes+downloadedBytes, totalBytes, speed);
		}
	}
}
