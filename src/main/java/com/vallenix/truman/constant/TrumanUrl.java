package com.vallenix.truman.constant;

import com.vallenix.android.common.util.StringUtils;
import com.vallenix.truman.AppConfig;
import com.vallenix.truman.datasource.DataSource;

public class TrumanUrl {

    private static final int LOGIN_PORT = 80;
    private static final int PORT = 80;
    private static final int CDN_PORT = 80;
    //for release
    private static final String ONLINE_HOST = "online.example";
    private static final String ONLINE_LOGIN_HOST = "login.online.example";
    private static final String ONLINE_CDN_HOST = "cdn.online.example";
    private static final String ONLINE_CDN_HOST_PREFIX = "cdn";

    //url for debug
    private static final String DEBUG_HOST = "debug.example";
    private static final String DEBUG_LOGIN_HOST = "login.debug.example";
    private static final String DEBUG_CDN_HOST = "debug.example";

    /**
     * These are read once, when the class loads, so DataSource must be usable before the first
     * access to TrumanUrl. Later edits to the pref store are not seen unless setHost is called.
     */
    private static String host = DataSource.getInstance().getPrefStore().getHost();
    private static String loginHost = DataSource.getInstance().getPrefStore().getLoginHost();
    private static String cdnHost = DataSource.getInstance().getPrefStore().getCdnHost();

    public static String getHost() {
        // On an empty value, the default is cached in the field but not written back to the pref
        // store.
        if (StringUtils.isEmpty(host)) {
            host = getDefaultHost();
        }
        return host;
    }

    public static String getLoginHost() {
        if (StringUtils.isEmpty(loginHost)) {
            loginHost = getDefaultLoginHost();
        }
        return loginHost;
    }

    private static String getCdnHost() {
        if (StringUtils.isEmpty(cdnHost)) {
            cdnHost = getDefaultCdnHost();
        }
        return cdnHost;
    }

    /**
     * One host is used for both the API and the CDN. The login host is left as it was.
     */
    public static void setHost(String host) {
        setHost(host, host);
    }

    /**
     * Sets the online API and CDN hosts without checking AppConfig. The login host is still not
     * changed.
     */
    public static void setHostOnline() {
        setHost(ONLINE_HOST, ONLINE_CDN_HOST);
    }

    /**
     * The fields are set first, so URLs built later in this process use the new hosts right away.
     * The pref store then keeps them for the next class load.
     */
    private static void setHost(String newHost, String newCdnHost) {
        host = newHost;
        cdnHost = newCdnHost;
        DataSource.getInstance().getPrefStore().setHost(host);
        DataSource.getInstance().getPrefStore().setCdnHost(cdnHost);
    }

    private static String getDefaultHost() {
        return AppConfig.isOnlineServer() ? ONLINE_HOST : DEBUG_HOST;
    }

    private static String getDefaultLoginHost() {
        return AppConfig.isOnlineServer() ? ONLINE_LOGIN_HOST : DEBUG_LOGIN_HOST;
    }

    private static String getDefaultCdnHost() {
        return AppConfig.isOnlineServer() ? ONLINE_CDN_HOST : DEBUG_CDN_HOST;
    }

    public static int getPort() {
        return PORT;
    }

    public static int getLoginPort() {
        return LOGIN_PORT;
    }

    public static int getCdnPort() {
        return CDN_PORT;
    }

    public static String getRootUrl() {
        return getPort() == 80 ? "http://" + getHost()
                : "http://" + getHost() + ":" + getPort();
    }

    public static String getLoginRootUrl() {
        return getLoginPort() == 80 ? "http://" + getLoginHost()
                : "http://" + getLoginHost() + ":" + getLoginPort();
    }

    public static final String LOGIN_SERVICE_WEIBO = "weibo";
    public static final String LOGIN_SERVICE_RENREN = "renren";
    public static final String LOGIN_SERVICE_QQ = "qq";
    public static String getThirdPartyLoginUrl(String service, String device) {
        return String.format("http://%s/oauth/login?service=%s&device=%s",
                getLoginHost(), service, device);
    }

    public static String getCdnRootUrl() {
        return getCdnPort() == 80 ? "http://" + getCdnHost()
                : "http://" + getCdnHost() + ":" + getCdnPort();
    }

    public static String getPrefix() {
        return getRootUrl() + "/android";
    }

    public static String getLoginPrefix() {
        return getLoginRootUrl() + "/android";
    }

    public static String getCdnPrefix() {
        return getCdnRootUrl() + "/android";
    }

    private final static String MAIN_DOMAIN = "example";
    private final static String COURSE_PREFIX = "gwy";

    /**
     * This is the only endpoint here on the login host. All the others below use getPrefix on the
     * API host.
     */
    public static String loginUrl() {
        return getLoginPrefix() + "/users/login";
    }

    public static String ssoLoginUrl() {
        return getPrefix() + "/users/ssologin";
    }

    public static String episodeListUrl() {
        return getPrefix() + "/episodes";
    }
    public static String userInfoListUrl() {
        return getPrefix() + "/users";
    }

    public static String lectureListUrl() {
        // The lecture, version and pay URLs put the "/gwy" segment in directly, rather than asking
        // CourseLogic for a prefix the way CourseUrl does.
        return getPrefix() + "/gwy/lectures";
    }

    public static String lectureDetailtUrl(int lecturId) {
        return getPrefix() + "/gwy/lectures/" + lecturId;
    }

    public static String userInfoSetting() {
        return getPrefix() + "/users/settings";
    }

    public static String getVersionUrl() {
        return getPrefix() + "/gwy/apps";
    }

    public static String episodeUserInfos(int episodId) {
        // For example, episodeUserInfos(5) gives "<prefix>/gwy/episodes/5/downloads/users".
        return String.format("%s/%s/episodes/%d/downloads/users", getPrefix(), COURSE_PREFIX, episodId);
    }

    // pay related urls.
    public static String payOrderUrl() {
        return getPrefix() + "/gwy/orders";
    }

    public static String payFreeUrl(int lectureId) {
        return getPrefix() + "/gwy/pay/" + lectureId + "/freepay";
    }

    public static String payAlipayUrl() {
        return getPrefix() + "/gwy/pay/mobile";
    }

    public static String payUnionpayUrl() {
        return getPrefix() + "/gwy/pay/wap";
    }

    public static String payWeixinUrl() {
        return getPrefix() + "/gwy/pay/weixin";
    }

    public static String payStatusUrl(String productId) {
        return getPrefix() + "/gwy/pay/ispaid?productId=" + productId;
    }

    // address editor related urls.
    public static String addressUrl(int orderId) {
        return getPrefix() + "/gwy/orders/" + orderId + "/address";
    }
}
