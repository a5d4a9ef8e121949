/*
 * Keeps the logged-in user in memory and falls back to PrefStore for it, on top of the FbMemStore
 * cache.
 */
package com.vallenix.truman.datasource;

import com.vallenix.android.common.dataSource.FbMemStore;
import com.vallenix.truman.data.User;

public class MemStore extends FbMemStore {
    private static MemStore me;

    private User loginUser;

    private MemStore() {
    }

    static MemStore getInstance() {
        if (me == null) {
            synchronized (MemStore.class) {
                if (me == null) {
                    me = new MemStore();
                }
            }
        }

        return me;
    }

    @Override
    public void clearMemCache() {
        super.clearMemCache();
    }

    @Override
    protected PrefStore getPrefStore() {
        return (PrefStore) super.getPrefStore();
    }
    public User getLoginUser() {
        // While no user is cached, every call reads preferences again. This includes the case
        // where preferences also hold none.
        if (loginUser == null) {
            loginUser = getPrefStore().getLoginUser();
        }
        return loginUser;
    }
    public void setLoginUser(User loginUser) {
        this.loginUser = loginUser;
    }
    public Integer getLoginUserId() {
        User loginUser = getLoginUser();
        // Returns null rather than an id when no user is found in either store.
        return loginUser == null ? null : loginUser.getId();
    }
}
