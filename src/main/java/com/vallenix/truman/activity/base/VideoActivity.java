/*
 * Base for playback screens that react to phone calls. A receiver for phone-state and
 * outgoing-call broadcasts is registered in onCreate and unregistered in onDestroy, so it keeps
 * firing while the activity is in the background. Subclasses supply the busy and idle hooks, the
 * play type and the room info.
 */
package com.vallenix.truman.activity.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.vallenix.android.common.util.L;
import com.vallenix.truman.data.RoomInfo;

public abstract class VideoActivity extends BaseActivity {
    private static final String TAG = "VideoActivity";

    /**
     * 电话占线或拨出时调用
     */
    protected abstract void onPhoneBusy();

    /**
     * 电话空闲时调用
     */
    protected abstract void onPhoneIdle();

    public abstract int getPlayType();

    public abstract RoomInfo getRoomInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d(TAG, "onCreate");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        registerReceiver(telephoneReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        L.d(TAG, "onDestroy");

        unregisterReceiver(telephoneReceiver);
    }

    BroadcastReceiver telephoneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                L.d(TAG, "ACTION_PHONE_STATE_CHANGED");
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                // Only the idle state calls onPhoneIdle; every other state, such as ringing or
                // off-hook, counts as busy.
                if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    onPhoneIdle();
                } else {
                    onPhoneBusy();
                }
            } else if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                L.d(TAG, "ACTION_NEW_OUTGOING_CALL");
                // An outgoing call counts as busy at once, before any phone-state change arrives.
                onPhoneBusy();
            }
        }
    };
}
