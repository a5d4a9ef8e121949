package com.vallenix.truman.activity;

import android.content.Intent;
import android.widget.EditText;

import com.vallenix.truman.R;
import com.vallenix.truman.datasource.PrefStore;
import com.vallenix.truman.logic.UserLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void logsInFromTheSettingsTab() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_login).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        EditText account = (EditText) login.findViewById(R.id.login_account);
        EditText password = (EditText) login.findViewById(R.id.login_pwd);

        assertEquals(str(R.string.tip_account_empty), clickLogin(login));
        account.setText("alice@example.com");
        assertEquals(str(R.string.tip_password_empty), clickLogin(login));
        password.setText("alice12");
        String t = clickLogin(login);
        System.out.println("toast " + t);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > 2;
            }
        });
        System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        password.setText("alice123");
        clickLogin(login);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        System.out.println("user " + UserLogic.getInstance().getLoginUser() + " pw " + PrefStore.getInstance().getUserPassword());
        System.out.println("next " + shadowOf(login).getNextStartedActivity());
        System.out.println("frag " + settings.getSupportFragmentManager().findFragmentById(R.id.settings_container));
    }

    private static String clickLogin(LoginActivity login) {
        login.findViewById(R.id.login_btn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
