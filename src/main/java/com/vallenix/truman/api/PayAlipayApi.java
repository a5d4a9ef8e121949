/*
 * Posts product, order, count and coupon to this payment URL and decodes the reply into a
 * PayAlipayInfo. PayUnionpayApi sends the same four parameters; this class differs in returning
 * decoded data instead of handing on a redirect.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.network.api.AbsObjectApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.TrumanUrl;
import com.vallenix.truman.data.PayAlipayInfo;

/**
 * The signed Alipay order parameters of an order.
 */
public class PayAlipayApi extends AbsObjectApi<BaseForm, PayAlipayInfo> {
    public PayAlipayApi(String productId, String orderId, int count, String coupon) {
        super(TrumanUrl.payAlipayUrl(), new BaseForm()
                .addParam("productId", productId)
                .addParam("orderId", orderId)
                .addParam("count", count)
                .addParam("coupon", coupon), PayAlipayInfo.class);
    }

    @Override
    protected String getMethod() {
        // Sent as POST, like the other payment requests in this package.
        return METHOD_POST;
    }

    @Override
    protected String apiName() {
        return PayAlipayApi.class.getSimpleName();
    }
}
