/*
 * Starts a payment by posting product, order, count and coupon. The redirect target is passed to a
 * Listener instead of being decoded from a body. handleRedirect is where the result arrives, and
 * decodeResponse has nothing to produce.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.network.api.AbstractApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.TrumanUrl;

import org.apache.http.HttpEntity;

/**
 * Starts a UnionPay payment: the server redirects to the payment page, whose url goes to the
 * listener (on the request thread). The result is always null.
 */
public class PayUnionpayApi extends AbstractApi<BaseForm, Void> {
    /**
     * Must be non-null: handleRedirect calls it without a check.
     */
    private final Listener listener;

    public PayUnionpayApi(String productId, String orderId, int count, String coupon, Listener listener) {
        super(TrumanUrl.payUnionpayUrl(), new BaseForm()
                .addParam("productId", productId)
                .addParam("orderId", orderId)
                .addParam("count", count)
                .addParam("coupon", coupon));
        this.listener = listener;
    }

    @Override
    protected String getMethod() {
        return METHOD_POST;
    }

    @Override
    protected boolean handleRedirect(String location) {
        // The listener is called synchronously from this method, before true is returned.
        listener.onRedirect(location);
        return true;
    }

    @Override
    protected Void decodeResponse(HttpEntity body) {
        // Always null; the useful output has already gone to the listener.
        return null;
    }

    @Override
    protected String apiName() {
        return PayUnionpayApi.class.getSimpleName();
    }

    /**
     * Receives the redirect location string exactly as handleRedirect got it.
     */
    public interface Listener {
        void onRedirect(String url);
    }
}
