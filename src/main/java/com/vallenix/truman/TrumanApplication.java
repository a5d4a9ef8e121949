/*
 * Connects the framework's init hooks to the app singletons and opens the database on create. It
 * defers third-party setup until the welcome page signals that loading has ended. The first such
 * signal schedules, one second later on a background thread, crash reporting, analytics and
 * download resumption. That step also registers two receivers: a login receiver that refreshes the
 * crash-report user id, and a connectivity receiver that resumes or stops the download service as
 * the network comes and goes.
 */
package com.vallenix.truman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.vallenix.android.common.DeviceConfig;
import com.vallenix.android.common.FbApplication;
import com.vallenix.truman.datasource.DataSource;
import com.vallenix.truman.datasource.DbHelper;
import com.vallenix.truman.logic.UserLogic;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TrumanApplication extends FbApplication {

    private static final String TAG = "TrumanApplication";

    private boolean initialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        initDb();
        IntentFilter filter = new IntentFilter(INTENT_ACTION_WELCOME_LOAD_END);
        // The receiver is registered with the local broadcast manager, so only broadcasts sent
        // in-process through that manager reach it.
        LocalBroadcastManager.getInstance(this).registerReceiver(welcomeStartReceiver, filter);
    }

    public static TrumanApplication getInstance() {
        return (TrumanApplication) FbApplication.getInstance();
    }

    @Override
    public void onTerminate () {
        super.onTerminate();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReciever);
        unregisterReceiver(networkReciever);
    }

    @Override
    public void initAppConfig() {
        AppConfig.init();
    }

    @Override
    public void initSingletonFactory() {
        SingletonFactory.init();
    }

    @Override
    public void initRuntime() {
        TrumanRuntime.init();
    }

    @Override
    public void initDataSource() {
        DataSource.init();
    }

    private void initDb() {
        DbHelper.init(this);
    }

    /**
     * Package-private, so other classes in this package can send this action.
     */
    final static String INTENT_ACTION_WELCOME_LOAD_END = "page.welcom.load.end";

    private BroadcastReceiver welcomeStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This check only guards again: the filter already limits deliveries to this action.
            if (INTENT_ACTION_WELCOME_LOAD_END.equals(intent.getAction())) {
                delayInit();
            }
        }
    };

    private void delayInit() {
        // The flag makes the deferred setup run at most once, even if the welcome signal arrives a
        // second time.
        if (!initialized) {
            initialized = true;
            // Runs once on a new single-thread scheduler, one second later and off the main
            // thread; the scheduler is shut down at once, so its thread ends after the run.
            ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
            scheduler.schedule(new Runnable() {
                public void run() {
                    // Crash reporting is set up first, so the analytics and download steps that
                    // follow already run with it in place.
                    initBugly();
                    initUmeng();
                    initDownload();
                }

                private void initUmeng() {
                    // Turns off the analytics agent's own uncaught-exception capture, which leaves
                    // crashes to the crash reporter.
                    MobclickAgent.setCatchUncaughtExceptions(false);
                    // Logs one "application" event each time this deferred setup runs.
                    MobclickAgent.onEvent(getApplicationContext(), "application");
                }

                private void initDownload() {
                    ((TrumanRuntime) TrumanRuntime.getInstance()).resumeDownloadService();

                    // The connectivity receiver is registered globally on the app context, not
                    // locally, and only after downloads have been resumed once here.
                    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    registerReceiver(networkReciever, filter);
                }

                private void initBugly() {
                    CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(TrumanApplication.getInstance());
                    strategy.setAppChannel(AppConfig.getChannel());
                    strategy.setAppVersion(AppConfig.getVersion());
                    // With DEBUG false, as now, the delay is 60000; a debug build would use 0.
                    int reportDelayTime = AppConfig.DEBUG ?
                            AppConfig.BUGLY_DEBUG_REPORT_DELAY :
                            AppConfig.BUGLY_RELEASE_REPORT_DELAY;
                    strategy.setAppReportDelay(reportDelayTime);
                    CrashReport.initCrashReport(TrumanApplication.getInstance(), AppConfig.BUGLY_APPID, AppConfig.DEBUG, strategy);
                    // Sets the id now for a user who is already logged in; the login receiver
                    // registered next covers later logins.
                    setBuglyUserId();
                    IntentFilter filter = new IntentFilter("action.account.login");
                    LocalBroadcastManager.getInstance(TrumanApplication.getInstance()).registerReceiver(loginReciever, filter);
                    // Loads the native library libBugly.so. If this throws, the error stays inside
                    // the scheduled task, and the analytics and download steps after it do not
                    // run.
                    System.loadLibrary("Bugly");
                }
            }, 1L, TimeUnit.SECONDS);
            // shutdown() does not cancel the delayed task that is already scheduled; by default it
            // still runs, and new tasks are refused.
            scheduler.shutdown();
        }
    }

    private BroadcastReceiver loginReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action.account.login".equals(intent.getAction())) {
                setBuglyUserId();
            }
        }
    };

    private BroadcastReceiver networkReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // Every connectivity broadcast with a network available re-sends "resume.all",
                // even if nothing changed; without a network the service is sent "kill".
                if (DeviceConfig.getInstance().isNetworkAvailable()) {
                    ((TrumanRuntime) TrumanRuntime.getInstance()).resumeDownloadService();
                } else {
                    ((TrumanRuntime) TrumanRuntime.getInstance()).stopDownloadService();
                }
            }
        }
    };

    private void setBuglyUserId() {
        String userId = UserLogic.getInstance().getUserAccount();
        // A null or empty account leaves any id set earlier in place.
        if (userId != null && !userId.isEmpty()) {
            CrashReport.setUserId(userId);
        }
    }
}
