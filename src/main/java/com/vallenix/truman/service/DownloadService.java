/*
 * Gives the app access to the EpisodeDownloadManager singleton in two ways. Bound clients get this
 * instance through DownloadBinder and call its methods directly. Started clients send intents
 * whose KEY_COMMAND extra selects the same operations. Every method only forwards to the manager,
 * so download state lives there and not in the service. onStartCommand reads the extras each
 * command needs and ignores unknown commands.
 */
package com.vallenix.truman.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.vallenix.truman.data.Episode;
import com.vallenix.truman.logic.download.episode.EpisodeDownloadManager;

public class DownloadService extends Service {

	/**
	 * Created with the service and returned from every onBind, so all bound clients share it.
	 */
	private DownloadBinder mBinder = new DownloadBinder();
	
	public class DownloadBinder extends Binder
	{
	  public DownloadService getService() 
	  { 
		  return DownloadService.this; 
	  }
	}
	
	// intent command.
	public static final String KEY_COMMAND = "command";
	public static final String KEY_EPISODE_ID = "episode_id";
	public static final String KEY_EPISODE_DETAIL = "episode_detail";
	public static final String KEY_RESUME_FORCE = "resume_force";
	public static final String KEY_FORCE_NOT_WIFI = "force_not_wifi";
	public static final String COMMAND_RESUME_ALL = "resume.all";
	public static final String COMMAND_KILL = "kill";
	public static final String COMMAND_DOWNLOAD = "download";
	public static final String COMMAND_PAUSE = "pause";
	public static final String COMMAND_DELETE = "delete";

	private EpisodeDownloadManager downloadManager;
	
	public DownloadService() {
		// The manager is fetched once per service instance; the service holds no other state.
		downloadManager = EpisodeDownloadManager.getInstance();
	}
	
	public void startDownload(int episodeId, boolean forceNotWifi) {
		downloadManager.start(episodeId, forceNotWifi);
	}
	
	public void startDownload(Episode episode, boolean forceNotWifi) {
		downloadManager.start(episode, forceNotWifi);
	}
	
	public void pauseDownload(int episodeId) {
		downloadManager.pause(episodeId);
	}
	
	public void resumeDownload(int episodeId) {
		downloadManager.resume(episodeId);
	}
	
	public void deleteDownload(int episodeId) {
		downloadManager.delete(episodeId);
	}
	
	public void resumeAllDownload(boolean force) {
		downloadManager.resumeAll(force);
	}
	
	public void stopAllDownload() {
		downloadManager.stopAll();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The intent must carry a KEY_COMMAND extra, since each branch calls equals on it.
		String cmd = intent.getStringExtra(KEY_COMMAND);
		if (cmd.equals(COMMAND_RESUME_ALL)) {
			resumeAllDownload(intent.getBooleanExtra(KEY_RESUME_FORCE, false));
		} else if (cmd.equals(COMMAND_KILL)) {
			stopAllDownload();
			// Stops all downloads before the service stops itself.
			stopSelf();
		} else if (cmd.equals(COMMAND_DOWNLOAD)) {
			Episode episode = intent.getParcelableExtra(KEY_EPISODE_DETAIL);
			int episodeId = intent.getIntExtra(KEY_EPISODE_ID, 0);
			boolean forceNotWifi = intent.getBooleanExtra(KEY_FORCE_NOT_WIFI, false);
			// A full Episode parcel takes precedence over KEY_EPISODE_ID; an id of 0, which is the
			// default when the extra is absent, or below starts nothing.
			if (episode != null) {
				startDownload(episode, forceNotWifi);
			} else if (episodeId > 0) {
				startDownload(episodeId, forceNotWifi);
			}
		} else if (cmd.equals(COMMAND_PAUSE)) {
			int episodeId = intent.getIntExtra(KEY_EPISODE_ID, 0);
			if (episodeId > 0) {
				pauseDownload(episodeId);
			}
		} else if (cmd.equals(COMMAND_DELETE)) {
			int episodeId = intent.getIntExtra(KEY_EPISODE_ID, 0);
			if (episodeId > 0) {
				deleteDownload(episodeId);
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// unless start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

}
