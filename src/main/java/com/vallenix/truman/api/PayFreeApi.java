/*
 * Posts to a per-lecture URL to claim a free lecture. No form is sent, and the response body is
 * ignored, so the result carries no data.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.network.api.AbstractApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.TrumanUrl;

import org.apache.http.HttpEntity;

/**
 * Claims a free lecture for the signed-in user.
 */
public class PayFreeApi extends AbstractApi<BaseForm, Void> {
    public PayFreeApi(int lectureId) {
        super(TrumanUrl.payFreeUrl(lectureId), null);
    }

    @Override
    protected String getMethod() {
        return METHOD_POST;
    }

    @Override
    protected Void decodeResponse(HttpEntity body) {
        return null;
    }

    @Override
    protected String apiName() {
        return PayFreeApi.class.getSimpleName();
    }
}
