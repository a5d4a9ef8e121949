/*
 * Stand-in for the WeChat SDK's BaseReq (com.tencent.mm.sdk, billing), which cannot be had here.
 * The app only uses it as the parameter type of IWXAPI.sendReq and IWXAPIEventHandler.onReq.
 */
package com.tencent.mm.sdk.modelbase;

/**
 * Empty here, whereas the SDK's BaseReq carries fields such as transaction and methods such as
 * getType.
 */
public abstract class BaseReq {
}
