/*
 * A read-only holder of the Alipay order fields, with one getter per field. The app computes
 * nothing here: sign and sign_type arrive with the other fields, ready to be passed on.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

/**
 * Alipay order parameters signed by the server; the app joins them into the order string.
 */
public class PayAlipayInfo extends BaseData {
    /**
     * Field names follow the JSON keys as they stand, leading underscore and snake case included.
     * No field here has a SerializedName annotation, so renaming a field changes the key it is
     * read from and leaves it null.
     */
    private String _input_charset;
    private String body;
    private String it_b_pay;
    private String notify_url;
    private String out_trade_no;
    private String partner;
    private String payment_type;
    private String seller_id;
    private String service;
    private String subject;
    private String total_fee;
    private String sign;
    private String sign_type;

    public String get_input_charset() {
        return _input_charset;
    }

    public String getBody() {
        return body;
    }

    public String getIt_b_pay() {
        return it_b_pay;
    }

    public String getNotify_url() {
        return notify_url;
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public String getPartner() {
        return partner;
    }

    public String getPayment_type() {
        return payment_type;
    }

    public String getSeller_id() {
        return seller_id;
    }

    public String getService() {
        return service;
    }

    public String getSubject() {
        return subject;
    }

    public String getTotal_fee() {
        return total_fee;
    }

    public String getSign() {
        return sign;
    }

    public String getSign_type() {
        return sign_type;
    }
}
