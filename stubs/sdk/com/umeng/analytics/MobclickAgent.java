/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent, which cannot be had here.
 * Nothing is sent anywhere: each call is logged and counted in memory, and tests read the
 * counts through the static getters below.
 */
package com.umeng.analytics;

import android.content.Context;

import com.vallenix.android.common.util.L;

import java.util.HashMap;
import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    private static final Map<String, Integer> events = new HashMap<String, Integer>();
    private static final Map<String, Integer> pageStarts = new HashMap<String, Integer>();
    private static final Map<String, Integer> pageEnds = new HashMap<String, Integer>();
    private static int resumeCount = 0;
    private static int pauseCount = 0;
    private static boolean catchUncaughtExceptions = true;

    public static synchronized void setCatchUncaughtExceptions(boolean enabled) {
        L.d(TAG, "setCatchUncaughtExceptions " + enabled);
        catchUncaughtExceptions = enabled;
    }

    public static synchronized void onEvent(Context context, String eventId) {
        L.d(TAG, "onEvent " + eventId);
        increment(events, eventId);
    }

    /** Counted under the event id and, separately, under the pair event id + label. */
    public static synchronized void onEvent(Context context, String eventId, String label) {
        L.d(TAG, "onEvent " + eventId + " label " + label);
        increment(events, eventId);
        increment(events, labelKey(eventId, label));
    }

    public static synchronized void onPageStart(String page) {
        L.d(TAG, "onPageStart " + page);
        increment(pageStarts, page);
    }

    public static synchronized void onPageEnd(String page) {
        L.d(TAG, "onPageEnd " + page);
        increment(pageEnds, page);
    }

    public static synchronized void onResume(Context context) {
        L.d(TAG, "onResume " + context.getClass().getName());
        resumeCount++;
    }

    public static synchronized void onPause(Context context) {
        L.d(TAG, "onPause " + context.getClass().getName());
        pauseCount++;
    }

    // ---- read by tests ----

    /** Times onEvent was called with this event id (with or without a label). */
    public static synchronized int getEventCount(String eventId) {
        return count(events, eventId);
    }

    /** Times onEvent(Context, String, String) was called with this event id and label. */
    public static synchronized int getEventCount(String eventId, String label) {
        return count(events, labelKey(eventId, label));
    }

    public static synchronized int getPageStartCount(String page) {
        return count(pageStarts, page);
    }

    public static synchronized int getPageEndCount(String page) {
        return count(pageEnds, page);
    }

    public static synchronized int getResumeCount() {
        return resumeCount;
    }

    public static synchronized int getPauseCount() {
        return pauseCount;
    }

    public static synchronized boolean isCatchUncaughtExceptions() {
        return catchUncaughtExceptions;
    }

    /** Forgets every count and setting. */
    public static synchronized void reset() {
        events.clear();
        pageStarts.clear();
        pageEnds.clear();
        resumeCount = 0;
        pauseCount = 0;
        catchUncaughtExceptions = true;
    }

    private static void increment(Map<String, Integer> counts, String key) {
        counts.put(key, count(counts, key) + 1);
    }

    private static int count(Map<String, Integer> counts, String key) {
        Integer n = counts.get(key);
        return n == null ? 0 : n;
    }

    private static String labelKey(String eventId, String label) {
        return eventId + "\u0000" + label;
    }
}
