/*
 * Runs one version check per received intent on the IntentService worker thread. It fetches a
 * Version from VersionApi, stores it in PrefStore, and compares it with AppConfig.getVersion(). If
 * the minimum version is above the installed one, it sends the force broadcast. Otherwise, a
 * current version above the installed one sends the new-version broadcast. API errors and aborted
 * requests are only printed, so no broadcast follows them.
 */
package com.vallenix.truman.service;

import android.app.IntentService;
import android.content.Intent;

import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.RequestAbortedException;
import com.vallenix.truman.AppConfig;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.api.VersionApi;
import com.vallenix.truman.data.Version;
import com.vallenix.truman.datasource.PrefStore;
import com.vallenix.truman.util.VersionUtils;

public class CheckVersionService extends IntentService {

	public static final String ACTION_CHECK_VERSION = "com.vallenix.service.version.check";

	/**
	 * The platform creates the service through this no-argument constructor; the name labels the
	 * worker thread.
	 */
	public CheckVersionService() {
		this("CheckVersionService");
	}

	public CheckVersionService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		VersionApi api = new VersionApi();
		try {
            Version version = api.syncCall(TrumanRuntime.getInstance().getCurrentActivity());
            PrefStore.getInstance().setVersionInfo(version);
            if (VersionUtils.compareVersion(version.getMin(),
                    AppConfig.getVersion()) > 0) {
                // 强制更新
                ((TrumanRuntime) TrumanRuntime.getInstance()).sendLocalBroadCast("action.version.force");
            } else if (VersionUtils.compareVersion(version.getCurrent(),
                    AppConfig.getVersion()) > 0) {
                // 有新版本
                ((TrumanRuntime) TrumanRuntime.getInstance()).sendLocalBroadCast("action.version.new");
            }
        } catch (ApiException e) {
            e.printStackTrace();
        } catch (RequestAbortedException e) {
            e.printStackTrace();
        }
	}

}
