/*
 * URL helpers built on java.net form encoding in UTF-8: they encode a value, cut the query out of
 * a URL, and split a query into decoded name-value pairs in their original order.
 */
package com.vallenix.android.common.util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class UrlUtils {

    private static final String CHARSET = "UTF-8";

    public static String encodeUrl(String s) {
        if (s == null) {
            return "";
        }
        try {
            // Form encoding turns a space into "+" and "a&b" into "a%26b".
            return URLEncoder.encode(s, CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the part of url between '?' and '#' (still encoded), "" when there is none
     */
    public static String getQuery(String url) {
        if (url == null) {
            return "";
        }
        int start = url.indexOf('?');
        if (start < 0) {
            return "";
        }
        int end = url.indexOf('#', start);
        return end < 0 ? url.substring(start + 1) : url.substring(start + 1, end);
    }

    /**
     * Splits "a=1&b=x%20y" into pairs in their order, names and values URL-decoded. A name with no
     * '=' gets an empty value.
     */
    public static List<NameValuePair> queryToPairs(String query) {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        if (StringUtils.isEmpty(query)) {
            return pairs;
        }
        // split drops trailing empty strings and empty parts are skipped, so "a=1&&b" gives two
        // pairs; repeated names stay as separate pairs.
        for (String part : query.split("&")) {
            if (part.length() == 0) {
                continue;
            }
            // Only the first '=' splits the part, e.g. "a=b=c" gives name "a" and value "b=c".
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            pairs.add(new BasicNameValuePair(decode(name), decode(value)));
        }
        return pairs;
    }

    private static String decode(String s) {
        try {
            // URLDecoder also turns "+" into a space, e.g. "x+y%21" becomes "x y!".
            return URLDecoder.decode(s, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // malformed escape: keep the raw text
            return s;
        }
    }
}
