/*
 * Robolectric tests of the episode comment screen. Each test opens it through
 * ActivityUtils.toEpisodeComment from a throwaway host activity, then rebuilds the screen from the
 * intent that call started. From there it drives the text field and the header buttons. The first
 * test checks the length counter, the refusal of over-long text and the comments that reach the
 * test server for episode 101. The second checks the discard confirmation shown on back and on the
 * left header button. open must run before any other helper, because they all read the activity
 * field.
 */
package com.vallenix.truman.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.util.ActivityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.dialog;
import static com.vallenix.truman.TestUtils.started;
import static com.vallenix.truman.TestUtils.str;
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
    /**
     * Set by open. Every helper reads it, so it stays null until open has run.
     */
    private EpisodeCommentActivity activity;

    /** Up to 140 characters: the counter turns at 141, and so does the save; blank text is posted empty. */
    @Test
    public void commentCountsItsLengthRefusesTooLongAndReachesTheServer() {
        // Logs in first, because this test posts comments to the server.
        TestUtils.login();
        open(101);
        TextView counter = (TextView) activity.findViewById(R.id.text_text_count);
        assertEquals("0/140字", counter.getText().toString());
        type(repeat('x', 141));
        assertEquals("141/140字", counter.getText().toString());
        assertEquals(color(R.color.text_comment_wrong), counter.getCurrentTextColor());
        activity.findViewById(R.id.checked_right).performClick();
        assertEquals("评论不能超过140字", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        type(repeat(' ', 141));
        activity.findViewById(R.id.checked_right).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        // Posting is asynchronous, so the test polls the server until the first comment lands
        // instead of checking right after the click.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !server().getComments(101).isEmpty();
            }
        });
        // Exactly 140 characters sits on the limit and must be accepted, which also restores the
        // normal text colour.
        final String comment = repeat('y', 140);
        type(comment);
        assertEquals(color(R.color.text_content), counter.getCurrentTextColor());
        activity.findViewById(R.id.checked_right).performClick();
        assertNull(ShadowToast.getTextOfLatestToast());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server().getComments(101).size() == 2;
            }
        });
        // The server keeps comments in posting order, each prefixed with the episode id, so the
        // blank post shows as "101: " before the 140-character one.
        assertEquals(Arrays.asList("101: ", "101: " + comment), server().getComments(101));
    }

    @Test
    public void backAsksBeforeDiscardingAndOnlyNotSaveLeaves() {
        open(101);
        type("half a thought");
        activity.onBackPressed();
        // The negative button keeps the user on the screen. Idling lets the click handling run
        // before isFinishing is checked.
        discardDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        // The left header button raises the same discard dialog as back.
        activity.findViewById(R.id.checked_left_view).performClick();
        AlertDialog dialog = discardDialog();
        assertEquals(str(R.string.not_save), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    /**
     * toEpisodeComment only starts an intent, so the helper captures that intent from the host and
     * builds the real screen with it; episodeId travels inside the intent.
     */
    private void open(int episodeId) {
        ActivityUtils.toEpisodeComment(Robolectric.buildActivity(Activity.class).setup().get(), episodeId);
        activity = Robolectric.buildActivity(EpisodeCommentActivity.class,
                started(EpisodeCommentActivity.class)).setup().get();
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.edit_text)).setText(text);
    }

    /**
     * Idles first so the dialog raised by the last click is attached before it is looked up. The
     * message check makes sure it is the discard dialog and not another one.
     */
    private AlertDialog discardDialog() {
        ShadowLooper.idleMainLooper();
        AlertDialog alert = (AlertDialog) dialog(activity, EpisodeCommentActivity.CancelWarningDialog.class).getDialog();
        assertEquals(str(R.string.tip_comment_discard), shadowOf(alert).getMessage());
        return alert;
    }

    private int color(int id) {
        return activity.getResources().getColor(id);
    }

    /**
     * Returns n copies of c; an n of 0 gives an empty string.
     */
    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }
}
