/*
 * Stand-in for the WeChat SDK's PayResp (com.tencent.mm.sdk, billing), which cannot be had here.
 * The answer to a PayReq, handed to WXPayEntryActivity.onResp; carries the request's prepayId.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    /** Command type of a pay request. */
    public static final int TYPE_PAY = 5;

    public String prepayId;

    @Override
    public int getType() {
        return TYPE_PAY;
    }
}
