/*
 * Common base for the app's activities. It hides the action bar, reports each page to analytics,
 * reacts to login-state broadcasts and runs a forced-update flow. Both receivers are registered in
 * onStart and removed in onStop, so only started activities respond. The forced update is a chain
 * of messages on updateHandler: a broadcast shows a dialog; cancel quits; confirm starts a
 * background download with a progress dialog; completion closes every activity and hands the
 * downloaded APK to the runtime to install. Dialog and task fields are changed on the main thread
 * through that handler, while the download thread only posts messages to it.
 */
package com.vallenix.truman.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.vallenix.android.common.activity.FbActivity;
import com.vallenix.android.common.ui.FbToast;
import com.vallenix.android.common.util.AnimUtils;
import com.vallenix.android.common.util.L;
import com.vallenix.android.common.util.UIUtils;
import com.vallenix.truman.R;
import com.vallenix.truman.TrumanApplication;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.activity.DownloadLecturesActivity;
import com.vallenix.truman.activity.LectureListActivity;
import com.vallenix.truman.activity.MyLectureListActivity;
import com.vallenix.truman.activity.OfflinePlayActivity;
import com.vallenix.truman.activity.SettingsActivity;
import com.vallenix.truman.data.Version;
import com.vallenix.truman.datasource.DataSource;
import com.vallenix.truman.datasource.FileStore;
import com.vallenix.truman.datasource.PrefStore;
import com.vallenix.truman.delegate.context.BaseActivityDelegate;
import com.vallenix.truman.delegate.context.TrumanActivityDelegate;
import com.vallenix.truman.logic.TimeLogic;
import com.vallenix.truman.logic.UserLogic;
import com.vallenix.truman.logic.download.episode.HttpDownloader;
import com.vallenix.truman.util.ActivityUtils;
import com.vallenix.truman.util.Statistics;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * 基础的Activity。处理退出按钮监听、登录状态广播和强制更新。
 * 
 */
public abstract class BaseActivity extends FbActivity {
    private static final String TAG = "BaseActivity";
    /**
     * Set by the first back press in processBackKey; while it is true, a back press runs the
     * normal back action.
     */
    protected boolean goingToExit;
    
    /**
     * When the app's current activity is one of these classes, a logout broadcast does not
     * redirect to the login screen.
     */
    private static String[] CATCH_LOGOUT_ACTIVITY = {LectureListActivity.class.getName(),
            MyLectureListActivity.class.getName(), DownloadLecturesActivity.class.getName(),
            SettingsActivity.class.getName(), OfflinePlayActivity.class.getName()};

    /**
     * Stays non-null from the first forceUpdate until the progress dialog is cancelled, which
     * keeps forceUpdate from starting a second download.
     */
    private UpdateSoftwareTask updateSoftwareTask = null;
    private ProgressDialog updateProgressDialog = null;
    private AlertDialog forceUpdateDialog = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(TAG, "onCreate " + this.getClass().getName());
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // The handler must exist before onStart registers the force-update receiver, because that
        // receiver posts to it.
        initUpdateHandler();
    }

    @Override
    protected void onStart() {
        super.onStart();
        L.d(TAG, "onStart " + this.getClass().getName());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.version.force");
        LocalBroadcastManager.getInstance(this).registerReceiver(forceUpdateReceiver, intentFilter);
        registerLoginStateReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.d(TAG, "onResume " + this.getClass().getName());

        // The concrete class name is used, so each subclass is reported as its own page.
        MobclickAgent.onPageStart(getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        L.d(TAG, "onPause " + this.getClass().getName());

        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        L.d(TAG, "onStop " + this.getClass().getName());

        LocalBroadcastManager.getInstance(this).unregisterReceiver(forceUpdateReceiver);
        unregisterLoginStateReceiver();
    }


    @Override
    protected BaseActivityDelegate onCreateActivityDelegate() {
        return new TrumanActivityDelegate(this);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation is applied after super.finish(), and only when the activity was
        // started with anim_up_down set to true.
        if (getIntent().getBooleanExtra("anim_up_down", false)) {
            AnimUtils.activityExitAnimTopDown(this);
        }
    }

    @Override
    protected TrumanApplication getApp() {
        return TrumanApplication.getInstance();
    }

    @Override
    protected DataSource getDataSource() {
        return (DataSource) super.getDataSource();
    }

    @Override
    public boolean isThemeEnable() {
        return false;
    }

    /**
     * Gives anonymous inner classes and subclasses a typed reference to this activity.
     */
    protected BaseActivity getActivity() {
        return this;
    }

    protected Statistics getStatistics() {
        return Statistics.getInstance();
    }

    protected UserLogic getUserLogic() {
        return UserLogic.getInstance();
    }

    protected TimeLogic getTimeLogic() {
        return TimeLogic.getInstance();
    }

    private void registerLoginStateReceiver() {
        IntentFilter intentFilter = new IntentFilter("action.account.logout");
        intentFilter.addAction("action.account.login");
        intentFilter.addAction("action.account.kickout");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginStateReceiver, intentFilter);
    }

    private void unregisterLoginStateReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginStateReceiver);
    }

    BroadcastReceiver loginStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("action.account.logout")) {
                // Both conditions must hold: onLogout returning true means the subclass handled
                // the logout, and an exempt current activity also blocks the redirect.
                if (!onLogout() && shouldCatchLogout()) {
                    ActivityUtils.toLogin(BaseActivity.this);
                }
            } else if (intent.getAction().equals("action.account.login")) {
                onLogin();
            } else if (intent.getAction().equals("action.account.kickout")) {
                // A kick-out only shows a toast, and only while the app is in the foreground.
                if (TrumanRuntime.getInstance().isCurrentlyForeground()) {
                    FbToast.makeText(BaseActivity.this, R.string.account_kick_out, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    private BroadcastReceiver forceUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.version.force".equals(intent.getAction())) {
                // Posts to the handler instead of showing the dialog here, so every forced-update
                // UI step runs through one message sequence.
                updateHandler.sendEmptyMessage(MSG_SHOW_FORCE_UPDATE);
            }
        }
    };

    /**
     * 用户登录时调用
     */
    protected void onLogin() {}

    /**
     * 用户退出时调用
     */
    protected boolean onLogout() {
        // Default false means "not handled", so the receiver falls back to the login redirect
        // unless the current activity is exempt.
        return false;
    }

    private boolean shouldCatchLogout() {
        // The current activity comes from the runtime and may differ from the activity whose
        // receiver fired. Example: if settings is in front, a logout seen by a background activity
        // causes no redirect.
        Activity activity = TrumanRuntime.getInstance().getCurrentActivity();
        String className = activity.getClass().getName();
        for (String str : CATCH_LOGOUT_ACTIVITY) {
            if (str.equals(className)) {
                return false;
            }
        }

        return true;
    }

    protected void processBackKey() {
        // Two-press exit: the first press only sets the flag and shows a tip built from two string
        // resources, and a later press goes back normally.
        if (goingToExit) {
            super.onBackPressed();
        } else {
            goingToExit = true;

            String tip = getString(R.string.tip_exit_app_next_back_pressed);
            tip += getString(R.string.app_name);
            UIUtils.toast(this, tip);
        }
    }

    /********************************************** 强制更新 *********************************************/
    protected void showForceUpdateDialog() {
        // The dialog is built once and cached. OK, Cancel and a back-button cancel all post
        // messages rather than acting directly, and both cancel paths end in quitting.
        if (forceUpdateDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage(R.string.version_force_update)
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updateHandler.sendEmptyMessage(MSG_CANCLE_FORCE_UPDATE);
                                }
                            }
                    )
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateHandler.sendEmptyMessage(MSG_CONFIRM_FORCE_UPDATE);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            updateHandler.sendEmptyMessage(MSG_CANCLE_FORCE_UPDATE);
                        }
                    });
            forceUpdateDialog = builder.show();
        }
        // builder.show() already displays the dialog, so this call repeats on first creation and
        // re-shows the cached dialog on later calls.
        forceUpdateDialog.show();
    }

    protected void forceUpdate() {
        // Each call creates a new progress dialog, but a download starts only while no task is
        // stored.
        showUpdateProgressDialog();
        if (updateSoftwareTask == null) {
            updateSoftwareTask = new UpdateSoftwareTask();
            updateSoftwareTask.execute();
        }
    }

    /**
     * Downloads the APK for the stored latest version to a path derived from its URL and reports
     * percentages through the handler. If a file already exists at that path, it reports
     * completion without downloading.
     */
    public class UpdateSoftwareTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            Version latestVersion = PrefStore.getInstance().getVersion();
            String url = latestVersion.getUrl();
            String savePath = FileStore.getApkPath(url);
            File apkFile = new File(savePath);
            if (apkFile.exists()) {
                notifyEnd();
                return null;
            }

            HttpDownloader downloader = new HttpDownloader(url, savePath, false, new HttpDownloader.DownloadListener() {

                @Override
                public void onProgress(long readBytes, long downloadedBytes, long totalBytes) {
                    int percentage;
                    // A total of zero counts as 100 to avoid dividing by zero. Example: 512 of
                    // 2048 bytes gives 512*100/2048 = 25. The product is computed as a long before
                    // the cast.
                    if (totalBytes == 0) {
                        percentage = 100;
                    } else {
                        percentage = (int) (downloadedBytes * 100 / totalBytes);
                    }
                    notifyProgress(percentage);
                }
            });
            try {
                int status = downloader.download();
                // Any status other than SUCCESS, and any exception, falls through to the failure
                // path below.
                if (status == HttpDownloader.SUCCESS) {
                    notifyEnd();
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 下载失败：关闭进度框并退出，与取消下载相同
            if (!isCancelled()) {
                // After a cancel, the dialog's listener has already posted this message, so the
                // check keeps it from being posted twice.
                updateHandler.sendEmptyMessage(MSG_CANCEL_UPDATE_PROGRESS);
            }
            return null;
        }

        private void notifyEnd() {
            notifyProgress(100);
            // Sets the bar to 100 and closes it 200 ms later, so the full bar is seen briefly.
            updateHandler.sendEmptyMessageDelayed(MSG_UPDATE_END, 200);
        }

        private void notifyProgress(int percentage) {
            // The percentage travels in arg1.
            Message msg = updateHandler.obtainMessage(MSG_UPDATE_PROGRESS, percentage, 0);
            updateHandler.sendMessage(msg);
        }
    }

    protected void showUpdateProgressDialog() {
        updateProgressDialog = new ProgressDialog(this);
        updateProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        updateProgressDialog.setMax(100);
        updateProgressDialog.setProgress(0);
        // Cancelling the dialog, for example with back, interrupts the task, clears the field and
        // posts a message that closes the dialog and quits.
        updateProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (updateSoftwareTask != null) {
                    updateSoftwareTask.cancel(true);
                    updateSoftwareTask = null;
                    updateHandler.sendEmptyMessage(MSG_CANCEL_UPDATE_PROGRESS);
                }
            }
        });
        updateProgressDialog.show();
    }

    /**
     * Message codes for the forced-update sequence: show the dialog, declined, accepted, download
     * cancelled or failed, progress, download done, install.
     */
    private static final int MSG_SHOW_FORCE_UPDATE = 1;
    private static final int MSG_CANCLE_FORCE_UPDATE = 2;
    private static final int MSG_CONFIRM_FORCE_UPDATE = 3;
    private static final int MSG_CANCEL_UPDATE_PROGRESS = 4;
    private static final int MSG_UPDATE_PROGRESS = 5;
    private static final int MSG_UPDATE_END = 6;
    private static final int MSG_INSTALL = 7;
    protected Handler updateHandler;

    private void initUpdateHandler() {
        // Built without a Looper argument, so it binds to the thread running onCreate, the main
        // thread; messages from the download task are handled there.
        updateHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_SHOW_FORCE_UPDATE:
                    showForceUpdateDialog();
                    break;

                case MSG_CANCLE_FORCE_UPDATE:
                    forceUpdateDialog.dismiss();
                    forceUpdateDialog = null;
                    // Declining the forced update closes every activity.
                    quit();
                    break;

                case MSG_CONFIRM_FORCE_UPDATE:
                    forceUpdateDialog.dismiss();
                    forceUpdateDialog = null;
                    forceUpdate();
                    break;

                case MSG_CANCEL_UPDATE_PROGRESS:
                    updateProgressDialog.dismiss();
                    updateProgressDialog = null;
                    quit();
                    break;

                case MSG_UPDATE_PROGRESS:
                    int percentage = msg.arg1;
                    if (updateProgressDialog != null) {
                        updateProgressDialog.setProgress(percentage);
                    }
                    break;

                case MSG_UPDATE_END:
                    updateProgressDialog.dismiss();
                    updateProgressDialog = null;
                    // A second 200 ms gap after the dialog closes, before installing.
                    updateHandler.sendEmptyMessageDelayed(MSG_INSTALL, 200);
                    break;

                case MSG_INSTALL:
                    // All activities are closed first; the APK at the same derived path is
                    // installed only if a version is stored, and this activity finishes either
                    // way.
                    ActivityUtils.killAllActivity();
                    Version latestVersion = PrefStore.getInstance().getVersion();
                    if (latestVersion != null) {
                        String savePath = FileStore.getApkPath(latestVersion.getUrl());
                        ((TrumanRuntime) TrumanRuntime.getInstance()).installApk(savePath);
                    }
                    finish();
                    break;
                }

                // Every code returns true, so the Handler's own handleMessage never runs.
                return true;
            }
        });
    }

    private void quit() {
        ActivityUtils.killAllActivity();
        finish();
    }
}
