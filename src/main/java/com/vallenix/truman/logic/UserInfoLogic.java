/*
 * Resolves user ids to user info for display. A lookup checks an in-memory map, then the local
 * database, and if the id is still unknown it queues the id. A Handler job runs every 3 seconds,
 * sends all queued ids in one GetUserInfoListApi request, stores the results in memory and in the
 * database, and notifies registered observers. Callers may therefore get null at first and should
 * redraw on onUserInfoUpdated.
 */
package com.vallenix.truman.logic;

import android.os.Handler;

import com.vallenix.android.common.DeviceConfig;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.api.GetUserInfoListApi;
import com.vallenix.truman.data.UserInfo;
import com.vallenix.truman.datasource.DbHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserInfoLogic extends BaseLogic {

	private static UserInfoLogic me;
	private final int MAX_ENTERIES = 100;

	/**
	 * Each run reschedules itself, so once started the polling continues for the life of the
	 * singleton.
	 */
	Runnable userInfoChecker = new Runnable() {
		@Override
		public void run() {
			refreshUserInfo();
			refreshUserInfoHandler.postDelayed(userInfoChecker,
					3000L);
		}
	};

	private Handler refreshUserInfoHandler;
	private HashMap<Integer, UserInfo> userInfoCache;
	private List<Integer> pendingUserList;
	private Set<IUserInfoObserver> observers;
	private RuntimeExceptionDao<com.vallenix.truman.table.UserInfo, Integer> userInfoDao;

	private UserInfoLogic() {
		refreshUserInfoHandler = new Handler();
		userInfoCache = new HashMap<Integer, UserInfo>();
		pendingUserList = new ArrayList<Integer>();
		observers = new HashSet<IUserInfoObserver>();
		// Starts the polling loop. The first run sees an empty queue and makes no request, so it
		// never touches the DAO that is set just after.
		userInfoChecker.run();

		userInfoDao = DbHelper
				.createDao(com.vallenix.truman.table.UserInfo.class);

	}

	public static UserInfoLogic getInstance() {
		if (me == null) {
			synchronized (UserInfoLogic.class) {
				if (me == null) {
					me = new UserInfoLogic();
				}
			}
		}

		return me;
	}

	public void registerObserver(IUserInfoObserver observer) {
		observers.add(observer);
	}

	public void deRegisterObserver(IUserInfoObserver observer) {
		observers.remove(observer);
	}

	public UserInfo getUserInfo(int userId) {

		UserInfo userInfo = userInfoCache.get(userId);

		if (userInfo == null) {
			com.vallenix.truman.table.UserInfo dbUserInfo = userInfoDao
					.queryForId(userId);
			if (dbUserInfo != null) {
				// A database hit is returned but not put in the memory map, so the next call
				// queries the database again.
				userInfo = new UserInfo(dbUserInfo.getId(),
						dbUserInfo.getNickname());
			}
		}

		if (userInfo == null) {
			boolean pending = false;
			// Scans the whole queue, so an id is queued at most once however often it is looked up
			// before the reply.
			for (int i = 0; i < pendingUserList.size(); i++) {
				int id = pendingUserList.get(i);
				if (id == userId) {
					pending = true;
				}
			}

			// Without network the id is not queued; a later call queues it once the network is
			// back.
			if (!pending
					&& DeviceConfig.getInstance().isNetworkAvailable()) {
				pendingUserList.add(userId);
			}
		}

		return userInfo;
	}

	public String getUserName(int userId) {
		UserInfo userInfo = getUserInfo(userId);
		return userInfo == null ? String.valueOf(userId) : userInfo.getName();
	}

	private void refreshUserInfo() {
		if (!pendingUserList.isEmpty()) {
			// 是否有网络 //没有网络的时候就不get了， 但要清空pending的list
			if (!DeviceConfig.getInstance().isNetworkAvailable()) {
				pendingUserList.clear();
			} else {
				int[] ids = new int[pendingUserList.size()];
				for (int i = 0; i < pendingUserList.size(); i++) {
					ids[i] = pendingUserList.get(i);
				}
				GetUserInfoListApi getUserInfoListApi = new GetUserInfoListApi(
						ids) {
					@Override
					protected void onSuccess(List<UserInfo> userList) {

						// This is a coarse size cap: if adding the batch would pass 100 entries,
						// the whole map is emptied first. For example, 90 cached entries plus 20
						// new ones clears the map and keeps only the 20.
						if (userInfoCache.size() + userList.size() > MAX_ENTERIES) {
							// Remove all the entries
							userInfoCache.clear();
						}
						
						for (int i = 0; i < userList.size(); i++) {
							UserInfo userInfo = userList.get(i);
							int id = userInfo.getId();
							
							// Only ids that came back leave the queue; missing ones stay and are
							// sent again on the next run.
							for (int ix = 0; ix < pendingUserList.size(); ix++) {
								int uid = pendingUserList.get(ix);
								if (uid == id) {
									pendingUserList.remove(ix);
									break;
								}
							}
							userInfoCache.put(id, userInfo);
							userInfoDao.createOrUpdate(new com.vallenix.truman.table.UserInfo(userInfo.getId(), userInfo.getNickname()));
						}
						
						for (IUserInfoObserver observer : observers) {
							observer.onUserInfoUpdated(userList);
						}
					}
				};
				getUserInfoListApi
						.call(TrumanRuntime.getInstance().getCurrentActivity());
			}
		}
	}

}
