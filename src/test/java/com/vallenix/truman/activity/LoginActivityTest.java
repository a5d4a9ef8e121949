/*
 * Drives the login screen under Robolectric against the test application's server. Each test fills
 * the account and password fields, clicks the login button, then checks the toast, the finishing
 * state, the stored user and the activities started. The private helpers share that path: submit
 * resets the toast record first so the returned text belongs to this click alone, while
 * submitAndWait and waitForFinish poll through waitFor until the asynchronous sign-in shows a
 * toast or finishes the screen. Server answers are posted to the main thread, so tests idle the
 * main looper before checking what the UI did with them.
 */
package com.vallenix.truman.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.vallenix.android.common.util.RsaUtils;
import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.datasource.PrefStore;
import com.vallenix.truman.fragment.SettingsLoginFragment;
import com.vallenix.truman.logic.UserLogic;
import com.vallenix.truman.util.ActivityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.dialog;
import static com.vallenix.truman.TestUtils.started;
import static com.vallenix.truman.TestUtils.str;
import static com.vallenix.truman.TestUtils.text;
import static com.vallenix.truman.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Signing in with this account and its right password makes user id 101 current, as the first
     * test checks.
     */
    private static final String ACCOUNT = "alice@example.com";

    @Test
    public void logsInFromTheSettingsTab() throws Exception {
        // Settings is built through setup and kept started, so the login broadcast sent later can
        // still reach it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The click only records the start of LoginActivity; started() hands over that intent, so
        // the login screen is built exactly as settings asked for it.
        settings.findViewById(R.id.settings_login).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();

        // These three refusals are checked synchronously, because submit reads the toast right
        // after the click: empty account first, then empty password, then an account in neither
        // valid form.
        assertEquals(str(R.string.tip_account_empty), submit(login, "", ""));
        assertEquals(str(R.string.tip_password_empty), submit(login, ACCOUNT, ""));
        assertEquals(str(R.string.tip_account_password_wrong), submit(login, "alice@example", "alice123"));

        submit(login, ACCOUNT, "alice123");
        waitForFinish(login);
        // After the finish the user is current, the account is stored, and the stored password is
        // not the typed text.
        assertEquals(101, UserLogic.getInstance().getUserId());
        assertEquals(ACCOUNT, PrefStore.getInstance().getUserAccount());
        assertNotEquals("alice123", PrefStore.getInstance().getUserPassword());
        // Expects the successful login to have gone on to start HomeActivity.
        started(HomeActivity.class);
        // The login broadcast reached the still started Settings screen.
        ShadowLooper.idleMainLooper();
        // The fragment now in the settings container shows that settings acted on the broadcast.
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.settings_container)
                instanceof SettingsLoginFragment);
    }

    @Test
    public void savedPasswordLogsInUntilTheFieldIsEdited() throws Exception {
        // Log in, store the encrypted password, then log out, so the next login screen has an
        // account and a saved password but no current user.
        TestUtils.login();
        UserLogic.getInstance().saveUserPassword(RsaUtils.encrypt("alice123"));
        UserLogic.getInstance().logout();

        // A rotation keeps the untouched placeholder and with it the saved password.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().recreate().get();
        assertEquals(ACCOUNT, text(login, R.id.login_account));
        // The password field shows fixed placeholder text instead of the saved password; clicking
        // login with it untouched sends the saved one.
        assertEquals("yuantiku", text(login, R.id.login_pwd));
        login.findViewById(R.id.login_btn).performClick();
        waitForFinish(login);
        assertEquals(101, UserLogic.getInstance().getUserId());

        // The first edit of the placeholder empties the field and forgets the saved password;
        // LoginApi keeps its 401, so the refused sign-in does not log the signed-in user out.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText password = (EditText) login.findViewById(R.id.login_pwd);
        // Appending one character is the first edit, so the field is emptied instead of holding
        // the placeholder plus the new character.
        password.append("x");
        assertEquals("", password.getText().toString());
        assertEquals(str(R.string.tip_account_password_wrong), submitAndWait(login, ACCOUNT, "alice124"));
        assertEquals(101, UserLogic.getInstance().getUserId());
    }

    @Test
    public void focusPasswordAndMessageExtras() {
        TestUtils.login();
        UserLogic.getInstance().saveUserPassword("saved");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The boolean overload of toLogin makes the login screen fill the account, leave the
        // password empty despite the saved one, and focus the password field.
        ActivityUtils.toLogin(settings, true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup().get();
        assertEquals(ACCOUNT, text(login, R.id.login_account));
        assertEquals("", text(login, R.id.login_pwd));
        assertTrue(login.findViewById(R.id.login_pwd).isFocused());
        EditText password = (EditText) login.findViewById(R.id.login_pwd);
        password.append("a");   // what the user types stays
        assertEquals("a", password.getText().toString());

        // The String overload passes a message that the login screen shows in a MessageDialog once
        // the main looper has run.
        ActivityUtils.toLogin(settings, "Signed out elsewhere");
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                started(LoginActivity.class)).setup();
        ShadowLooper.idleMainLooper();
        DialogFragment message = dialog(controller.get(), LoginActivity.MessageDialog.class);
        assertEquals("Signed out elsewhere", shadowOf((AlertDialog) message.getDialog()).getMessage().toString());
        message.dismiss();
        // Pausing and resuming after the dismissal must not show the message again, so the extra
        // is acted on once.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(dialog(controller.get(), LoginActivity.MessageDialog.class));
    }

    @Test
    public void aNewIntentLeavesAnOpenLiveClass() {
        TestUtils.loginAsBuyer(1);
        // The live screen is only created, not resumed, before the login screen receives its new
        // intent.
        ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveActivity.class).putExtra("episode_id", 103)).create();
        Robolectric.buildActivity(LoginActivity.class).setup()
                .newIntent(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ShadowLooper.idleMainLooper();
        // The state is read before destroy so the engine is disposed even if the assertion below
        // fails.
        boolean finishing = live.get().isFinishing();
        live.destroy();   // disposes the engine
        assertFalse(finishing);
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLogin() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // While this lock is held the login request stays unanswered, so the progress dialog can
        // be cancelled first.
        synchronized (TrumanTestApplication.server()) {   // the stub server answers under this lock
            submit(login, ACCOUNT, "alice123");
            ShadowLooper.idleMainLooper();
            dialog(login, LoginActivity.LoginingDialog.class).getDialog().cancel();
            ShadowLooper.idleMainLooper();
        }
        assertNull(dialog(login, LoginActivity.LoginingDialog.class));
        // an answer the cancel did not stop would arrive now
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // Nothing the late answer could do may show: no user, no finish, no next activity.
        assertFalse(UserLogic.getInstance().isUserLogin());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginRules() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A bad password format stops the login before any request (the toast comes at once).
        assertEquals(str(R.string.tip_account_password_wrong), submit(login, ACCOUNT, "alice 123"));
        // A phone number is a phone account.
        submit(login, "13800000001", "bob12345");
        waitForFinish(login);
        // The phone account signs in as user 102.
        assertEquals(102, UserLogic.getInstance().getUserId());

        // Any other failure.
        TrumanTestApplication.server().stop();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_pwd)).setText("");   // the placeholder's first edit
        assertEquals(str(R.string.tip_login_failed), submitAndWait(login, ACCOUNT, "alice123"));
    }

    /**
     * Sets both fields and clicks login; only a synchronous refusal yields a toast here, so
     * results that depend on the server go through submitAndWait or waitForFinish.
     */
    private static String submit(LoginActivity login, String account, String password) {
        // Clearing the record keeps a toast from an earlier submit from being returned as this
        // one.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.login_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_pwd)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Waits until at least one toast has been shown since the reset in submit, then returns the
     * latest, for failures that come back from the server.
     */
    private static String submitAndWait(LoginActivity login, String account, String password) {
        submit(login, account, password);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.shownToastCount() > 0;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Polls through waitFor until the activity is finishing, which only the successful login path
     * does in these tests.
     */
    private static void waitForFinish(final LoginActivity login) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }
}
