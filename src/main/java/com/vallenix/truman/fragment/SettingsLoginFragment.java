/*
 * Settings panel for a logged-in user: shows the account, logs out on demand, opens nickname
 * editing and handles app updates. renderVersionStatus compares the stored Version with the app's
 * version. Tapping the version row shows UpdateVersionDialog, whose positive button broadcasts
 * "action.version.download". versionUpdateReceiver then calls downloadNewVersion, which installs
 * an existing APK or enqueues a download. downloadCompleteReceiver installs once the matching
 * download id completes. Both receivers live from onCreate to onDestroy.
 */
package com.vallenix.truman.fragment;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.truman.AppConfig;
import com.vallenix.truman.R;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.activity.NickActivity;
import com.vallenix.truman.data.Version;
import com.vallenix.truman.datasource.FileStore;
import com.vallenix.truman.datasource.PrefStore;
import com.vallenix.truman.fragment.dialog.AlertDialogFragment;
import com.vallenix.truman.logic.UserLogic;
import com.vallenix.truman.util.VersionUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class SettingsLoginFragment extends BaseFragment{

	@ViewId(R.id.setting_logout)
	private View logoutView;
	@ViewId(R.id.setting_account)
	private TextView accountView;
	@ViewId(R.id.setting_nick_item)
	private View nickItem;
	@ViewId(R.id.setting_item_version)
	private View versionItem;
	@ViewId(R.id.version_new_tip)
	private View versionNewTip;
	@ViewId(R.id.version_status)
	private TextView versionStatus;
	
	/**
	 * Id of the download this fragment enqueued, 0 until one is enqueued; completion broadcasts
	 * for any other id are ignored.
	 */
	private long currDownloadId = 0;
	/**
	 * Path of the APK to install, set by downloadNewVersion and read by installApk.
	 */
	private String apkPath = "";
	
	private View.OnClickListener itemClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Both rows share one listener and are told apart by view id; any other id does
			// nothing.
			switch(v.getId()) {
			case R.id.setting_nick_item:
				Intent intent = new Intent(getActivity(), NickActivity.class);
				startActivity(intent);
				break;
			case R.id.setting_item_version:
				showDownloadDialog();
				break;
			default:
				break;
			}
		}
	};
	
	private BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				if(completeDownloadId == currDownloadId) {
					// 响应我们的下载完成事件
					installApk();
				}
			}
		}
	};

	private BroadcastReceiver versionUpdateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if("action.version.download".equals(intent.getAction())) {
				downloadNewVersion();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter("action.version.download");
		// Registered here and released in onDestroy, so both receivers stay active for the
		// fragment's whole life, not only while it is visible.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(versionUpdateReceiver, filter);
		registerDownloadReceiver();
	}
	
	protected View innerCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_login, container, false);
        return view;
	}

	protected void afterViewsInflate() {
		super.afterViewsInflate();
		accountView.setText(UserLogic.getInstance().getUserAccount());
		logoutView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "settings_login_click_logout");
				UserLogic.getInstance().logout();
			}
		});
		nickItem.setOnClickListener(itemClickListener);
		versionItem.setOnClickListener(itemClickListener);
		renderVersionStatus();
	}
	
	@Override
    public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onEvent(getActivity(), "settings_login");
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(versionUpdateReceiver);
		unregisterDownloadReceiver();
	}
	
	private void renderVersionStatus() {
		// Reset to hidden each time, so the tip shows only when the check below finds a newer
		// stored version.
		versionNewTip.setVisibility(View.INVISIBLE);
		Version version = PrefStore.getInstance().getVersion();
		// With no stored version info, the app's own version string is shown. Otherwise, a
		// positive compareVersion of the stored version against AppConfig's version shows the
		// old-version text and the tip.
		if(version == null) {
			versionStatus.setText(AppConfig.getVersion());
		}else{
			if(VersionUtils.compareVersion(version.getCurrent(), AppConfig.getVersion()) > 0) {
				versionStatus.setText(R.string.settings_version_old);
				versionNewTip.setVisibility(View.VISIBLE);
			}else{
				versionStatus.setText(R.string.settings_version_curr);
			}
		}
	}
	
	private void showDownloadDialog() {
		Version version = PrefStore.getInstance().getVersion();
		// Does nothing when no version info is stored or when the same newer-version test as
		// renderVersionStatus fails.
		if(version == null) {
			return;
		}
		if(VersionUtils.compareVersion(version.getCurrent(), AppConfig.getVersion()) > 0) {
			getFbActivity().getContextDelegate().showDialog(UpdateVersionDialog.class);
		}
	}
	
	private void downloadNewVersion() {
		Version version = PrefStore.getInstance().getVersion();
		if(version == null) {
			return;
		}
		// The newer-version test is repeated because this runs from a broadcast, not directly from
		// the dialog.
		if(VersionUtils.compareVersion(version.getCurrent(), AppConfig.getVersion()) > 0) {
			// The path is derived from the download URL, so an APK already fetched from the same
			// URL is installed instead of being downloaded again.
			apkPath = FileStore.getApkPath(version.getUrl());
			File apkFile = new File(apkPath);
			if(apkFile.exists()) {
				// 直接安装
				installApk();
			}else{
				DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(version.getUrl()));
				// Downloads straight to apkPath, the same path installApk later reads.
				request.setDestinationUri(Uri.fromFile(new File(apkPath)));
				// Kept so downloadCompleteReceiver can pick this download's completion out of all
				// download-complete broadcasts.
				currDownloadId = dm.enqueue(request);
			}
		}
	}
	
	private void registerDownloadReceiver() {
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Registered on the activity rather than the local manager, because DownloadManager sends
		// ACTION_DOWNLOAD_COMPLETE as a system broadcast.
		getActivity().registerReceiver(downloadCompleteReceiver, filter);
	}
	
	private void unregisterDownloadReceiver() {
		getActivity().unregisterReceiver(downloadCompleteReceiver);
	}
	
	private void installApk() {
		((TrumanRuntime) TrumanRuntime.getInstance()).installApk(apkPath);
	}
	
	/**
	 * Confirmation dialog; its positive button does not call this fragment directly but sends the
	 * local broadcast that versionUpdateReceiver turns into downloadNewVersion.
	 */
	public static class UpdateVersionDialog extends AlertDialogFragment {

		protected String getMessage() {
			return getString(R.string.settings_version_update_message);
		}
		
		@Override
		protected void onPositiveButtonClick() {
			super.onPositiveButtonClick();
			((TrumanRuntime) TrumanRuntime.getInstance()).sendLocalBroadCast("action.version.download");
		}
	}
}
