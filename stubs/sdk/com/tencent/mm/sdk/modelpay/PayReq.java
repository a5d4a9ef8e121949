/*
 * Stand-in for the WeChat SDK's PayReq (com.tencent.mm.sdk, billing), which cannot be had here.
 * Holds the order fields PayActivity / PayFragment fill in before IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The SDK's PayReq rejects empty order fields through checkArgs before sending; there is no such
 * check here, so sendReq answers any PayReq.
 */
public class PayReq extends BaseReq {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String packageValue;
    public String nonceStr;
    public String timeStamp;
    public String sign;
}
