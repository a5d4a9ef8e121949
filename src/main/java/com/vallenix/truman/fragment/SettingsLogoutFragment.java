/*
 * Settings panel shown when no user is logged in: a login button that opens the login screen, and
 * a tip text that a string resource id can replace. newInstance stores the id both in the field
 * and in the arguments. onCreate reads it back from the arguments, so it survives re-creation, and
 * onViewCreated applies it when it is above 0.
 */
package com.vallenix.truman.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.truman.R;
import com.vallenix.truman.util.ActivityUtils;
import com.umeng.analytics.MobclickAgent;

public class SettingsLogoutFragment extends BaseFragment{
    private static final String KEY_TIP_ID = "tipId";

	@ViewId(R.id.settings_login)
	private View loginBtn;

	@ViewId(R.id.logout_fragment_tip)
	private TextView logoutTipView;
	/**
	 * 0 means keep the layout's default tip text.
	 */
	private int tipId = 0;

    public static SettingsLogoutFragment newInstance(int tipId) {
        SettingsLogoutFragment fragment = new SettingsLogoutFragment();
        Bundle args = new Bundle();
		fragment.setTipId(tipId);
        args.putInt(KEY_TIP_ID, tipId);
        fragment.setArguments(args);
        return fragment;
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Falls back to 0 when the key is missing, which leaves the layout text unchanged.
			tipId = getArguments().getInt(KEY_TIP_ID, 0);
		}
	}

	protected View innerCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_not_login, container, false);
        return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (tipId > 0) {
			logoutTipView.setText(tipId);
		}
	}

	protected void afterViewsInflate() {
		super.afterViewsInflate();
		loginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityUtils.toLogin(getActivity());
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onEvent(getActivity(), "settings_logout");
	}

	public void setTipId(int id) {
		tipId = id;
	}

	/**
	 * Sets the text immediately, so it works only once the view is bound; unlike setTipId, it is
	 * not kept in the arguments.
	 */
	public void setTipText(int id) {
		logoutTipView.setText(id);
	}
}
