/*
 * Builds the app's main screen as a TabHost with four tabs, in order: lecture list, my lectures,
 * downloads and settings. Each tab hosts a whole activity launched from an intent and shows an
 * icon inflated from the shared tab item layout. After the tabs are added it schedules a client
 * update check through TrumanRuntime, 500 ms later.
 */
package com.vallenix.truman.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import com.vallenix.truman.R;
import com.vallenix.truman.TrumanRuntime;

/**
 * 主页容器。
 *
 */
public class HomeActivity extends TabActivity {
    /**
     * Tab tags passed to newTabSpec; each names one tab.
     */
    public static final String TAB_LECTURES = "lectures";
    public static final String TAB_DOWNLOADS = "downloads";
    public static final String TAB_SETTINGS = "settings";
    public static final String TAB_MY_LECTURES = "my_lectures";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        TabHost tabHost = getTabHost();
        // The listener does nothing when the tab changes.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {

            }
        });
        Intent intentLectures = new Intent();
        intentLectures.setClass(this, LectureListActivity.class);

        // Each tab inflates its own copy of the item layout, because one view cannot serve as two
        // indicators.
        View lectureTabView = getLayoutInflater().inflate(R.layout.tab_item_icon, null);
        ImageView lectureIconView = (ImageView) lectureTabView.findViewById(R.id.tab_item_icon);
        lectureIconView.setImageResource(R.drawable.tab_lecture);
        // Tabs are shown in the order addTab is called, so lectures comes first and is the one
        // shown at start.
        tabHost.addTab(tabHost.newTabSpec(TAB_LECTURES).setIndicator(lectureTabView).setContent(intentLectures));

        View myLectureTabView = getLayoutInflater().inflate(R.layout.tab_item_icon, null);
        ImageView myLectureIconView = (ImageView) myLectureTabView.findViewById(R.id.tab_item_icon);
        myLectureIconView.setImageResource(R.drawable.tab_my_lecture);
        Intent intentMyLectures = new Intent(this, MyLectureListActivity.class);
        tabHost.addTab(tabHost.newTabSpec(TAB_MY_LECTURES).setIndicator(myLectureTabView).setContent(intentMyLectures));

        View downloadTabView = getLayoutInflater().inflate(R.layout.tab_item_icon, null);
        ImageView downloadIconView = (ImageView) downloadTabView.findViewById(R.id.tab_item_icon);
        downloadIconView.setImageResource(R.drawable.tab_download);
        Intent intentDownloads = new Intent(this, DownloadLecturesActivity.class);
        tabHost.addTab(tabHost.newTabSpec(TAB_DOWNLOADS).setIndicator(downloadTabView).setContent(intentDownloads));

        View settingTabView = getLayoutInflater().inflate(R.layout.tab_item_icon, null);
        ImageView settingIconView = (ImageView) settingTabView.findViewById(R.id.tab_item_icon);
        settingIconView.setImageResource(R.drawable.tab_settings);
        Intent intentSettings = new Intent(this, SettingsActivity.class);
        tabHost.addTab(tabHost.newTabSpec(TAB_SETTINGS).setIndicator(settingTabView).setContent(intentSettings));

        checkVersion();
    }

    // 检查版本
    private void checkVersion() {
        // The check is posted with a delay instead of running at once inside onCreate.
        TrumanRuntime.getInstance().postRunnableDelayed(new Runnable() {
            @Override
            public void run() {
                TrumanRuntime.getInstance().checkClientUpdate();
            }
        }, 500);
    }
}
