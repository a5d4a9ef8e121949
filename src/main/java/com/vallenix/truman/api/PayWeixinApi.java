/*
 * Posts product, order and count to this payment URL and decodes the reply into a PayWeixinInfo.
 * Unlike PayAlipayApi and PayUnionpayApi it sends no coupon parameter.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.network.api.AbsObjectApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.TrumanUrl;
import com.vallenix.truman.data.PayWeixinInfo;

/**
 * The WeChat prepay request of an order.
 */
public class PayWeixinApi extends AbsObjectApi<BaseForm, PayWeixinInfo> {
    public PayWeixinApi(String productId, String orderId, int count) {
        // productId and orderId are strings and count an int, matching the other payment requests
        // rather than PayGenOrderId's int lecture id.
        super(TrumanUrl.payWeixinUrl(), new BaseForm()
                .addParam("productId", productId)
                .addParam("orderId", orderId)
                .addParam("count", count), PayWeixinInfo.class);
    }

    @Override
    protected String getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String apiName() {
        return PayWeixinApi.class.getSimpleName();
    }
}
