package com.vallenix.truman.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.util.ActivityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.waitFor;
import static com.vallenix.truman.TrumanTestApplication.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Nothing in the app calls ActivityUtils.toEpisodeComment: it is the entry used here. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeCommentActivityTest {
    private EpisodeCommentActivity activity;

    @Test
    public void commentCountsItsLengthRefusesTooLongAndReachesTheServer() {
        TestUtils.login("alice@example.com", "alice123");
        open(101);
        TextView counter = (TextView) activity.findViewById(R.id.text_text_count);
        assertEquals("0/140字", counter.getText().toString());
        type(repeat('x', 141));
        assertEquals("141/140字", counter.getText().toString());
        assertEquals(color(R.color.text_comment_wrong), counter.getCurrentTextColor());
        activity.findViewById(R.id.checked_right).performClick();
        assertEquals("评论不能超过140字", ShadowToast.getTextOfLatestToast());

        type("Great lecture");
        assertEquals("13/140字", counter.getText().toString());
        assertEquals(color(R.color.text_content), counter.getCurrentTextColor());
        activity.findViewById(R.id.checked_right).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !server().getComments(101).isEmpty();
            }
        });
        assertEquals(Arrays.asList("101: Great lecture"), server().getComments(101));
    }

    @Test
    public void backAsksBeforeDiscardingAndOnlyNotSaveLeaves() {
        open(101);
        type("half a thought");
        activity.onBackPressed();
        discardDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.checked_left_view).performClick();
        AlertDialog dialog = discardDialog();
        assertEquals(activity.getString(R.string.not_save), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /** Exactly 140 characters may be saved; without a session the server keeps nothing and login opens. */
    @Test
    public void limitIsInclusiveAndASessionlessCommentOpensLogin() {
        open(102);
        type(repeat('y', 140));
        TextView counter = (TextView) activity.findViewById(R.id.text_text_count);
        assertEquals(color(R.color.text_content), counter.getCurrentTextColor());
        activity.findViewById(R.id.checked_right).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
            }
        });
        assertTrue(server().getComments(102).isEmpty());
    }

    private void open(int episodeId) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityUtils.toEpisodeComment(from, episodeId);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        activity = Robolectric.buildActivity(EpisodeCommentActivity.class, intent).setup().get();
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.edit_text)).setText(text);
    }

    private AlertDialog discardDialog() {
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(EpisodeCommentActivity.CancelWarningDialog.class.getName());
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals(activity.getString(R.string.tip_comment_discard), shadowOf(alert).getMessage());
        return alert;
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }
}
