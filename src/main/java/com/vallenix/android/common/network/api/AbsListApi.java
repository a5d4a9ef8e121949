/*
 * List api base: the body is read as text and parsed as a JSON array, and each element is handed
 * to decodeJsonObj in order, giving a list of the same length.
 */
package com.vallenix.android.common.network.api;

import com.vallenix.android.common.exception.DecodeResponseException;
import com.vallenix.android.common.network.form.BaseForm;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An api answering a JSON array; each element is decoded by decodeJsonObj.
 */
public abstract class AbsListApi<F extends BaseForm, T> extends AbstractApi<F, List<T>> {
    public AbsListApi(String url, F form) {
        super(url, form);
    }

    protected abstract T decodeJsonObj(JSONObject jsonObject) throws DecodeResponseException;

    @Override
    protected List<T> decodeResponse(HttpEntity body) throws DecodeResponseException, IOException {
        try {
            JSONArray array = new JSONArray(readBody(body));
            List<T> list = new ArrayList<T>(array.length());
            for (int i = 0; i < array.length(); ++i) {
                list.add(decodeJsonObj(array.getJSONObject(i)));
            }
            return list;
        } catch (JSONException e) {
            // Also raised when the body is not an array or an element is not an object; an empty
            // body fails this way, while "[]" gives an empty list.
            throw new DecodeResponseException(apiName(), e);
        }
    }
}
