/*
 * Posts an Address to the same order address URL that GiftAddressGetApi reads. BeanForm builds the
 * parameters from the address bean, and the reply is decoded only as a BaseData because it carries
 * no fields.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.data.BaseData;
import com.vallenix.android.common.network.api.AbsObjectApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.android.common.network.form.BeanForm;
import com.vallenix.truman.constant.TrumanUrl;
import com.vallenix.truman.data.Address;

/**
 * Saves the gift address of an order; the server answers an empty object.
 */
public class GiftAddressSetApi extends AbsObjectApi<BaseForm, BaseData> {
    public GiftAddressSetApi(int orderId, Address address) {
        super(TrumanUrl.addressUrl(orderId), new BeanForm(address), BaseData.class);
    }

    @Override
    protected String getMethod() {
        // POST is what separates this write from the read; without this override the request would
        // use the base class default, as GiftAddressGetApi does.
        return METHOD_POST;
    }

    @Override
    protected String apiName() {
        return GiftAddressSetApi.class.getSimpleName();
    }
}
