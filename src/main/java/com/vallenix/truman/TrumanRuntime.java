/*
 * Runtime singleton that starts and stops the push service, drives the download service, reports
 * login state and reacts to HTTP status errors for the common framework. Each download operation
 * sends the service an intent with a "command" extra. Where needed it adds an episode id or
 * episode object and a force-not-wifi flag, and startService delivers it each time. Status 406 and
 * 401 log the user out, 302 sends the current activity to login, and other codes go to the base
 * handler.
 */
package com.vallenix.truman;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.android.pushservice.PushManager;
import com.vallenix.android.common.FbRuntime;
import com.vallenix.android.common.activity.FbActivity;
import com.vallenix.android.common.exception.HttpStatusException;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.data.Episode;
import com.vallenix.truman.exception.NotLoginException;
import com.vallenix.truman.logic.UserLogic;
import com.vallenix.truman.service.DownloadService;
import com.vallenix.truman.util.ActivityUtils;
import com.vallenix.truman.util.TrumanUtils;

import java.io.File;

public class TrumanRuntime extends FbRuntime {
    private TrumanRuntime() {
    }

    public static void init() {
        // Uses the same double-checked locking as the other singletons, here on the runtime base
        // class.
        if (me == null) {
            synchronized (FbRuntime.class) {
                if (me == null) {
                    me = new TrumanRuntime();
                }
            }
        }
    }

    @Override
    public void startNotifyService() {
        Context context = TrumanApplication.getInstance().getApplicationContext();
        // login type 0: authenticate with the API key
        PushManager.startWork(
                context,
                0,
                TrumanUtils.getBdServiceApiKey()
        );
    }

    @Override
    public void stopNotifyService() {
        Context context = TrumanApplication.getInstance().getApplicationContext();
        PushManager.stopWork(context);
    }

    public void resumeDownloadService() {
        // startService starts the service if needed and also delivers the command; "resume.all"
        // carries no episode id.
        Context context = TrumanApplication.getInstance();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("command", "resume.all");
        context.startService(intent);
    }

    public void stopDownloadService() {
        Context context = TrumanApplication.getInstance();
        Intent intent = new Intent(context, DownloadService.class);
        // Stopping is also sent as a start request, with command "kill", so the service itself
        // acts on it.
        intent.putExtra("command", "kill");
        context.startService(intent);
    }

    public void startDownload(int episodeId) {
        // By default the download is not forced on a non-wifi network.
        startDownload(episodeId, false);
    }

    public void startDownload(int episodeId, boolean force) {
        Context context = TrumanApplication.getInstance();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("command", "download");
        intent.putExtra("episode_id", episodeId);
        intent.putExtra("force_not_wifi", force);
        context.startService(intent);
    }

    public void startDownload(Episode ep, boolean force) {
        Context context = TrumanApplication.getInstance();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("command", "download");
        // Passes the whole episode instead of its id; putExtra accepts it only because Episode is
        // Parcelable or Serializable.
        intent.putExtra("episode_detail", ep);
        intent.putExtra("force_not_wifi", force);
        context.startService(intent);
    }

    public void pauseDownload(int episodeId) {
        Context context = TrumanApplication.getInstance();
        Intent intent = new Intent(context, DownloadService.class);
        // Pause and delete use the same intent shape as download, without the force flag.
        intent.putExtra("command", "pause");
        intent.putExtra("episode_id", episodeId);
        context.startService(intent);
    }

    public void deleteDownload(int episodeId) {
        Context context = TrumanApplication.getInstance();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("command", "delete");
        intent.putExtra("episode_id", episodeId);
        context.startService(intent);
    }

    @Override
    public boolean isUserLogin() {
        return UserLogic.getInstance().isUserLogin();
    }

    @Override
    public String getLoginUserIdentity() {
        // A logged-in user gives the id as text (id 42 gives "42"), no login gives "0", and a
        // NotLoginException thrown inside the try gives "unlogin".
        try {
            if (UserLogic.getInstance().isUserLogin()) {
                int userId = UserLogic.getInstance().getUserId();
                return String.valueOf(userId);
            }
        } catch (NotLoginException e) {
            L.e(this, e);
            return "unlogin";
        }
        return String.valueOf(0);
    }

    @Override
    public void onHttpStatusCodeError(HttpStatusException e, boolean dealwithServerError) {
        int statusCode = e.getStatusCode();
        // For 406, listeners are told of the logout by local broadcast before logout() runs.
        if (statusCode == 406) {
            sendLocalBroadCast("action.account.logout");
            UserLogic.getInstance().logout();
        } else if (statusCode == 302) {
            // 跳转登录页面
            FbActivity currActivity = getCurrentActivity();
            ActivityUtils.toLogin(currActivity);
        } else if (statusCode == 401) {
            // 401 logs out without the logout broadcast that 406 sends.
            UserLogic.getInstance().logout();
        } else {
            // Every other code, along with the server-error flag, goes to the base handling.
            super.onHttpStatusCodeError(e, dealwithServerError);
        }
    }

    @Override
    public String generateSignByUrl(String url) {
        return "";
    }

    public void sendLocalBroadCast(String action) {
        Intent intent = new Intent(action);
        sendLocalBroadCast(intent);
    }

    public void sendLocalBroadCast(Intent intent) {
        // Local broadcast: only receivers registered with the local manager in this process get
        // it, for example the application's login receiver.
        LocalBroadcastManager.getInstance(TrumanApplication.getInstance()).sendBroadcast(intent);
    }

    public void installApk(String realPath) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // A file Uri for realPath with the package-archive MIME type, so the platform's installer
        // handles this view intent.
        intent.setDataAndType(Uri.fromFile(new File(realPath)), "application/vnd.android.package-archive");

        Activity activity = getCurrentActivity();
        // Started from the current activity rather than the app context, so no new-task flag is
        // needed.
        activity.startActivity(intent);
    }

    @Override
    public void checkClientUpdate() {
        // Selected by action string within this package (a service intent must name its
        // package). The manifest decides which service receives it.
        Intent intent = new Intent("com.vallenix.service.version.check");
        intent.setPackage(TrumanApplication.getInstance().getPackageName());
        TrumanApplication.getInstance().startService(intent);
    }
}
