/*
 * Holds the string action names and extra keys for broadcasts about versions, the account,
 * downloads, purchase and payment. It implements FbBroadcastConst, so those inherited constants
 * can be reached through this class too. Senders and receivers must use the same constant, because
 * each value is matched as an exact string.
 */
package com.vallenix.truman.constant;

import com.vallenix.android.common.constant.FbBroadcastConst;

public class BroadcastConst implements FbBroadcastConst {
    public static final String ACTION_VERSION_DOWNLOAD = "action.version.download";
    public static final String ACTION_VERSION_NEW = "action.version.new";
    public static final String ACTION_VERSION_FORCE = "action.version.force";

    public static final String ACTION_ACCOUNT_LOGIN = "action.account.login";
    public static final String ACTION_ACCOUNT_LOGOUT = "action.account.logout";
    public static final String ACTION_ACCOUNT_KICKOUT = "action.account.kickout";

    public static final String ACTION_WELCOME_LOAD_END = "page.welcom.load.end";

    public static final String ACTION_DOWNLOAD_ADD = "action.download.add";
    public static final String ACTION_DOWNLOAD_ERROR = "action.download.error";
    public static final String ACTION_DOWNLOAD_PROGRESS = "action.download.progress";
    public static final String ACTION_DOWNLOAD_START = "action.download.start";
    public static final String ACTION_DOWNLOAD_STOP = "action.download.stop";
    public static final String ACTION_DOWNLOAD_SUCCESS = "action.download.success";
    public static final String ACTION_DOWNLOAD_WAIT = "action.download.wait";

    /**
     * Unlike the dotted action names around it, this value is a plain underscore string. Any
     * receiver must register for exactly "buy_succ".
     */
    public static final String ACTION_BUY_SUCC      = "buy_succ";

    public static final String ACTION_PAY_WEIXIN = "pay.weixin";

    /**
     * These are extra keys, not actions. They name which episode or lecture a broadcast refers to.
     */
    public static final String KEY_EPISODE_ID = "key.episode.id";
    public static final String KEY_LECTURE_ID = "key.lecture.id";

    // parameters used in download broadcast.
    public static final String KEY_EPISODE_DOWNLOAD_CURR_BYTES = "key.episode.download.downloadedBytes";
    public static final String KEY_EPISODE_DOWNLOAD_TOTAL_BYTES = "key.episode.id.totalBytes";
    public static final String KEY_EPISODE_DOWNLOAD_SPEED = "key.episode.download.speed";

    /**
     * An extra key for an error code. It sits beside the download keys and is not tied to any one
     * action here.
     */
    public static final String KEY_ERROR_CODE = "key.error.code";

    // parameters used in pay weixin broadcast.
    public static final String KEY_PAY_WEIXIN_PREPAYID = "key.pay.weixin.prepayId";
    public static final String KEY_PAY_WEIXIN_ERROCODE = "key.pay.weixin.errcode";
    public static final String KEY_PAY_WEIXIN_ERROMSG = "key.pay.weixin.errmsg";
}
