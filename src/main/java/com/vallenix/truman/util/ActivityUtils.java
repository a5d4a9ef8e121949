/*
 * Holds static helpers that build an Intent for a screen, add the extras that screen reads, and
 * start it. Most helpers start from the Activity passed in. toOfflinePlay instead uses the current
 * activity held by TrumanRuntime. The three public toLogin overloads all go through one private
 * method that adds the optional extras and FLAG_ACTIVITY_NEW_TASK. killAllActivity needs no
 * activity and sends a local broadcast through the application instance.
 */
package com.vallenix.truman.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.vallenix.android.common.broadcast.intent.KillActivityIntent;
import com.vallenix.truman.TrumanApplication;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.activity.EpisodeCommentActivity;
import com.vallenix.truman.activity.HomeActivity;
import com.vallenix.truman.activity.LectureDetailActivity;
import com.vallenix.truman.activity.LectureEpisodeListActivity;
import com.vallenix.truman.activity.LiveActivity;
import com.vallenix.truman.activity.LoginActivity;
import com.vallenix.truman.activity.OfflinePlayActivity;
import com.vallenix.truman.data.Lecture;

public class ActivityUtils {
    public static void toHome(Activity context) {
        Intent intent = new Intent(context, HomeActivity.class);
        context.startActivity(intent);
    }

    public static void toLectureEpisodeList(Activity context, Lecture lecture) {
        Intent intent = new Intent(context, LectureEpisodeListActivity.class);
        // The lecture is passed both as separate fields and as a whole object, and the receiving
        // screen reads these keys by the exact same strings.
        intent.putExtra("lecture_id", lecture.getId());
        intent.putExtra("lecture_name", lecture.getTitle());
        intent.putExtra("lecture_play_status", lecture.getPlayStatus());
        intent.putExtra("lecture", lecture);
        context.startActivity(intent);
    }

    public static void toEpisodeComment(Activity context, int episodeId) {
        Intent intent = new Intent(context, EpisodeCommentActivity.class);
        intent.putExtra("episode_id", episodeId);
        context.startActivity(intent);
    }

    public static void toLive(Activity context, int episodeId) {
        Intent intent = new Intent(context, LiveActivity.class);
        intent.putExtra("episode_id", episodeId);
        context.startActivity(intent);
    }

    /**
     * The missing arguments default to no message and no password focus.
     */
    public static void toLogin(Activity context) {
        toLogin(context, null, false);
    }

    public static void toLogin(Activity context, String message) {
        toLogin(context, message, false);
    }

    public static void toLogin(Activity context, boolean focusPassword) {
        toLogin(context, null, focusPassword);
    }

    public static void toLectureDetail(Activity context, Lecture lecture) {
        Intent intent = new Intent(context, LectureDetailActivity.class);
        intent.putExtra("lecture", lecture);
        context.startActivity(intent);
    }

    public static void toOfflinePlay(int episodeId) {
        // The start context is the activity TrumanRuntime reports as current, so callers need no
        // Activity reference.
        Context context = TrumanRuntime.getInstance().getCurrentActivity();
        Intent intent = new Intent(context, OfflinePlayActivity.class);
        intent.putExtra("episode_id", episodeId);
        context.startActivity(intent);
    }

    private static void toLogin(Activity context, String message, boolean focusPassword) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Extras are added only when set, so LoginActivity finds these keys absent rather than
        // null or false.
        if (message != null) {
            intent.putExtra("message", message);
        }
        if (focusPassword) {
            intent.putExtra("focus_password", true);
        }
        // FLAG_ACTIVITY_NEW_TASK is added only for the login screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityWithoutAnim(context, intent);
    }

    private static void startActivityWithoutAnim(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    public static Class getHomeActivityClass() {
        return HomeActivity.class;
    }

    public static void killAllActivity() {
        // A LocalBroadcastManager broadcast reaches only receivers registered in this process.
        LocalBroadcastManager.getInstance(TrumanApplication.getInstance())
                .sendBroadcast(new KillActivityIntent("all").getWrappedIntent());
    }
}
