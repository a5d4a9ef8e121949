/*
 * Object api base: the body is read as text, parsed as one JSON object and mapped onto the result
 * class given to the constructor.
 */
package com.vallenix.android.common.network.api;

import com.vallenix.android.common.exception.DecodeResponseException;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.android.json.JsonMapper;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * An api answering one JSON object, mapped onto resultClass by JsonMapper.
 */
public abstract class AbsObjectApi<F extends BaseForm, T> extends AbstractApi<F, T> {
    private final Class<T> resultClass;

    public AbsObjectApi(String url, F form, Class<T> resultClass) {
        super(url, form);
        this.resultClass = resultClass;
    }

    @Override
    protected T decodeResponse(HttpEntity body) throws DecodeResponseException, IOException {
        return decodeBody(readBody(body));
    }

    /**
     * Protected, so a subclass can decode a body string obtained another way; runtime errors from
     * the mapper pass through here, and syncCall rewraps them as DecodeResponseException.
     */
    protected T decodeBody(String body) throws DecodeResponseException {
        try {
            return JsonMapper.parseJsonObject(new JSONObject(body), resultClass);
        } catch (JSONException e) {
            throw new DecodeResponseException(apiName(), e);
        }
    }
}
