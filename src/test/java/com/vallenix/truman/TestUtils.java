package com.vallenix.truman;

import android.os.Looper;

import com.vallenix.android.common.util.RegUtils;
import com.vallenix.android.common.util.RsaUtils;
import com.vallenix.truman.api.LoginApi;
import com.vallenix.truman.data.User;
import com.vallenix.truman.logic.UserLogic;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Waits for the app's background work the way a device's main thread would run it. */
public class TestUtils {
    /** Signs in against the stub server and keeps the user as LoginActivity does on success. */
    public static User login(String account, String password) {
        try {
            RegUtils.AccountType type = RegUtils.determineAccountType(account);
            User user = new LoginApi(type, account, RsaUtils.encrypt(password)).syncCall(null);
            UserLogic.getInstance().saveLoginUser(account, user, false);
            return user;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
