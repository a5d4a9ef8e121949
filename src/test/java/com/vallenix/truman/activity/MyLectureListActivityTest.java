package com.vallenix.truman.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.vallenix.truman.R;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.TrumanTestApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import static com.vallenix.truman.TestUtils.waitFor;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MyLectureListActivityTest {
    @Test
    public void explore() {
        TrumanTestApplication.server().markPaid("alice@example.com", 1);
        TrumanTestApplication.server().markPaid("alice@example.com", 3);
        TrumanTestApplication.server().markPaid("alice@example.com", 4);
        TrumanTestApplication.server().markPaid("alice@example.com", 5);
        TestUtils.login("alice@example.com", "alice123");
        final MyLectureListActivity activity = Robolectric.buildActivity(MyLectureListActivity.class).setup().get();
        SmartTabLayout tabs = (SmartTabLayout) activity.findViewById(R.id.tabs);
        for (int i = 0; i < 4; i++) {
            tabs.getTabAt(i).performClick();
            TestUtils.waitFor(new Callable<Boolean>() {
                public Boolean call() { dump(activity.getWindow().getDecorView(), ""); return true; }
            });
        }
    }

    static void dump(View v, String ind) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility() + t + (v instanceof ListView ? " count=" + ((ListView) v).getCount() : ""));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
        }
    }
}
