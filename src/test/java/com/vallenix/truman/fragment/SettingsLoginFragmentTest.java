package com.vallenix.truman.fragment;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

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

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsLoginFragmentTest {
    @Test
    public void newerVersionItemDownloadsThroughTheSystemThenInstalls() throws Exception {
        TestUtils.login("alice@example.com", "alice123");
        TrumanTestApplication.server().setVersion("1.0.1", "1.0.2");
        Version version = new VersionApi().syncCall(null);
        PrefStore.getInstance().setVersionInfo(version);

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        TextView status = (TextView) activity.findViewById(R.id.version_status);
        assertEquals(activity.getString(R.string.settings_version_old), status.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.version_new_tip).getVisibility());

        activity.findViewById(R.id.setting_item_version).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SettingsLoginFragment.UpdateVersionDialog.class.getName());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        Cursor cursor = manager.query(new DownloadManager.Query());
        cursor.moveToFirst();
        long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        String apkPath = FileStore.getApkPath(version.getUrl());
        assertEquals(Uri.parse(version.getUrl()), shadowOf(request).getUri());
        assertEquals(Uri.fromFile(new File(apkPath)), shadowOf(request).getDestination());

        // The system reports the download done.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(new File(apkPath)), install.getData());
    }
}
