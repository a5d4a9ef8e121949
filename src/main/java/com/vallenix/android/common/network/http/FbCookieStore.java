/*
 * Persists HttpClient cookies as JSON strings in a private SharedPreferences file, one entry per
 * name, domain and path. getCookies and clearExpired decode every entry, and clear empties the
 * file, so it must hold only these entries. The public methods are synchronized on the single
 * instance, and commit writes before each returns.
 */
package com.vallenix.android.common.network.http;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallenix.android.common.FbApplication;
import com.vallenix.android.common.util.L;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cookie store of the api HttpClient. Cookies live in the SharedPreferences of the current
 * FbApplication (read on every access), so the session survives restarts.
 */
public class FbCookieStore implements CookieStore {
    private static final String TAG = "FbCookieStore";
    private static final String PREF_NAME = "fb_cookies";
    private static final FbCookieStore INSTANCE = new FbCookieStore();

    private FbCookieStore() {
    }

    public static FbCookieStore getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void addCookie(Cookie cookie) {
        SharedPreferences.Editor editor = getPrefs().edit();
        String key = keyOf(cookie);
        // An expired cookie is not stored; it deletes any stored cookie with the same key, so
        // resending a cookie with a past expiry removes it.
        if (cookie.isExpired(new Date())) {
            editor.remove(key);
        } else {
            editor.putString(key, encode(cookie));
        }
        editor.commit();
    }

    @Override
    public synchronized List<Cookie> getCookies() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        // Expired cookies are returned too until clearExpired drops them; entries that fail to
        // decode are skipped here but stay stored.
        for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
            Cookie cookie = decode(String.valueOf(entry.getValue()));
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    @Override
    public synchronized boolean clearExpired(Date date) {
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        boolean removed = false;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            Cookie cookie = decode(String.valueOf(entry.getValue()));
            if (cookie == null || cookie.isExpired(date)) {
                editor.remove(entry.getKey());
                removed = true;
            }
        }
        if (removed) {
            editor.commit();
        }
        return removed;
    }

    @Override
    public synchronized void clear() {
        getPrefs().edit().clear().commit();
    }

    private static SharedPreferences getPrefs() {
        // Resolves the application on every call, so FbApplication.getInstance() must be non-null
        // before any store method runs.
        return FbApplication.getInstance().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Same identity as HttpClient's CookieIdentityComparator: name, domain, path. */
    private static String keyOf(Cookie cookie) {
        // Domain is lower-cased with Locale.ROOT and a missing path counts as "/", so a cookie
        // named sid with no domain or path gets the key "sid||/".
        String domain = cookie.getDomain() == null ? "" : cookie.getDomain().toLowerCase(Locale.ROOT);
        String path = cookie.getPath() == null ? "/" : cookie.getPath();
        return cookie.getName() + "|" + domain + "|" + path;
    }

    private static String encode(Cookie cookie) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            // putOpt skips a null domain or path, leaving decode's has checks false so those stay
            // unset.
            json.putOpt("domain", cookie.getDomain());
            json.putOpt("path", cookie.getPath());
            // Session cookies have no expiry entry and come back with none, so isExpired never
            // removes them.
            if (cookie.getExpiryDate() != null) {
                json.put("expiry", cookie.getExpiryDate().getTime());
            }
            json.put("secure", cookie.isSecure());
            json.put("version", cookie.getVersion());
        } catch (JSONException e) {
            L.e(TAG, e);
        }
        return json.toString();
    }

    private static Cookie decode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            BasicClientCookie cookie = new BasicClientCookie(json.getString("name"),
                    json.isNull("value") ? null : json.getString("value"));
            if (json.has("domain")) {
                cookie.setDomain(json.getString("domain"));
            }
            if (json.has("path")) {
                cookie.setPath(json.getString("path"));
            }
            if (json.has("expiry")) {
                cookie.setExpiryDate(new Date(json.getLong("expiry")));
            }
            cookie.setSecure(json.optBoolean("secure"));
            cookie.setVersion(json.optInt("version"));
            return cookie;
        } catch (JSONException e) {
            L.e(TAG, e);
            return null;
        }
    }
}
