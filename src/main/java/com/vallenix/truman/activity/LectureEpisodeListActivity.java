/*
 * Lists a lecture's episodes in two tabs, live and replay, selected by the filter string that is
 * passed to GetLectureEpisodeListApi. onCreate reads the lecture from the intent, wires the list
 * and tabs, and forces the live tab to load first. Each tab switch clears the shared episodes list
 * and the adapter and then reloads them from the server. A tap opens the live room or the offline
 * player depending on the episode status. On the replay tab, a lazily created
 * DownloadSelectFragment can be toggled over the list, and the back key closes it first.
 */
package com.vallenix.truman.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.fragment.dialog.FbAlertDialogFragment;
import com.vallenix.android.common.ui.adapter.FbListAdapter;
import com.vallenix.android.common.ui.loadmore.ListViewWithLoadMore;
import com.vallenix.android.common.util.L;
import com.vallenix.android.common.util.UIUtils;
import com.vallenix.truman.AppConfig;
import com.vallenix.truman.R;
import com.vallenix.truman.activity.base.BaseActivity;
import com.vallenix.truman.api.GetLectureEpisodeListApi;
import com.vallenix.truman.data.Episode;
import com.vallenix.truman.data.Lecture;
import com.vallenix.truman.fragment.DownloadSelectFragment;
import com.vallenix.truman.ui.adapter.EpisodeItemView;
import com.vallenix.truman.ui.bar.BackAndFinishBar;
import com.vallenix.truman.util.ActivityUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class LectureEpisodeListActivity extends BaseActivity {
    /**
     * These constants are the only values filter holds, and they also go to the API as the filter
     * argument.
     */
    private static final String REPLAY_FILTER = "replay";

    private int courseId;
    private static final String TAG = "LectureEpisodeListActivity";
	private static final String LIVE_FILTER = "live";

    @ViewId(R.id.title_bar)
	private BackAndFinishBar titleBar;
	@ViewId(R.id.lecture_header)
	private View lectureHeaderView;
	@ViewId(R.id.lecture_name)
	private TextView lectureNameView;
	@ViewId(R.id.lecture_status)
	private TextView lectureStatusView;
    @ViewId(R.id.live_tab)
    private TextView liveTab;
    @ViewId(R.id.live_underline)
    private View liveUnderlineView;
    @ViewId(R.id.replay_tab)
    private TextView replayTab;
    @ViewId(R.id.replay_underline)
    private View replayUnderlineView;
    @ViewId(R.id.download_area)
    private View downloadArea;
	@ViewId(R.id.download_container)
	private View downloadContainer;
	@ViewId(R.id.count_text)
	private TextView countView;
	@ViewId(R.id.list_view)
	private ListViewWithLoadMore listView;
    @ViewId(R.id.list_wrapper)
    private ViewGroup listWrapperView;

	protected ArrayList<Episode> episodes;
    private InnerAdapter adapter;

	private String lecturePlayStatusText;
	private int lectureId;
	private String lectureName;
	private String filter;
	private FragmentManager fragmentManager;
	private DownloadSelectFragment downloadFragment;
	private boolean isDownloadVisible;
	private Lecture lecture;

	/**
	 * Runs before onCreate, so AppConfig must already hold a course set when this activity is
	 * built; filter starts as live.
	 */
	public LectureEpisodeListActivity() {
        courseId = AppConfig.getInstance().getCourseSet().getId();
		filter = LIVE_FILTER;
		isDownloadVisible = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        readIntent();
		episodes = new ArrayList<Episode>();
		adapter = new InnerAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list view counts header rows in position, so they are subtracted; episodes
				// and the adapter are filled in step, so pos indexes both.
				int pos = position - listView.getHeaderViewsCount();
				if (pos >= 0 && pos < adapter.getItemCount()) {
					Episode episode = episodes.get(pos);
                    int status = episode.getStatus();
                    // Status 1 opens the live room and status 3 opens offline playback; any other
                    // status shows an alert that has no negative button.
                    if (status == 1) {
                        // live
                        ActivityUtils.toLive(mContextDelegate.getActivity(), episode.getId());
                    } else if (status == 3) {
                        // replay
                        ActivityUtils.toOfflinePlay(episode.getId());
                        MobclickAgent.onEvent(getActivity(), "replay");
                    } else {
                        mContextDelegate.showDialog(EnterRoomErrorAlertDialog.class);
                    }
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int
					scrollState) {
				// Checked only when scrolling stops: the header is shown when the list is empty or
				// its first visible child sits at the top edge, and hidden otherwise.
				if (scrollState == SCROLL_STATE_IDLE) {
					if(listView.getChildCount() ==0 || listView
                            .getChildAt(0).getTop() == 0) {
						lectureHeaderView.setVisibility(View.VISIBLE);
					} else {
						lectureHeaderView.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
			                     int visibleItemCount, int totalItemCount) {
			}
		});

		titleBar.setTitle(lectureName);
		lectureNameView.setText(lectureName);
		lectureStatusView.setText(lecturePlayStatusText);

        // liveTabClicked does nothing if filter is already live, which it is after the
        // constructor; setting replay first lets it select the live tab and start the first load.
        filter = REPLAY_FILTER;
        liveTabClicked(liveTab);
	}

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onEvent(getActivity(), "episode_list");
    }

    @Override
	public void onBackPressed() {
		if (isDownloadVisible) {
			hideDownload();
		} else {
    		super.onBackPressed();
		}
	}

	protected void readIntent() {
		lecture = getIntent()
				.getParcelableExtra("lecture");
		// A missing lecture or a negative id finishes the activity, and the remaining fields keep
		// their defaults.
		if (lecture == null || lecture.getId() < 0) {
			finish();
			return;
		}
		lectureId = lecture.getId();
		lectureName = lecture.getTitle();
		int lecturePlayStatus = getIntent().getIntExtra("lecture_play_status", 0);
		// lecture_play_status defaults to 0 when absent; for example 2 selects the finished text,
		// and any value other than 0, 1 or 2 selects the expired text.
		if (lecturePlayStatus == 0) {
			lecturePlayStatusText = getString(R.string.lecture_status_not_ready);
		} else if (lecturePlayStatus == 1) {
			lecturePlayStatusText = getString(R.string.lecture_status_playing);
		} else if (lecturePlayStatus == 2) {
			lecturePlayStatusText = getString(R.string.lecture_status_finished);
		} else {
			lecturePlayStatusText = getString(R.string.lecture_status_expired);
		}
	}
	
	public void downloadToggle(View view) {
        L.d(TAG, "downloadToggle");
		// The fragment is built once with the episodes list as it is at the first toggle, added
		// hidden, and then reused; fragmentManager is assigned only here, so showDownload and
		// hideDownload depend on this having run.
		if (downloadFragment == null) {
			downloadFragment = DownloadSelectFragment.newInstance(episodes);
			downloadFragment.setListener(new DownloadSelectFragment.Listener() {
                @Override
                public boolean onPrepareClose() {
                    return false;
                }

                @Override
				public void afterShow() {
					
				}
				
				@Override
				public void afterHide() {
					// Closing from inside the fragment goes through hideDownload so that
					// isDownloadVisible and the container stay in sync with it.
					hideDownload();
				}
			});
			fragmentManager = getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(R.id.download_container, downloadFragment);
			ft.hide(downloadFragment);
			// commitAllowingStateLoss lets the transaction go through even after the activity
			// state is saved, at the cost of it not being restored.
			ft.commitAllowingStateLoss();
		}

		if (isDownloadVisible) {
			hideDownload();
		} else {
			showDownload();
		}
	}
	private void showDownload() {
		isDownloadVisible = true;
		downloadContainer.setVisibility(View.VISIBLE);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.show(downloadFragment);
		ft.commitAllowingStateLoss();
	}
	private void hideDownload() {
		isDownloadVisible = false;
		downloadContainer.setVisibility(View.GONE);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.hide(downloadFragment);
		ft.commitAllowingStateLoss();
	}

	/**
	 * 由 loadData 来调用，用以初始化或刷新全部界面组件上显示的数据。
	 * @param datas 请求到的主数据。
	 * @param isAppend 当前请求是否属于翻页加载的请求。true 时不需要重置组件。
	 */
	private void updateData(List<Episode> datas, boolean isAppend) {
		// A non-append call clears both lists, so a reload replaces the previous tab's items
		// instead of adding to them.
		if (!isAppend) {
			adapter.clear();
			episodes.clear();
		}
		episodes.addAll(datas);
		adapter.appendItems(datas);
		adapter.notifyDataSetChanged();
		// The empty tip depends on the active tab: for example, an empty replay result shows the
		// replay tip, and only an unrecognised filter falls back to the generic tip.
		if (datas.size() == 0) {
			int emptyStrId = R.string.tip_empty_episodes;
			if (LIVE_FILTER == filter) {
				emptyStrId = R.string.lecture_live_empty_tip;
			} else if (REPLAY_FILTER == filter) {
				emptyStrId = R.string.lecture_replay_empty_tip;
			}
			UIUtils.showEmptyView(listWrapperView, getString(emptyStrId));
		}
		String number;
		if (LIVE_FILTER == filter) {
			number = getString(R.string.episode_live_number);
		} else {
			number = getString(R.string.episode_replay_number);
		}
		// The count shows only this batch, for example 5 replay episodes formats the replay label
		// with 5; the tab handlers blank it while a load runs.
		countView.setText(String.format(number, datas.size()));
	}

	/**
	 * 加载主数据。
	 */
	private void loadData(int page) {
		UIUtils.dismissEmptyView(listWrapperView);
		listView.setLoading(true);
        // On the replay tab the download area stays disabled while the request runs and is enabled
        // again only in onSuccess, so a download cannot start on a half-loaded list.
        if (REPLAY_FILTER.equals(filter)) {
            downloadArea.setEnabled(false);
        }

		GetLectureEpisodeListApi getLectureEpisodeListApi = new GetLectureEpisodeListApi(courseId, lectureId, filter) {
            @Override
            protected void onSuccess(List<Episode> episodeList) {
                listView.setLoading(false);
                listView.hideLoadMore();
                // Always false here, so each response replaces the list.
                updateData(episodeList, false);
                if (REPLAY_FILTER.equals(filter)) {
                    downloadArea.setEnabled(true);
                }
            }

            @Override
            protected void onFailed(ApiException e) {
                L.e(this, e);
                UIUtils.toast(mContextDelegate.getActivity(), R.string.tip_load_failed_server_error);
                // With no items yet the load-more footer is removed; otherwise only the loading
                // state is cleared and existing items stay visible.
                if (adapter.getItemCount() == 0) {
                    listView.hideLoadMore();
                } else {
                    listView.setLoading(false);
                }
            }
        };
		getLectureEpisodeListApi.call(this);
	}

    protected class InnerAdapter extends FbListAdapter<Episode> {
        public InnerAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            return new EpisodeItemView(context);
        }

        @Override
        protected void bindView(int position, View view) {
            EpisodeItemView episodeView = (EpisodeItemView) view;
            episodeView.renderEpisode(getItem(position));
        }

        @Override
        protected int getReuseId() {
            return R.id.adapter_episode;
        }
    }

    public static class EnterRoomErrorAlertDialog extends FbAlertDialogFragment {
        @Override
        protected String getMessage() {
            return getString(R.string.list_enter_room_error);
        }
        @Override
        protected String getNegativeButtonLabel() {
            return null;
        }
    }

	@Override
	protected int getLayoutId() {
		return R.layout.activity_episode_list;
	}

    public void liveTabClicked(View view) {
        // The guard makes a tap on the tab that is already active do nothing, so the list is not
        // reloaded.
        if (!filter.equals(LIVE_FILTER)) {
            liveTab.setSelected(true);
            replayTab.setSelected(false);
            liveUnderlineView.setSelected(true);
            replayUnderlineView.setSelected(false);
            // The download area is hidden but still takes up space on the live tab, and only the
            // replay tab shows it.
            downloadArea.setVisibility(View.INVISIBLE);
            countView.setText("");

            filter = LIVE_FILTER;
            reloadData();
            MobclickAgent.onEvent(getActivity(), "episode_list_live");
        }
    }

    public void replayTabClicked(View view) {
        if (!filter.equals(REPLAY_FILTER)) {
            liveTab.setSelected(false);
            replayTab.setSelected(true);
            liveUnderlineView.setSelected(false);
            replayUnderlineView.setSelected(true);
            downloadArea.setVisibility(View.VISIBLE);
            countView.setText("");

            filter = REPLAY_FILTER;
            reloadData();
            MobclickAgent.onEvent(getActivity(), "episode_list_replay");
        }
    }

    private void reloadData() {
        // Both lists are emptied and the adapter notified before the request, so the previous
        // tab's items disappear at once even if the load fails.
        episodes.clear();
        adapter.clear();
        adapter.notifyDataSetChanged();
        loadData(0);
    }
}
