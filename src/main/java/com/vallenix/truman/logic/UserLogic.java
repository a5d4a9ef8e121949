/*
 * Singleton that keeps the signed-in user's state. The account, password and SSO flag go to
 * PrefStore, and the logged-in user goes to both MemStore and PrefStore. A user counts as logged
 * in when MemStore holds a user id. getUserId is the strict path for code that needs a user,
 * saveLoginUser starts a new session, and logout wipes the session and broadcasts
 * "action.account.logout".
 */
package com.vallenix.truman.logic;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.vallenix.android.common.logic.FbUserLogic;
import com.vallenix.android.common.network.http.FbCookieStore;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.TrumanApplication;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.activity.LoginActivity;
import com.vallenix.truman.data.User;
import com.vallenix.truman.datasource.DataSource;
import com.vallenix.truman.datasource.MemStore;
import com.vallenix.truman.datasource.PrefStore;
import com.vallenix.truman.exception.NotLoginException;
import com.vallenix.truman.util.ActivityUtils;

public class UserLogic extends FbUserLogic {
	private static final String TAG = "UserLogic";

	private static UserLogic me;
	
	private UserLogic(){
	}
	
	public static UserLogic getInstance() {
		if(me == null){
			synchronized (UserLogic.class) {
				if(me == null){
					me = new UserLogic();
				}
			}
		}
		return me;
	}

	public String getUserAccount() {
		return getPrefStore().getUserAccount();
	}

	private void saveUserAccount(String userAccount) {
		getPrefStore().setUserAccount(userAccount);
	}
	
	public String getUserPassword() {
		return getPrefStore().getUserPassword();
	}
	
	public void saveUserPassword(String password) {
		getPrefStore().setUserPassword(password);
	}
	
	private void setIsSsoAccount(boolean isSso) {
		getPrefStore().setIsSsoAccount(isSso);
	}
	
	public boolean isSsoAccount() {
		return getPrefStore().isSsoAccount();
	}
	
	public void clearUserPassword() {
		// Clears the password by storing an empty string rather than removing the value.
		getPrefStore().setUserPassword("");
	}

	/**
	 * 当前用户已经登录,返回true
	 */
	public boolean isUserLogin(){
		return getLoginUserId()!=null;
	}
	
	/**
	 * 未登录时跳转到LoginActivity并抛出异常
	 * @throws NotLoginException
	 */
	public int getUserId() throws NotLoginException{
		Integer id = getLoginUserId();
		if (id == null) {
			// The redirect is skipped when LoginActivity is already in front, so that screen is
			// not stacked on itself.
			Activity activity = TrumanRuntime.getInstance().getCurrentActivity();
			if (activity != null && !(activity instanceof LoginActivity)) {
				ActivityUtils.toLogin(activity);
				activity.finish();
			}
			throw new NotLoginException();
		}
		return id;
	}

	private Integer getLoginUserId(){
		return getMemStore().getLoginUserId();
	}
	
	public void saveLoginUser(String account, User user, boolean isSsoAccount){
		// Clearing runs first, so the previous user's data is gone before the new account, SSO
		// flag and user are written.
		DataSource.getInstance().clearAllUserData();
		setIsSsoAccount(isSsoAccount);
		saveUserAccount(account);
		saveLoginUser(user);
	}
	
	public User getLoginUser(){
		return getMemStore().getLoginUser();
	}
	
	public void saveLoginUser(User user){
		// The user is written to both stores, so getLoginUser, which reads MemStore, sees it at
		// once.
		getMemStore().setLoginUser(user);
		getPrefStore().setLoginUser(user);
	}
	
    @Override
    protected MemStore getMemStore() {
        // The casts narrow the base store types so that app-specific getters such as
        // getUserAccount and getLoginUserId can be called.
        return (MemStore)super.getMemStore();
    }
    @Override
    protected PrefStore getPrefStore() {
        return (PrefStore)super.getPrefStore();
    }
	
    @Override
	public void logout() {
		L.d(TAG, "logout");
		FbCookieStore.getInstance().clear();
		DataSource.getInstance().clearAuthInfo();
		DataSource.getInstance().clearAllUserData();
		
		// The broadcast goes out after cookies, auth info and user data are cleared, so receivers
		// already see a logged-out state.
		LocalBroadcastManager.getInstance(TrumanApplication.getInstance()).sendBroadcast(new Intent("action.account.logout"));
	}
}
