/*
 * Asks whether the signed-in user has paid for a product and reads the raw body as plain text
 * rather than JSON. After trimming whitespace, only the exact words true and false are accepted;
 * anything else fails decoding.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.exception.DecodeResponseException;
import com.vallenix.android.common.network.api.AbstractApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.TrumanUrl;

import org.apache.http.HttpEntity;

import java.io.IOException;

/**
 * Whether the signed-in user has paid for the product.
 */
public class PayStatusApi extends AbstractApi<BaseForm, Boolean> {
    public PayStatusApi(String productId) {
        super(TrumanUrl.payStatusUrl(productId), null);
    }

    @Override
    protected Boolean decodeResponse(HttpEntity body) throws DecodeResponseException, IOException {
        // trim() lets a body such as "true\n" still match; case is not folded, so "True" is
        // rejected.
        String text = readBody(body).trim();
        if ("true".equals(text)) {
            return Boolean.TRUE;
        } else if ("false".equals(text)) {
            return Boolean.FALSE;
        }
        // The rejected text is put in the message, so the log shows what the server actually sent.
        throw new DecodeResponseException(apiName() + ": not a boolean: " + text);
    }

    @Override
    protected String apiName() {
        return PayStatusApi.class.getSimpleName();
    }
}
