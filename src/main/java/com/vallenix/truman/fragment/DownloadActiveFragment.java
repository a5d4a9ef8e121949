/*
 * Shows the episodes still downloading, waiting or paused, and keeps that list in step with the
 * download engine. On each resume the list is rebuilt from the database, with each row's status
 * taken from EpisodeDownloadManager and its byte count from EpisodeChunkManager, and a local
 * broadcast receiver is registered, then unregistered on pause. Row buttons and the long-press
 * menu both lead to startDownload, pauseDownload and deleteDownload, which call TrumanRuntime and
 * then patch the matching DownloadItem in place. Broadcasts from the download side update status,
 * progress and speed, add new rows at the top and drop finished ones, and every change ends in
 * updateList.
 */
package com.vallenix.truman.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.actionbarsherlock.view.MenuItem;
import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.ui.loadmore.ListViewWithLoadMore;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.R;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.constant.UIConst;
import com.vallenix.truman.datasource.DbHelper;
import com.vallenix.truman.exception.NoSdcardException;
import com.vallenix.truman.logic.download.episode.EpisodeChunkManager;
import com.vallenix.truman.logic.download.episode.EpisodeDownloadManager;
import com.vallenix.truman.table.EpisodeBean;
import com.vallenix.truman.ui.adapter.DownloadAdapter;
import com.vallenix.truman.ui.adapter.DownloadAdapter.Listener;
import com.vallenix.truman.ui.adapter.DownloadItemView.DownloadItem;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DownloadActiveFragment extends BaseFragment {
	private final static String TAG = "DownloadActiveFragment";
	
    @ViewId(R.id.list_load_more)
    private ListViewWithLoadMore listView;
	private DownloadAdapter adapter;
	/**
	 * Rows in display order, newest first; loadDownloadData swaps in a new list object, so
	 * updateList must hand the current one to the adapter each time.
	 */
	private LinkedList<DownloadItem> downloadItems;
	private HashMap<Integer, DownloadItem> downloadItemsMap;
	private RuntimeExceptionDao<EpisodeBean, Integer> downloadDao;
	/**
	 * Milliseconds of the last progress-driven refresh; it stays 0 until the first one, so the
	 * first progress broadcast always refreshes.
	 */
	private long mLastUpdateTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d(TAG, "onResume");
		// Used by loadDownloadData and by the add broadcast; created here so it exists before
		// onResume runs.
		downloadDao = DbHelper.createDao(EpisodeBean.class);
	}

	@Override
	protected View innerCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_download_list, container, false);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Row buttons reach the same helpers as the context menu; only the analytics event names
		// differ, and delete logs no event on this path.
		adapter = new DownloadAdapter(getActivity(), new Listener() {
			
			@Override
			public void start(int episodeId) {
				startDownload(episodeId);
				MobclickAgent.onEvent(getActivity(), "download_active_click_start");
			}
			
			@Override
			public void pause(int episodeId) {
				pauseDownload(episodeId);
				MobclickAgent.onEvent(getActivity(), "download_active_click_pause");

			}
			
			@Override
			public void delete(int episodeId) {
				deleteDownload(episodeId);
			}
		});
		// Starts empty; onResume fills it through loadDownloadData.
		downloadItems = new LinkedList<DownloadItem>();
		adapter.setItems(downloadItems);
		listView.setAdapter(adapter);
		listView.setLoading(false);
		// All rows come from one query, so loading is switched off and the load-more footer is
		// hidden.
		listView.hideLoadMore();
		
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
				// The ids added here must match the cases in onContextItemSelected: 4 pause, 3
				// start, 5 delete. Any other status gets only Delete, which sits last because of
				// its order value 1.
				DownloadItem item = (DownloadItem) listView.getItemAtPosition(position);
				// 1: downloading, 3: waiting, 0: paused
				if (EpisodeBean.STATUS_START == item.getStatus() || EpisodeBean.STATUS_WAIT == item.getStatus()) {
					menu.add(0, 4, 0, R.string.menu_item_download_pause);
				} else if (item.getStatus() == EpisodeBean.STATUS_PAUSE) {
					menu.add(0, 3, 0, R.string.menu_item_download_start);
				}
				menu.add(0, 5, 1, R.string.menu_item_delete);
			}
		});

	}
	
	// 删除下载
	private void deleteDownload(int episodeId) {
		L.d(TAG, "delete episodeId:" + episodeId);
		// The runtime removes the download first; then only the first row with this id is dropped,
		// and the break ends the loop right after the removal so the for-each iterator is not
		// advanced over a changed list.
		TrumanRuntime runtime = (TrumanRuntime) TrumanRuntime.getInstance();
		runtime.deleteDownload(episodeId);
		for (DownloadItem item : downloadItems) {
			if (item.getEpisodeId() == episodeId) {
				downloadItems.remove(item);
				updateList();
				break;
			}
		}
	}
	
	// 暂停下载
	private void pauseDownload(int episodeId) {
		L.d(TAG, "pause episodeId:" + episodeId);
		TrumanRuntime runtime = (TrumanRuntime) TrumanRuntime.getInstance();
		runtime.pauseDownload(episodeId);

		// Every row with this id is marked paused locally right away, without waiting for a
		// broadcast from the download side.
		for (DownloadItem item : downloadItems) {
			if (item.getEpisodeId() == episodeId) {
				item.setStatus(EpisodeBean.STATUS_PAUSE);
				updateList();
			}
		}
	}
	
	// 下载
	private void startDownload(int episodeId) {
		L.d(TAG, "start episodeId:" + episodeId);
		TrumanRuntime runtime = (TrumanRuntime) TrumanRuntime.getInstance();
		runtime.startDownload(episodeId);

		// The row shows as downloading at once; later wait or start broadcasts overwrite it with
		// the engine's status.
		for (DownloadItem item : downloadItems) {
			if (item.getEpisodeId() == episodeId) {
				item.setStatus(EpisodeBean.STATUS_START);
				updateList();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		L.d(TAG, "onResume");
		// Data is reloaded before updateList rebinds the adapter; broadcasts sent while paused
		// were missed, so this reload is what brings the list back in sync.
		loadDownloadData();
		updateList();
		registerDownloadReciever();
		MobclickAgent.onEvent(getActivity(), "download_active");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		L.d(TAG, "onPause");
		// Pairs with the registration in onResume, so at most one registration is live at a time.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// A menu position beyond the list returns false, leaving the event unhandled.
		if (info.position >= listView.getCount()) {
			return false;
		}
		DownloadItem downloadItem = (DownloadItem) listView.getItemAtPosition(info.position);
		int episodeId = downloadItem.getEpisodeId();
		boolean handled = false;
		// Ids are those added in the context menu listener: 4 pause, 3 start, 5 delete.
		switch (item.getItemId()) {
		// 暂停
		case 4:
			pauseDownload(episodeId);
			handled = true;
			MobclickAgent.onEvent(getActivity(), "download_active_menu_pause");
			break;
		// 下载
		case 3:
			startDownload(episodeId);
			handled = true;
			MobclickAgent.onEvent(getActivity(), "download_active_menu_start");
			break;
			
		// 删除
		case 5:
			deleteDownload(episodeId);
			handled = true;
			MobclickAgent.onEvent(getActivity(), "download_active_delete");
			break;
		default:
			L.w(TAG, "Illegal menu item id: " + item.getItemId());
			break;
		}
		return handled;
	}
	
	private void registerDownloadReciever() {
		IntentFilter filter = new IntentFilter();
		// Each action registered here has a branch in downloadReceiver.
		filter.addAction("action.download.add");
		filter.addAction("action.download.wait");
		filter.addAction("action.download.start");
		filter.addAction("action.download.progress");
		filter.addAction("action.download.error");
		filter.addAction("action.download.success");
		filter.addAction("action.download.stop");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, filter);
	}
	
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int episodeId = intent.getIntExtra("key.episode.id", 0);
			
			// Progress arrives often, so only the other actions are logged.
			if (!"action.download.progress".equals(action)) {
				L.d(TAG, String.format("downloadReceiver action:%s, episodeId:%s", action, episodeId));
			}
			
			if (action.equals("action.download.add")) {
				// A new download is read from the database, shown as waiting and put first,
				// matching the newest-first order of loadDownloadData.
				EpisodeBean bean = downloadDao.queryForId(episodeId);
				bean.setStatus(EpisodeBean.STATUS_WAIT);
				downloadItems.offerFirst(new DownloadItem(bean));
				updateList();
			} else if (action.equals("action.download.error")) {
				updateStatus(episodeId, EpisodeBean.STATUS_PAUSE);
			} else if (action.equals("action.download.progress")) {
				// Bytes and speed are stored on every broadcast, but the adapter is refreshed at
				// most once per ADAPTER_UPDATE_MIN_INTERVAL_TIME, so the next refresh still shows
				// the latest numbers.
				long downloadedBytes = intent.getLongExtra("key.episode.download.downloadedBytes", 0L);
				float speed = intent.getFloatExtra("key.episode.download.speed", 0.0f);
				for (DownloadItem item : downloadItems) {
					if (item.getEpisodeId() == episodeId) {
						item.setDownloadedBytes(downloadedBytes);
						item.setSpeed(speed);
						if (shouldUpdate()) {
							updateList();
						}
						break;
					}
				}
			} else if (action.equals("action.download.success")) {
				// A finished episode leaves this list; DownloadEndFragment adds it on the same
				// broadcast.
				for (DownloadItem item : downloadItems) {
					if (item.getEpisodeId() == episodeId) {
						downloadItems.remove(item);
						updateList();
						break;
					}
				}
			} else if (action.equals("action.download.stop")) {
				// Stop and error both leave the row paused with its speed cleared, so its menu
				// offers Start again.
				updateStatus(episodeId, EpisodeBean.STATUS_PAUSE);
			} else if (action.equals("action.download.wait")) {
				updateStatus(episodeId, EpisodeBean.STATUS_WAIT);
			} else if (action.equals("action.download.start")) {
				updateStatus(episodeId, EpisodeBean.STATUS_START);
			}
		}
	};
	
	private void loadDownloadData() {
		// Only downloading (1), waiting (3) and paused (0) rows are read, newest ctime first. Each
		// row's status is then replaced by the download manager's value.
		QueryBuilder<EpisodeBean, Integer> builder = downloadDao.queryBuilder();
		ArrayList<Integer> statuses = new ArrayList<Integer>();
		statuses.add(EpisodeBean.STATUS_START);
		statuses.add(EpisodeBean.STATUS_WAIT);
		statuses.add(EpisodeBean.STATUS_PAUSE);
		// A fresh list replaces the old one, dropping rows that no longer match the query;
		// updateList later hands it to the adapter.
		downloadItems = new LinkedList<DownloadItem>();
		try {
			List<EpisodeBean> episodeBeans = builder.orderBy("ctime", false).where().in("status", statuses).query();
			for (EpisodeBean bean : episodeBeans) {
				EpisodeChunkManager manager = new EpisodeChunkManager(bean.getEpisodeId());
				try {
					// scan runs before getSize is read as the downloaded byte count; without an SD
					// card the error is logged and the row is still listed.
					manager.scan();
				} catch (NoSdcardException e) {
					e.printStackTrace();
				}
				// 用下载框架提供的状态，而不是内存BEAN的。
				int status = EpisodeDownloadManager.getInstance().getStatus(bean.getEpisodeId());
				L.d(TAG, String.format("Load data epsodeId:%d, status:%d", bean.getEpisodeId(), status));
				bean.setStatus(status);
				DownloadItem item = new DownloadItem(bean);
				item.setDownloadedBytes(manager.getSize());
				downloadItems.add(item);
			}
		} catch (SQLException e) {
			// On a query failure the list stays empty or holds only the rows added before the
			// error.
			e.printStackTrace();
		}
	}

	private void updateList() {
		// Both branches rebind the list because loadDownloadData may have replaced it; an empty
		// list shows the no-data message instead of rows.
		if (downloadItems.size() == 0) {
			adapter.setItems(downloadItems);
			adapter.notifyDataSetChanged();
			showEmptyView(getResources().getString(R.string.download_active_no_data));
		} else{
			dismissEmptyView();
			adapter.setItems(downloadItems);
			adapter.notifyDataSetChanged();
		}
	}
	
	private void updateStatus(int episodeId, int status) {
		// Only the first matching row changes; speed is zeroed until a later progress broadcast
		// sets it again.
		for (DownloadItem item : downloadItems) {
			if (item.getEpisodeId() == episodeId) {
				item.setStatus(status);
				item.setSpeed(0f);
				updateList();
				break;
			}
		}
	}
	
	private boolean shouldUpdate() {
		// Strictly greater than the interval. Example: with mLastUpdateTime at 0, the first call
		// compares the current epoch time against the interval, returns true and stores now; calls
		// right after return false until the interval has passed.
		boolean update = System.currentTimeMillis() - mLastUpdateTime > UIConst.ADAPTER_UPDATE_MIN_INTERVAL_TIME;
		if (update) {
			mLastUpdateTime = System.currentTimeMillis();
		}
		return update;
	}
}
