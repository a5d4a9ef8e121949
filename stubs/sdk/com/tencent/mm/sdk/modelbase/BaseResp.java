/*
 * Stand-in for the WeChat SDK's BaseResp (com.tencent.mm.sdk, billing), which cannot be had here.
 * errCode: 0 success, -1 error, -2 user cancelled.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * Unlike the SDK's BaseResp, there are no transaction or openId fields and no checkArgs, toBundle
 * or fromBundle methods.
 */
public abstract class BaseResp {
    public int errCode;
    public String errStr;

    /** Command type of the request this answers (5 = pay). */
    public abstract int getType();
}
