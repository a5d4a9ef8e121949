/*
 * Callback contract with one method, which receives the list of user infos whose nicknames were
 * fetched.
 */
package com.vallenix.truman.logic;

import com.vallenix.truman.data.UserInfo;

import java.util.List;

/**
 * Told by UserInfoLogic when user infos (nicknames) have been fetched.
 */
public interface IUserInfoObserver {
    void onUserInfoUpdated(List<UserInfo> userInfos);
}
