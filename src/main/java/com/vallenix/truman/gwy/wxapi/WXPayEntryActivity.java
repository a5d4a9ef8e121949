/*
 * Receives callbacks from the WeChat SDK after a payment and passes the outcome to the rest of the
 * app. The SDK API is created and registered with the build's app id, then handleIntent routes the
 * launching intent to onReq or onResp. For pay responses, the error code, the message and, when
 * present, the prepay id go out in a local broadcast with action "pay.weixin", and then the
 * activity finishes.
 */
package com.vallenix.truman.gwy.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.vallenix.android.common.util.L;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.activity.base.BaseActivity;
import com.vallenix.truman.gwy.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	private static final String TAG = WXPayEntryActivity.class.getName();
	IWXAPI iwxapi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.e(TAG, "onCreate");
		iwxapi = WXAPIFactory.createWXAPI(this, com.vallenix.truman.BuildConfig.WEIXIN_APP_ID, true);
		iwxapi.registerApp(com.vallenix.truman.BuildConfig.WEIXIN_APP_ID);	
		iwxapi.handleIntent(getIntent(), this);
        
	}
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Storing the new intent keeps getIntent current when the activity is reused, and the SDK
		// must be handed this intent as well.
		setIntent(intent);
		iwxapi.handleIntent(intent, this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.transparent;
	}

	@Override
	public void onReq(BaseReq baseReq) {
		L.e(TAG, "onReq");
		
	}

	@Override
	public void onResp(BaseResp baseResp) {
		L.d(TAG, String.format("onResp: type:%s, errCode:%s, errStr:%s",baseResp.getType(),baseResp.errCode, baseResp.errStr));
        // 5: pay-by-WeChat command type
        if(5 == baseResp.getType()){  
        	Intent intent = new Intent("pay.weixin");
        	intent.putExtra("key.pay.weixin.errcode", baseResp.errCode);
        	intent.putExtra("key.pay.weixin.errmsg", baseResp.errStr);
        	if (baseResp instanceof PayResp) {
        		intent.putExtra("key.pay.weixin.prepayId", ((PayResp)baseResp).prepayId);
        	}
        	((TrumanRuntime)TrumanRuntime.getInstance()).sendLocalBroadCast(intent);
            // Only pay responses close the screen; other response types leave it open.
            finish();
        }  
	}
	
}
