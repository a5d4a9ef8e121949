/*
 * Lets the user pick episodes from a list and queues the picked ones for download. onCreate turns
 * the episodes passed through newInstance into DataItem rows, marking those already stored in the
 * EpisodeBean table. afterViewsInflate wires the title bar, the download button and InnerAdapter.
 * Each checkbox change recounts the checked rows and enables the button only when at least one is
 * checked. Pressing it checks network and Wi-Fi first; then startDownload hands every checked row
 * to TrumanRuntime and reports to the Listener through hide.
 */
package com.vallenix.truman.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.vallenix.android.common.DeviceConfig;
import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.android.common.ui.adapter.FbListAdapter;
import com.vallenix.truman.R;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.data.Episode;
import com.vallenix.truman.datasource.DbHelper;
import com.vallenix.truman.table.EpisodeBean;
import com.vallenix.truman.ui.adapter.EpisodeDownloadItemView;
import com.vallenix.truman.ui.bar.BackAndFinishBar;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class DownloadSelectFragment extends BaseFragment {

    private static final String KEY_EPISODES = "episodes";

    @ViewId(R.id.download_select_titlebar)
    private BackAndFinishBar titleBar;
    @ViewId(R.id.download_select_btn)
    private Button downloadBtn;
    @ViewId(R.id.download_select_list)
    private ListView downloadList;

    private InnerAdapter adapter;

    private Listener listener;

    /**
     * Rows shown by the adapter, one per episode and in the same order; the checkbox listener,
     * startDownload and updateList all read this one list.
     */
    private ArrayList<EpisodeDownloadItemView.DataItem> downloadItems;

    /**
     * Number of checked rows, recomputed from scratch on every checkbox change so it cannot drift
     * from the real state.
     */
    private int selectedCount = 0;

    private ArrayList<Episode> episodes;

    /**
     * Shared by every row view, set in both newView and bindView, so any checkbox toggle updates
     * the count and the button.
     */
    private EpisodeDownloadItemView.StatusListener checkboxListener =
            new EpisodeDownloadItemView.StatusListener() {
                @Override
                public void onStatusChanged(EpisodeDownloadItemView view) {
                    // Recounting instead of adding or subtracting one avoids double counting when
                    // a recycled view fires again; e.g. three rows with two checked gives 2 and an
                    // enabled button.
                    selectedCount = 0;
                    for (EpisodeDownloadItemView.DataItem item : downloadItems) {
                        if (item.isChecked()) {
                            selectedCount++;
                        }
                    }
                    renderDownloadBtn();
                }
            };

    /**
     * Episodes travel in the arguments Bundle as a parcelable list so onCreate can read them back
     * under KEY_EPISODES.
     */
    public static DownloadSelectFragment newInstance(ArrayList<Episode> episodes) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(KEY_EPISODES, episodes);
        DownloadSelectFragment fragment = new DownloadSelectFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            episodes = bundle.getParcelableArrayList(KEY_EPISODES);
        }
        RuntimeExceptionDao<EpisodeBean, Integer> downloadDao =
                DbHelper.createDao(EpisodeBean.class);
        downloadItems = new ArrayList<EpisodeDownloadItemView.DataItem>();
        for (Episode e : episodes) {
            EpisodeDownloadItemView.DataItem item = new EpisodeDownloadItemView.DataItem(e);
            // Looks up the download table by the episode id; a row found there means the episode
            // is already downloaded or queued.
            EpisodeBean downloadInfo = downloadDao.queryForId(e.getId());
            // episodes already in the download table get status 2
            if (downloadInfo != null) {
                item.setStatus(EpisodeDownloadItemView.DataItem.STATUS_EXISTS);
            }
            downloadItems.add(item);
        }
    }

    @Override
    protected View innerCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_donwload_select, container, false);
    }

    @Override
    protected void afterViewsInflate() {
        super.afterViewsInflate();
        titleBar.setDelegate(new BackAndFinishBar.BackAndFinishBarDelegate() {
            @Override
            public void onRightClick() {

            }

            @Override
            public boolean onLeftClick() {
                // The Listener may claim the back press by returning true from onPrepareClose;
                // only when it does not does the fragment call hide itself.
                boolean handled = false;
                if (listener != null) {
                    handled = listener.onPrepareClose();
                }
                if (!handled) {
                    hide();
                }
                // Always reports the click as consumed, whether or not the Listener handled it.
                return true;
            }
        });
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without any network a plain notice is shown and nothing is queued.
                if (!DeviceConfig.getInstance().isNetworkAvailable()) {
                    NoNetworkDialog dialog = new NoNetworkDialog(getActivity());
                    dialog.show();
                } else {
                    // On a network that is not Wi-Fi, NoWifiDialog asks first; its confirm button
                    // calls startDownload(true).
                    if (!DeviceConfig.getInstance().isWifiAvailable()) {
                        NoWifiDialog dialog = new NoWifiDialog(getActivity());
                        dialog.show();
                    } else {
                        startDownload(false);
                    }
                }
            }
        });
        adapter = new InnerAdapter(getActivity());
        adapter.setItems(downloadItems);
        downloadList.setAdapter(adapter);
        // Sets the button state before any checkbox has fired; with nothing checked yet it starts
        // disabled.
        renderDownloadBtn();
        updateList();
    }

    /**
     * Every checked row is marked queued and passed to TrumanRuntime, with forceNoWifi deciding
     * whether a download may go over a non-Wi-Fi network. The list is then refreshed so rows show
     * their new status, and hide notifies the Listener.
     */
    public void startDownload(boolean forceNoWifi) {
        for (int i = 0; i < downloadItems.size(); i++) {
            EpisodeDownloadItemView.DataItem item = downloadItems.get(i);
            if (item.isChecked()) {
                item.setStatus(EpisodeDownloadItemView.DataItem.STATUS_QUEUED);
                ((TrumanRuntime) TrumanRuntime.getInstance()).startDownload(item.getEpisode(),
                        forceNoWifi);
            }
        }
        updateList();
        hide();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Logs an analytics event each time the fragment starts, not just on first creation.
        MobclickAgent.onEvent(getActivity(), "episode_list_download");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only notifies the Listener; any actual showing is left to the caller's afterShow.
     */
    public void show() {
        if (listener != null) {
            listener.afterShow();
        }
    }

    /**
     * Only notifies the Listener; called after a download starts and on back when onPrepareClose
     * returns false.
     */
    public void hide() {
        if (listener != null) {
            listener.afterHide();
        }
    }

    /**
     * Re-hands the rows to the adapter and redraws, so status changes made on the DataItems become
     * visible.
     */
    private void updateList() {
        adapter.setItems(downloadItems);
        adapter.notifyDataSetChanged();
    }

    public class InnerAdapter extends FbListAdapter<EpisodeDownloadItemView.DataItem> {

        public InnerAdapter(Context context) {
            super(context);
        }

        @Override
        protected int getReuseId() {
            return R.layout.adapter_episode;
        }

        @Override
        protected View newView(LayoutInflater inflater, View convertView, ViewGroup parent) {
            EpisodeDownloadItemView view = new EpisodeDownloadItemView(DownloadSelectFragment.this.getActivity());
            view.setStatusListener(checkboxListener);
            return view;
        }

        @Override
        protected void bindView(int position, View view) {
            EpisodeDownloadItemView v = (EpisodeDownloadItemView) view;
            v.setStatusListener(checkboxListener);
            v.render(getItem(position));
        }
    }

    /**
     * The button is enabled only while selectedCount is above zero.
     */
    public void renderDownloadBtn() {
        if (selectedCount == 0) {
            downloadBtn.setEnabled(false);
        } else {
            downloadBtn.setEnabled(true);
        }
    }

    /**
     * Static because it needs nothing from the fragment; its single button just dismisses it.
     */
    private static class NoNetworkDialog extends AlertDialog {

        protected NoNetworkDialog(Context context) {
            super(context);
            setMessage(context.getString(R.string.network_not_available));
            setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            NoNetworkDialog.this.dismiss();
                        }
                    });
        }
    }

    /**
     * A non-static inner class so its confirm button can call the enclosing fragment's
     * startDownload.
     */
    private class NoWifiDialog extends AlertDialog {

        protected NoWifiDialog(Context context) {
            super(context);
            setMessage(context.getString(R.string.download_no_wifi));
            setButton(DialogInterface.BUTTON_POSITIVE,
                    context.getString(R.string.download_no_wifi_download),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startDownload(true);
                        }
                    });
            setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            NoWifiDialog.this.dismiss();
                        }
                    });
        }
    }

    /**
     * Implemented by the host to learn when the selector shows or hides. onPrepareClose returns
     * true to take over the back action.
     */
    public interface Listener {
        public void afterShow();

        public void afterHide();

        public boolean onPrepareClose();
    }
}
