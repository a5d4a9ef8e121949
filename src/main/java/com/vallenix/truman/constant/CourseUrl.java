/*
 * Builds per-course API URLs. Each one joins the server root, "/android/", and a path segment that
 * CourseLogic derives from the course id. Most URLs use the normal root; keynote files use the CDN
 * root. The media, keynote-meta and stroke-page helpers always use CourseLogic.COURSE_GWY,
 * whatever course the caller is in. Every URL reads the current host from TrumanUrl at call time,
 * so a host change affects later calls.
 */
package com.vallenix.truman.constant;

import com.vallenix.truman.logic.CourseLogic;

public class CourseUrl {
    /**
     * Looks up CourseLogic.getInstance() on each call, so the singleton must be ready before any
     * URL is built.
     */
    private static String getPrefix(int courseId) {
        return TrumanUrl.getRootUrl() + "/android/"
                + CourseLogic.getInstance().id2prefix(courseId);
    }

    /**
     * Same shape as getPrefix but on the CDN host. Only keynoteUrl uses it.
     */
    private static String getCdnPrefix(int courseId) {
        return TrumanUrl.getCdnRootUrl() + "/android/"
                + CourseLogic.getInstance().id2prefix(courseId);
    }

    public static String episodeUrl(int courseId, int episodeId) {
        return getPrefix(courseId) + "/episodes/" + episodeId;
    }

    public static String episodeListUrl(int courseId) {
        return getPrefix(courseId) + "/episodes/list";
    }

    public static String episodeMetaUrl(int courseId, int episodeId) {
        return getPrefix(courseId) + "/episodes/" + episodeId + "/downloads/meta";
    }

    public static String myLectureListUrl(int courseId) {
        return getPrefix(courseId) + "/lectures/my";
    }

    public static String keynoteUrl(int courseId, int keynoteId) {
        return getCdnPrefix(courseId) + "/keynotes/" + keynoteId;
    }

    public static String strokeUrl(int courseId) {
        return getPrefix(courseId) + "/strokes";
    }

    public static String messageUrl(int courseId) {
        return getPrefix(courseId) + "/messages/latest";
    }

    public static String episodeCommentUrl(int courseId, int episodeId) {
        return getPrefix(courseId) + "/episodes/" + episodeId + "/comments";
    }

    // media urls.
    private static String episodeMediaUrl(int episodeId) {
        return String.format("%s/episodes/%d/downloads/media", getPrefix(CourseLogic.COURSE_GWY), episodeId);
    }

    public static String episodeCmdUrl(int episodeId, int chunkId) {
        // For example, episodeCmdUrl(7, 3) gives "<gwy
        // prefix>/episodes/7/downloads/media?type=cmd&chunkId=3". episodeRtpUrl differs only in
        // "type=rtp".
        return String.format("%s?type=cmd&chunkId=%d", episodeMediaUrl(episodeId), chunkId);
    }

    public static String episodeRtpUrl(int episodeId, int chunkId) {
        return String.format("%s?type=rtp&chunkId=%d", episodeMediaUrl(episodeId), chunkId);
    }

    public static String keynoteMetaUrl(int episodeId) {
        return String.format("%s/keynotes?episodeId=%d",
                getPrefix(CourseLogic.COURSE_GWY), episodeId);
    }

    /**
     * Builds on strokeUrl for the fixed course. For example, (4, 9, 2) appends
     * "?episodeId=4&keynoteId=9&pageNum=2" to "<gwy prefix>/strokes".
     */
    public static String strokePageUrl(int episodeId, int keynoteId, int pageNum) {
        return String.format("%s?episodeId=%d&keynoteId=%d&pageNum=%d",
                strokeUrl(CourseLogic.COURSE_GWY), episodeId, keynoteId, pageNum);
    }
}
