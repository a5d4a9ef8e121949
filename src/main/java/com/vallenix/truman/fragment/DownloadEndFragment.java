/*
 * Lists finished episodes and lets the user play or delete them. The list is read once from the
 * database in onActivityCreated, newest ctime first, and afterwards grows only through
 * download-success broadcasts, which add the episode at the top unless it is already shown.
 * Tapping a row or choosing Open starts offline play, while Delete asks TrumanRuntime to remove
 * the download and drops the row. The receiver is registered on start and kept until the fragment
 * is destroyed, so it also hears successes while stopped.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.ui.loadmore.ListViewWithLoadMore;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.R;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.datasource.DbHelper;
import com.vallenix.truman.table.EpisodeBean;
import com.vallenix.truman.ui.adapter.DownloadAdapter;
import com.vallenix.truman.ui.adapter.DownloadItemView.DownloadItem;
import com.vallenix.truman.util.ActivityUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class DownloadEndFragment extends BaseFragment {
	private final static String TAG = "DownloadEndFragment";
	@ViewId(R.id.list_load_more)
    private ListViewWithLoadMore listView;
	private DownloadAdapter adapter;
	private LinkedList<DownloadItem> downloadItems;
	private RuntimeExceptionDao<EpisodeBean, Integer> downloadDao;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d(TAG, "onCreate");
		downloadDao = DbHelper.createDao(EpisodeBean.class);
	}
	
	@Override
	protected View innerCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_download_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		L.d(TAG, "onActivityCreated");
		
		// The same list object is kept for the fragment's life; loadData clears and refills it
		// rather than replacing it.
		downloadItems = new LinkedList<DownloadItem>();
		adapter = new DownloadAdapter(getActivity());
		adapter.setItems(downloadItems);
		listView.setAdapter(adapter);
		listView.setLoading(false);
		listView.hideLoadMore();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position counts list headers, so they are subtracted before indexing
				// downloadItems; clicks on headers or past the last row fall outside the range and
				// are ignored.
				position -= listView.getHeaderViewsCount();
				if (position < 0 || position >= adapter.getItemCount()) {
					return;
				}
				DownloadItem item = downloadItems.get(position);
				ActivityUtils.toOfflinePlay(item.getEpisodeId());
				MobclickAgent.onEvent(getActivity(), "offline_play");
			}
		});
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Ids 1 and 2 are the cases handled in onContextItemSelected; every row gets both
				// items, Open first.
				menu.add(0, 1, 0, R.string.menu_item_open);
				menu.add(0, 2, 1, R.string.menu_item_delete);
			}
		});
		// Loaded only here, not on each start, so later additions arrive through downloadReceiver.
		loadData();
		updateList();
	}

	@Override
	public void onStart() {
		super.onStart();
		L.d(TAG, "onStart");
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.download.success");
		// One registration at a time: it stays while stopped and goes in onDestroy.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadReceiver, filter);
		MobclickAgent.onEvent(getActivity(), "download_end");
	}
	
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int episodeId = intent.getIntExtra("key.episode.id", 0);
			if ("action.download.success".equals(action)) {
				// This check keeps an episode from appearing twice when its success is broadcast
				// after it was already loaded or added.
				boolean has = false;
				for (DownloadItem item : downloadItems) {
					if (item.getEpisodeId() == episodeId) {
						has = true;
						break;
					}
				}
				if (!has) {
					EpisodeBean bean = downloadDao.queryForId(episodeId);
					// Put first to keep the newest-first order of loadData.
					downloadItems.offerFirst(new DownloadItem(bean));
					updateList();
				}
			}
		}
	};
	
	private void loadData() {
		QueryBuilder<EpisodeBean, Integer> builder = downloadDao.queryBuilder();
		try {
			// On a query failure the cleared list stays empty or partly filled.
			downloadItems.clear();
			// 2: download complete
			List<EpisodeBean> episodeBeans = builder.orderBy("ctime", false).where()
					.eq("status", EpisodeBean.STATUS_END).query();
			for (EpisodeBean bean : episodeBeans) {
				downloadItems.add(new DownloadItem(bean));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		L.d(TAG, "onDestroy");
		// The registration made in onStart ends here rather than on stop.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadReceiver);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handeld = false;
		switch (item.getItemId()) {
		// 打开
		case 1:
			ActivityUtils.toOfflinePlay(getEpisodeId(item));
			handeld = true;
			break;
		// 删除
		case 2:
			// The runtime deletes first; then the first matching row is removed and the loop ends
			// at once so the iterator is not used after the change.
			int episodeId = getEpisodeId(item);
			TrumanRuntime runtime = (TrumanRuntime) TrumanRuntime.getInstance();
			runtime.deleteDownload(episodeId);
			for (DownloadItem downloadItem : downloadItems) {
				if (episodeId == downloadItem.getEpisodeId()) {
					downloadItems.remove(downloadItem);
					updateList();
					break;
				}
			}
			handeld = true;
			MobclickAgent.onEvent(getActivity(), "download_end_delete");
			break;
		default:
			L.w(TAG, "Illegal menu item id: " + item.getItemId());
			break;
		}
		return handeld;
	}
	
	private int getEpisodeId(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The raw menu position is passed to the list view, which resolves it through its own
		// adapter, so no header offset is subtracted here, unlike onItemClick.
		DownloadItem downloadItem = (DownloadItem) listView.getItemAtPosition(info.position);
		return downloadItem.getEpisodeId();
	}
	
	private void updateList() {
		// An empty list shows the no-data message; both branches notify the adapter.
		if (downloadItems.size() == 0) {
			adapter.setItems(downloadItems);
			adapter.notifyDataSetChanged();
			showEmptyView(getResources().getString(R.string.download_end_no_data));
		} else{
			dismissEmptyView();
			adapter.setItems(downloadItems);
			adapter.notifyDataSetChanged();
		}
	}
}
