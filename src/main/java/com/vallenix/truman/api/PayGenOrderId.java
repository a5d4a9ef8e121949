/*
 * Creates an order for a lecture by posting its id, and decodes the reply into a PayOrder.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.network.api.AbsObjectApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.TrumanUrl;
import com.vallenix.truman.data.PayOrder;

/**
 * Creates an order for a lecture.
 */
public class PayGenOrderId extends AbsObjectApi<BaseForm, PayOrder> {
    public PayGenOrderId(int lectureId) {
        // The int lecture id goes under the productId parameter, the same name the payment
        // requests use for their string product id.
        super(TrumanUrl.payOrderUrl(), new BaseForm().addParam("productId", lectureId), PayOrder.class);
    }

    @Override
    protected String getMethod() {
        return METHOD_POST;
    }

    @Override
    protected String apiName() {
        return PayGenOrderId.class.getSimpleName();
    }
}
