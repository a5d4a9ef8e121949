/*
 * Helpers the download tests share. Each one acts on application-wide state, so its effects last
 * between calls in one test: the network that the shadow connectivity manager reports, the queue
 * of started service intents, and the episode table. A test sets the network, lets the app queue
 * service intents, hands them to DownloadService, then polls the table until a row reaches a
 * status. Other helpers find a download page's list and work its long-press menu.
 */
package com.vallenix.truman.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.vallenix.truman.R;
import com.vallenix.truman.TrumanApplication;
import com.vallenix.truman.api.GetEpisodeApi;
import com.vallenix.truman.api.GetEpisodeMetaApi;
import com.vallenix.truman.api.KeynotesMetaApi;
import com.vallenix.truman.datasource.DbHelper;
import com.vallenix.truman.table.EpisodeBean;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** What the download tests share: network states, the episode table, the service, the lists. */
public class Downloads {
    /** -1 = no network, else ConnectivityManager.TYPE_WIFI or TYPE_MOBILE. */
    public static void network(int type) {
        // A negative type sets no active network, which the app treats as offline. Any other type
        // gives a connected network of that type.
        ConnectivityManager cm = (ConnectivityManager) TrumanApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Hands every intent the app sent to DownloadService to the service, as the system would. */
    public static List<String> runCommands() {
        // The loop reads the queue again after each start, so an intent queued while a command
        // runs is also handed over. The command extras are returned in order.
        List<String> commands = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(TrumanApplication.getInstance()).getNextStartedService()) != null) {
            commands.add(intent.getStringExtra("command"));
            // A new service instance for each intent, created and started with start id 1.
            Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        }
        return commands;
    }

    public static EpisodeBean row(int episodeId) {
        return DbHelper.<EpisodeBean, Integer>createDao(EpisodeBean.class).queryForId(episodeId);
    }

    /**
     * Polls until the row exists with that status. A missing row counts as not yet.
     */
    public static void waitForStatus(final int episodeId, final int status) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                EpisodeBean bean = row(episodeId);
                return bean != null && bean.getStatus() == status;
            }
        });
    }

    /** A row as a started download leaves it once its episode was loaded (status 1, no files). */
    public static void startedRow(int episodeId) throws Exception {
        // Status 1 with empty strings. The episode, meta and keynote meta are fetched from the
        // test server and stored in the row before it is written.
        EpisodeBean bean = new EpisodeBean(episodeId, 1, "", "", new Date());
        bean.setEpisodeInfo(new GetEpisodeApi(1, episodeId).syncCall(null));
        bean.setMeta(new GetEpisodeMetaApi(episodeId).syncCall(null));
        bean.setKeynoteMetaInfo(new KeynotesMetaApi(episodeId).syncCall(null));
        DbHelper.<EpisodeBean, Integer>createDao(EpisodeBean.class).create(bean);
    }

    /** The list of the download page of this type. */
    public static ListView list(FragmentActivity activity, Class<?> page) {
        // The first fragment of the given class wins. If no fragment matches, the method returns
        // null.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return (ListView) f.getView().findViewById(R.id.list_load_more);
            }
        }
        return null;
    }

    /** Long-presses a row and picks an entry of its menu; returns the entries' labels. */
    public static List<String> menu(ListView list, int position, int item) {
        ShadowLooper.idleMainLooper();
        // The long press goes to the child view at that position, so position counts visible rows.
        // The menu is then read from the latest alert dialog.
        list.showContextMenuForChild(list.getChildAt(position));
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < menu.getCount(); i++) {
            labels.add(menu.getItemAtPosition(i).toString());
        }
        // Picks the entry as a list item click. The looper idle then runs what the choice posted.
        menu.performItemClick(null, item, 0);
        ShadowLooper.idleMainLooper();
        return labels;
    }
}
