/*
 * Wraps the app's shared preferences behind a single lazily created instance. Host names, account,
 * password and the SSO flag are plain values in common preferences, written with commit. The login
 * user is JSON in the user-level store, and version info is JSON in common preferences. String
 * getters return an empty string and the SSO flag returns false when nothing has been saved yet.
 */
package com.vallenix.truman.datasource;

import com.vallenix.android.common.dataSource.FbPrefStore;
import com.vallenix.android.common.exception.JsonException;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.data.User;
import com.vallenix.truman.data.Version;

public class PrefStore extends FbPrefStore {
    private static final String KEY_HOST = "host";
    private static final String KEY_LOGIN_HOST = "login.host";
    private static final String KEY_CDN_HOST = "cdn.host";

    private static final String KEY_LOGIN_USER = "login.user";
    private static final String KEY_USER_ACCOUNT = "user.account";
    private static final String KEY_USER_PASSWORD = "user.password";
    private static final String KEY_IS_SSO_ACCOUNT = "is.sso.account";

    private static final String KEY_VERSION = "version";

    private static PrefStore me;

    private PrefStore() {
    }

    public static PrefStore getInstance() {
        if (me == null) {
            synchronized (PrefStore.class) {
                if (me == null) {
                    me = new PrefStore();
                }
            }
        }

        return me;
    }

    public void setHost(String host) {
        // commit writes synchronously, so a following getHost already sees the new value.
        commonPreference()
                .edit()
                .putString(KEY_HOST, host)
                .commit();
    }

    public String getHost() {
        return commonPreference()
                .getString(KEY_HOST, "");
    }

    public void setLoginHost(String host) {
        commonPreference()
                .edit()
                .putString(KEY_LOGIN_HOST, host)
                .commit();
    }

    public String getLoginHost() {
        return commonPreference()
                .getString(KEY_LOGIN_HOST, "");
    }

    public void setCdnHost(String host) {
        commonPreference()
                .edit()
                .putString(KEY_CDN_HOST, host)
                .commit();
    }

    public String getCdnHost() {
        return commonPreference()
                .getString(KEY_CDN_HOST, "");
    }

    /**
     * Read through the user-level JSON helper, the same one setLoginUser writes with. A JSON parse
     * failure is logged and null is returned, just as when no user is stored.
     */
    public User getLoginUser() {
        User user = null;
        try {
            user = getJsonValueFromUser(KEY_LOGIN_USER, User.class);
        } catch (JsonException e) {
            L.e(this, e);
        }

        return user;
    }

    public void setLoginUser(User loginUser) {
        // Passing null is how DataSource.clearAuthInfo removes the stored user.
        setJsonToUser(KEY_LOGIN_USER, loginUser);
    }

    public void setUserAccount(String account) {
        commonPreference()
                .edit()
                .putString(KEY_USER_ACCOUNT, account)
                .commit();
    }

    public String getUserAccount() {
        return commonPreference()
                .getString(KEY_USER_ACCOUNT, "");
    }

    public void setUserPassword(String password) {
        commonPreference()
                .edit()
                .putString(KEY_USER_PASSWORD, password)
                .commit();
    }

    public String getUserPassword() {
        return commonPreference()
                .getString(KEY_USER_PASSWORD, "");
    }

    public void setIsSsoAccount(boolean isSsoAccount) {
        commonPreference()
                .edit()
                .putBoolean(KEY_IS_SSO_ACCOUNT, isSsoAccount)
                .commit();
    }

    public boolean isSsoAccount() {
        return commonPreference()
                .getBoolean(KEY_IS_SSO_ACCOUNT, false);
    }

    /**
     * Returns null both when no version was saved and when the stored JSON fails to parse. The
     * error is only printed.
     */
    public Version getVersion() {
        Version versionInfo = null;
        try {
            versionInfo = getJsonValueFromCommon(KEY_VERSION, Version.class);
        } catch (JsonException e) {
            e.printStackTrace();
        }
        return versionInfo;
    }

    /**
     * Writes to common preferences, the same store getVersion reads from through
     * getJsonValueFromCommon.
     */
    public void setVersionInfo(Version versionInfo) {
        innerSaveJson(commonPreference(), KEY_VERSION, versionInfo);
    }
}
