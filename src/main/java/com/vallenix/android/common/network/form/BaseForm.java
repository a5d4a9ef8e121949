/*
 * Keeps parameters in a LinkedHashMap, so getParams lists them in the order their names were first
 * added.
 */
package com.vallenix.android.common.network.form;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Request parameters of an api: the query of a GET, the form body of a POST.
 * Adding a name that is already present replaces its value.
 */
public class BaseForm {
    private final Map<String, String> params = new LinkedHashMap<String, String>();

    public BaseForm addParam(String name, int value) {
        return addParam(name, String.valueOf(value));
    }

    public BaseForm addParam(String name, long value) {
        return addParam(name, String.valueOf(value));
    }

    public BaseForm addParam(String name, String value) {
        // Replacing a value keeps the name's first position: page=0, size=10, then page=2 gives
        // page=2, size=10.
        params.put(name, value);
        return this;
    }

    /**
     * Builds a new list on every call, so editing it leaves the form unchanged.
     */
    public List<NameValuePair> getParams() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            pairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        return pairs;
    }
}
