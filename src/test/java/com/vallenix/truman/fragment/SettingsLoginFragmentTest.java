/*
 * Follows the app update path from the settings screen. With a newer current version saved in
 * preferences, tapping the version item and accepting the update dialog must queue exactly one
 * request with the system download manager. That request goes from the version's URL to the APK
 * path that FileStore derives from it. Sending ACTION_DOWNLOAD_COMPLETE with that request's id
 * must then start an install intent for the same file. Each looper idle lets posted work run
 * before the next step.
 */
package com.vallenix.truman.fragment;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.activity.SettingsActivity;
import com.vallenix.truman.api.VersionApi;
import com.vallenix.truman.data.Version;
import com.vallenix.truman.datasource.FileStore;
import com.vallenix.truman.datasource.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static com.vallenix.truman.TestUtils.dialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsLoginFragmentTest {
    @Test
    public void newerVersionItemDownloadsThroughTheSystemThenInstalls() throws Exception {
        TestUtils.login();
        // The server reports minimum 1.0.1 and current 1.0.2. The version is fetched and stored in
        // PrefStore before the screen is built, so it is there from the start.
        TrumanTestApplication.server().setVersion("1.0.1", "1.0.2");
        Version version = new VersionApi().syncCall(null);
        PrefStore.getInstance().setVersionInfo(version);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.setting_item_version).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) dialog(activity, SettingsLoginFragment.UpdateVersionDialog.class).getDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The request id is read back from the manager's own query. The completion broadcast below
        // must carry that same id.
        Cursor cursor = manager.query(new DownloadManager.Query());
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        // A file URI of the path that FileStore derives from the download URL. It is both the
        // download destination and the data of the install intent.
        Uri apk = Uri.fromFile(new File(FileStore.getApkPath(version.getUrl())));
        assertEquals(Uri.parse(version.getUrl()), shadowOf(request).getUri());
        assertEquals(apk, shadowOf(request).getDestination());

        // The system reports the download done.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk, install.getData());
    }
}
