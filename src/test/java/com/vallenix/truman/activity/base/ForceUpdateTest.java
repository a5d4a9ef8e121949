/*
 * Covers the forced update dialog that BaseActivity screens show on the "action.version.force"
 * broadcast. setUp stores a version whose current value is 1.0.2 and leaves one SettingsActivity
 * stopped behind. Pressing the negative button or back on the dialog quits every screen, including
 * the stopped one. Pressing the positive button starts a download shown in a ProgressDialog:
 * cancelling it quits the screen, and finishing it installs the APK and quits all screens.
 */
package com.vallenix.truman.activity.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.vallenix.truman.R;
import com.vallenix.truman.TrumanRuntime;
import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.activity.SettingsActivity;
import com.vallenix.truman.api.VersionApi;
import com.vallenix.truman.data.Version;
import com.vallenix.truman.datasource.FileStore;
import com.vallenix.truman.datasource.PrefStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.vallenix.truman.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateTest {
    /**
     * Fetched in setUp. Its url gives the path where the downloaded APK must appear.
     */
    private Version version;
    /** A screen left behind (stopped): only the kill-all broadcast can close it. */
    private BaseActivity behind;

    @Before
    public void setUp() throws Exception {
        TrumanTestApplication.server().setVersion("1.0.2", "1.0.2");
        version = new VersionApi().syncCall(null);
        PrefStore.getInstance().setVersionInfo(version);
        // Paused and stopped, this screen is not in front and shows no dialog, yet the tests
        // expect it to finish too.
        behind = Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop().get();
    }

    /** A started screen receiving the check's force broadcast; returns the dialog it shows. */
    private AlertDialog forceDialogOn(BaseActivity activity) {
        ((TrumanRuntime) TrumanRuntime.getInstance()).sendLocalBroadCast("action.version.force");
        // The local broadcast is delivered through the main looper, so idling is needed before the
        // dialog exists.
        ShadowLooper.idleMainLooper();
        // The latest alert belongs to the screen that was just started, since the stopped one
        // shows none.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.version_force_update), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private BaseActivity start() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void cancelBackOrCancellingTheDownloadQuitsEveryScreen() {
        BaseActivity activity = start();
        // The negative button closes both the front screen and the one left behind.
        forceDialogOn(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertTrue(behind.isFinishing());

        activity = start();
        // cancel() stands in for the back key and must quit just as the negative button does.
        forceDialogOn(activity).cancel(); // back
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        activity = start();
        forceDialogOn(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button replaces the alert with a ProgressDialog, and the screen stays open
        // while it runs.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        progress.cancel();
        ShadowLooper.idleMainLooper();
        assertFalse(progress.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void okDownloadsTheApkShowingPercentThenInstalls() {
        BaseActivity activity = start();
        forceDialogOn(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The download runs away from the test thread, so the test polls until the progress
        // reaches 100.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getProgress() == 100;
            }
        });
        // Advancing the main looper by 400 ms runs work queued with a delay after the download
        // completed: dismissing the progress and starting the install.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);

        File apk = new File(FileStore.getApkPath(version.getUrl()));
        assertTrue(apk.length() > 0);
        assertFalse(progress.isShowing());
        // The install intent carries the downloaded file as a file Uri.
        assertEquals(Uri.fromFile(apk), shadowOf(activity).getNextStartedActivity().getData());   // installApk
        assertTrue(activity.isFinishing());
        assertTrue(behind.isFinishing());
    }
}
