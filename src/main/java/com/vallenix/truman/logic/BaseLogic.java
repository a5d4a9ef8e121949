/*
 * Base class for the app's logic classes. It points the store accessors at the shared DataSource
 * singleton and adds helpers for the current activity and the signed-in user id.
 */
package com.vallenix.truman.logic;

import com.vallenix.android.common.activity.FbActivity;
import com.vallenix.android.common.logic.FbLogic;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.datasource.DataSource;
import com.vallenix.truman.datasource.DbStore;
import com.vallenix.truman.datasource.MemStore;
import com.vallenix.truman.datasource.PrefStore;
import com.vallenix.truman.exception.NotLoginException;

public class BaseLogic extends FbLogic {

    @Override
    protected DataSource getDatasource() {
        return DataSource.getInstance();
    }
    
    @Override
    protected MemStore getMemStore() {
    	return getDatasource().getMemStore();
    }
    
    @Override
    protected PrefStore getPrefStore() {
    	return getDatasource().getPrefStore();
    }
    
    @Override
    protected DbStore getDbStore() {
    	return getDatasource().getDbStore();
    }

	protected FbActivity getCurrentActivity() {
		return TrumanRuntime.getInstance().getCurrentActivity();
	}
	
	/**
	 * Returns 0 when no user is signed in. Before throwing, UserLogic.getUserId also sends the
	 * current activity to LoginActivity and finishes it.
	 */
	protected int getCurrentUserId() {
		try {
			return UserLogic.getInstance().getUserId();
		} catch (NotLoginException e) {
			// NO-OP
		}
		return 0;
	}
}
