/*
 * Settings container that shows a logged-in or logged-out child fragment depending on UserLogic's
 * login state. It refreshes on every start. While started, it listens on the local broadcast
 * manager for "action.account.logout", so the logged-out panel appears as soon as the account logs
 * out. The receiver is unregistered in onStop.
 */
package com.vallenix.truman.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenix.truman.R;
import com.vallenix.truman.logic.UserLogic;

public class SettingsFragment extends BaseFragment{
	
	BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(! intent.getAction().equals("action.account.logout")) {
				return;
			}
			refresh();
		}
	};
	
    protected View innerCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings, container, false);
        return view;
    }

    protected void afterViewsInflate() {
        super.afterViewsInflate();

    }
    
    public void onStart() {
    	super.onStart();
    	refresh();
    	IntentFilter filter = new IntentFilter("action.account.logout");
    	LocalBroadcastManager.getInstance(getActivity()).registerReceiver(logoutReceiver, filter);
    }

    public void onStop() {
    	super.onStop();
    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(logoutReceiver);
    }

    private void refresh() {
    	FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Each call creates a new child fragment, so the settings content is fully rebuilt on
        // every start and on every logout.
        if(UserLogic.getInstance().isUserLogin()) {
        	ft.replace(R.id.settings_container, new SettingsLoginFragment());
        }else{
        	ft.replace(R.id.settings_container, new SettingsLogoutFragment());
        }
        // commitAllowingStateLoss avoids the exception a plain commit throws if this runs after
        // state has been saved; the child is rebuilt on the next start anyway.
        ft.commitAllowingStateLoss();
    }
}
