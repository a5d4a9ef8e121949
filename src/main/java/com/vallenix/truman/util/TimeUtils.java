/*
 * Holds static formatters for durations given in seconds or milliseconds, shown as mm:ss or
 * HH:mm:ss. It also formats time ranges and dates with SimpleDateFormat in the default time zone,
 * and gives countdown text in Chinese units that shows only the largest unit. Each call builds its
 * own format objects, so no formatter is shared between calls or threads.
 */
package com.vallenix.truman.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    public static String formatDurationInSeconds(long durationInSeconds) {
        // Example: 3725 s is 1 h, 2 min and 5 s, giving "01:02:05", while 125 s gives "02:05".
        // Hours are not capped, so 90000 s gives "25:00:00".
        final long hour = durationInSeconds / 3600;
        final long minute = (durationInSeconds % 3600) / 60;
        final long second = durationInSeconds % 60;
        return hour > 0 ? String.format("%02d:%02d:%02d", hour, minute, second)
                : String.format("%02d:%02d", minute, second);
    }

    public static String formatDurationInMs(long durationInMs) {
        final long hour = durationInMs / (3600 * 1000);
        // Example: 3,725,000 ms % 3,600,000 = 125,000, and 125,000 / 60,000 = 2 minutes.
        final long minute = durationInMs % (60 * 60 * 1000) / (1000 * 60);
        final long second = durationInMs / 1000 % 60;
        return hour > 0 ? String.format("%02d:%02d:%02d", hour, minute, second)
                : String.format("%02d:%02d", minute, second);
    }

    private static final String formatFormatUseDot = "yyyy.MM.dd HH:mm";
    private static final String formatFormatUseChinese = "yyyy年MM月dd日 HH:mm";

    public static String formatPeriodUseDot(long startTime, long endTime) {
        SimpleDateFormat startTimeformat = new SimpleDateFormat(formatFormatUseDot);
        SimpleDateFormat endTimeformat = new SimpleDateFormat("HH:mm");
        // The end is shown only as a clock time, so a range that crosses midnight shows the end
        // without its date.
        return startTimeformat.format(new Date(startTime)) + " - " + endTimeformat
                .format(new Date(endTime));
    }

    public static String formatPeriod(long startTime, long endTime) {
        SimpleDateFormat startTimeformat = new SimpleDateFormat(formatFormatUseChinese);
        SimpleDateFormat endTimeformat = new SimpleDateFormat("HH:mm");
        return startTimeformat.format(new Date(startTime)) + " - " + endTimeformat
                .format(new Date(endTime));
    }

    public static String formatPeriodDateDot(long startTime, long endTime) {
        // M and d are not zero-padded, so month 3, day 5 prints as "3.5" after the year.
        SimpleDateFormat format = new SimpleDateFormat("yyyy.M.d");
        return format.format(new Date(startTime)) + " - " + format.format(new Date(endTime));
    }

    public static String formatDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.M.d");
        return format.format(new Date(time));
    }

    public static String formatHHMM(long time) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        return timeFormat.format(new Date(time));
    }

    public static String formatDHms(long ms) {
        final long oneSec = 1000L;
        final long oneMinute = oneSec * 60;
        final long oneHour = oneMinute * 60;
        final long oneDay = oneHour * 24;
        String formatTime;
        // The first matching unit wins and the rest is dropped. Example: 90,000,000 ms gives "1天",
        // 5,400,000 ms gives "1小时30分钟", and anything under 1000 ms gives "0秒".
        if (ms / oneDay > 0) {
            formatTime = String.format("%d天", ms / oneDay);
        } else if (ms / oneHour > 0) {
            formatTime =
                    String.format("%d小时%d分钟", ms / oneHour, (ms / oneMinute) % 60);
        } else if (ms / oneMinute > 0) {
            formatTime = String.format("%d分钟", ms / oneMinute);
        } else {
            formatTime = String.format("%d秒", ms / oneSec);
        }
        return formatTime;
    }
}
