/*
 * Reads the gift delivery address of an order; the order id is carried only in the URL, no form is
 * sent, and AbsObjectApi decodes the reply into an Address.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.network.api.AbsObjectApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.TrumanUrl;
import com.vallenix.truman.data.Address;

public class GiftAddressGetApi extends AbsObjectApi<BaseForm, Address> {
    public GiftAddressGetApi(int orderId) {
        // Same addressUrl as GiftAddressSetApi; only the form and the method differ.
        super(TrumanUrl.addressUrl(orderId), null, Address.class);
    }

    @Override
    protected String apiName() {
        return GiftAddressGetApi.class.getSimpleName();
    }
}
