/*
 * Stand-in for the WeChat app behind the WeChat SDK's IWXAPI (com.tencent.mm.sdk, billing), which
 * cannot be had here. sendReq(PayReq) answers as the WeChat app would after a payment screen:
 * it starts the app's <applicationId>.wxapi.WXPayEntryActivity with a PayResp in the intent
 * extras (errCode from WXAPIFactory.getPayErrCode(), -2 user cancelled unless a test changed it);
 * handleIntent reads that answer back and hands it to the handler's onResp.
 */
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.vallenix.android.common.util.L;

class WXApiStandIn implements IWXAPI {
    private static final String TAG = "WXApiStandIn";

    private static final String EXTRA_TYPE = "_wxapi_command_type";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";
    private static final String EXTRA_PREPAY_ID = "_wxapi_payresp_prepayid";

    private final Context context;
    private String appId;

    WXApiStandIn(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        L.d(TAG, "registerApp " + appId);
        this.appId = appId;
        WXAPIFactory.recordRegistration(appId);
        return true;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        // The SDK's sendReq also carries other requests, such as sign-in and sharing, to WeChat;
        // here anything but a PayReq gets false.
        if (!(req instanceof PayReq)) {
            L.d(TAG, "sendReq: only pay requests are answered");
            return false;
        }
        PayReq payReq = (PayReq) req;
        int errCode = WXAPIFactory.getPayErrCode();
        L.d(TAG, "sendReq pay (app " + appId + ") appId " + payReq.appId + " prepayId " + payReq.prepayId + " -> errCode " + errCode);

        String packageName = context.getPackageName();
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity"));
        intent.putExtra(EXTRA_TYPE, PayResp.TYPE_PAY);
        intent.putExtra(EXTRA_ERR_CODE, errCode);
        intent.putExtra(EXTRA_ERR_STR, errStr(errCode));
        intent.putExtra(EXTRA_PREPAY_ID, payReq.prepayId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The answer comes later, on the main thread, as from another app.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                context.startActivity(intent);
            }
        });
        // true with no check of the request's fields, which the SDK's sendReq runs through
        // checkArgs before sending.
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || handler == null || !intent.hasExtra(EXTRA_TYPE)) {
            return false;
        }
        int type = intent.getIntExtra(EXTRA_TYPE, 0);
        // Only pay answers are read, and nothing ever reaches onReq, where the SDK's handleIntent
        // also passes WeChat's requests to onReq.
        if (type != PayResp.TYPE_PAY) {
            L.d(TAG, "handleIntent: unknown type " + type);
            return false;
        }
        PayResp resp = new PayResp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
        resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
        resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
        handler.onResp(resp);
        return true;
    }

    private static String errStr(int errCode) {
        switch (errCode) {
            case 0:
                return null;
            case -2:
                return "user cancelled";
            default:
                return "pay failed";
        }
    }
}
