/*
 * Checks how the app reacts when an API call finds the session ended, and what asking for the user
 * id does when nobody is signed in. A local broadcast receiver counts logout broadcasts.
 * changeNickWhenSessionEnds drives the nickname screen against a server that ends the session with
 * a chosen status and returns how many login screens were started. Each status gives its own mix
 * of logging out and opening login. Signing in after the 302 case must give a session that the
 * next call uses with no logout.
 */
package com.vallenix.truman;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.vallenix.truman.activity.LectureListActivity;
import com.vallenix.truman.activity.LoginActivity;
import com.vallenix.truman.activity.NickActivity;
import com.vallenix.truman.exception.NotLoginException;
import com.vallenix.truman.logic.UserLogic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static com.vallenix.truman.TestUtils.started;
import static com.vallenix.truman.TestUtils.waitFor;
import static com.vallenix.truman.TestUtils.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrumanRuntimeTest {
    @Test
    public void sessionErrorsOfAnApiLogOutOrOpenLogin() {
        final AtomicInteger logouts = new AtomicInteger();
        // Registered on the local broadcast manager because that is where the logout action is
        // sent; the counter is reset after each case with getAndSet.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        logouts.incrementAndGet();
                    }
                }, new IntentFilter("action.account.logout"));

        // 401: logged out, and the screen in front (not a tab) goes to login.
        assertEquals(1, changeNickWhenSessionEnds(401));
        assertFalse(UserLogic.getInstance().isUserLogin());
        assertEquals(1, logouts.getAndSet(0));

        // 406: the logout broadcast, then logout() sends a second one.
        assertEquals(2, changeNickWhenSessionEnds(406));
        assertFalse(UserLogic.getInstance().isUserLogin());
        assertEquals(2, logouts.getAndSet(0));

        // 302: the login screen only; the user stays logged in.
        assertEquals(1, changeNickWhenSessionEnds(302));
        assertTrue(UserLogic.getInstance().isUserLogin());
        // Signing in there, the ended cookie still sent, starts a session the next call has.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_account)).setText("alice@example.com");
        ((EditText) login.findViewById(R.id.login_pwd)).setText("alice123");
        login.findViewById(R.id.login_btn).performClick();
        // The login screen finishing is the signal that sign-in has completed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        NickActivity nick = Robolectric.buildActivity(NickActivity.class).setup().get();
        ((EditText) nick.findViewById(R.id.nick_edit)).setText("Al");
        nick.findViewById(R.id.submit).performClick();
        waitForToast(nick.getString(R.string.tip_change_success));
        // No logout broadcast during this nickname change shows that the server accepted the new
        // session.
        assertEquals(0, logouts.get());
    }

    @Test
    public void userIdWhenLoggedOutOpensLogin() {
        // The list screen is in front, so there is a screen for the failed lookup to finish.
        LectureListActivity lectures = Robolectric.buildActivity(LectureListActivity.class).setup().get();
        try {
            UserLogic.getInstance().getUserId();
            fail();
        } catch (NotLoginException expected) {
        }
        assertTrue(lectures.isFinishing());
        started(LoginActivity.class);
    }

    /**
     * Submits a nickname after the server ended the session with the status; returns how often
     * the login screen was started.
     */
    private static int changeNickWhenSessionEnds(int status) {
        // Signs in afresh each time, so the previous case's logout does not carry over.
        TestUtils.login();
        TrumanTestApplication.server().endSessions("alice@example.com", status);
        ActivityController<NickActivity> controller = Robolectric.buildActivity(NickActivity.class).setup();
        NickActivity nick = controller.get();
        ((EditText) nick.findViewById(R.id.nick_edit)).setText("Al");
        nick.findViewById(R.id.submit).performClick();
        // The failure toast marks that the call has returned; the toast record is then reset so
        // the next case waits for its own toast.
        waitForToast(nick.getString(R.string.submit_failed));
        ShadowToast.reset();
        // Idling lets any login start posted after the toast reach the queue before the count is
        // taken.
        ShadowLooper.idleMainLooper();
        int count = 0;
        Intent intent;
        // Drains every activity the screen started; each must be the login screen, and their
        // number is the result.
        while ((intent = shadowOf(nick).getNextStartedActivity()) != null) {
            assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
            count++;
        }
        // Tears the screen down so the next case works on a newly built one.
        controller.pause().stop().destroy();
        return count;
    }
}
