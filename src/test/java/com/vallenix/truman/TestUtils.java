/*
 * Helpers shared by the app's Robolectric tests: signing in against the stub server, polling a
 * condition, and reading views, dialogs, started activities and strings. Every wait goes through
 * waitFor, which idles the main looper between checks. Results that background work posts to the
 * main thread reach views only when the looper runs. The login helpers save the user through
 * UserLogic, so screens built afterwards find a session.
 */
package com.vallenix.truman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.vallenix.android.common.util.RegUtils;
import com.vallenix.android.common.util.RsaUtils;
import com.vallenix.truman.api.LoginApi;
import com.vallenix.truman.data.User;
import com.vallenix.truman.logic.UserLogic;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Waits for the app's background work the way a device's main thread would run it. */
public class TestUtils {
    /** Signs in against the stub server and keeps the user as LoginActivity does on success. */
    public static User login(String account, String password) {
        // The account type is worked out from the account text itself, so one call covers both
        // email and phone sign-ins, as the tests that use a phone number show.
        try {
            RegUtils.AccountType type = RegUtils.determineAccountType(account);
            User user = new LoginApi(type, account, RsaUtils.encrypt(password)).syncCall(null);
            UserLogic.getInstance().saveLoginUser(account, user, false);
            return user;
        } catch (Exception e) {
            // Any failure, from the network or from encryption, becomes an AssertionError so the
            // test fails at once and callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** Signs in as Alice (user 101 of the seed data). */
    public static User login() {
        return login("alice@example.com", "alice123");
    }

    /** Signs in as Alice, the buyer of these lectures (their claimer, where free). */
    public static User loginAsBuyer(int... lectureIds) {
        // Each lecture is marked paid on the stub server before signing in, so the session starts
        // with those purchases already in place.
        for (int id : lectureIds) {
            TrumanTestApplication.server().markPaid("alice@example.com", id);
        }
        return login();
    }

    /**
     * Polls every 20 ms for up to 15 seconds. The condition is checked before the first idle, so
     * one that is already true returns without running the looper.
     */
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
            // Rethrown as is, so a timeout or an assertion raised inside the condition is not
            // wrapped a second time below.
            throw e;
        } catch (Exception e) {
            // Other exceptions from the condition or an interrupted sleep are wrapped so callers
            // need no throws clause.
            throw new AssertionError(e);
        }
    }

    public static void waitForToast(final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    public static void waitUntilShown(final View view) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Waits until the container shows a child TextView with this text (an empty or failed tip). */
    public static void waitForText(final ViewGroup container, final String text) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < container.getChildCount(); i++) {
                    View child = container.getChildAt(i);
                    if (child instanceof TextView && child.getVisibility() == View.VISIBLE
                            && text.equals(((TextView) child).getText().toString())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** Waits until the list holds this many rows (footers not counted). */
    public static void waitForRows(final ListView list, final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A null adapter counts as not ready yet. Footer views are subtracted because,
                // once a ListView has footers, its adapter's count includes them.
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == count;
            }
        });
    }

    /** Waits until the screen's stroke layer draws this many strokes. */
    public static void waitForStrokes(final Activity activity, final int count) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // A fresh 100x100 canvas for each check, so the shadow's path history counts only
                // the strokes of this one draw.
                Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
                activity.findViewById(R.id.stroke_view).draw(canvas);
                return shadowOf(canvas).getPathPaintHistoryCount() == count;
            }
        });
    }

    /** Waits for the next screen the app starts, which must be of this class. */
    public static Intent started(Class<?> screen) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Peeking leaves the intent queued, so the get below takes the same one; an
                // activity of another class fails the assertion.
                return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The dialog of this class the screen shows, or null. */
    public static DialogFragment dialog(FragmentActivity activity, Class<?> type) {
        // Dialogs are looked up with their class name as the fragment tag; the result is null
        // while none is showing.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    /** Waits for the alert of this class, then presses its OK button. */
    public static void clickOk(final FragmentActivity activity, final Class<?> type) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialog(activity, type) != null;
            }
        });
        ((AlertDialog) dialog(activity, type).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
