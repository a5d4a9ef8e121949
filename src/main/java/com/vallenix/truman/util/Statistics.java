/*
 * Provides a single app-wide statistics object built on FbStatistics. It adds label constants and
 * helpers that record events under the page or click category through the inherited logEvent.
 */
package com.vallenix.truman.util;

import com.vallenix.android.common.util.FbStatistics;
import com.vallenix.truman.TrumanApplication;

public class Statistics extends FbStatistics {

    public static class StatPage extends FbStatPage {
        public static final String SCREEN_DIMENSION = "屏幕密度";
    }

    public static class StatLabel extends FbStatLabel {
        public static final String PAGE_OPEN = "打开页面";
    }

    public static class StatCategory extends FbStatCategory {
        public static final String PAGE = "页面";
        public static final String CLICK = "点击";
    }

    private static volatile Statistics me;

    /**
     * Double-checked locking on a volatile field creates the instance once, on first use, even
     * when threads race.
     */
    public static Statistics getInstance() {
        if (me == null) {
            synchronized (Statistics.class) {
                if (me == null) {
                    me = new Statistics();
                }
            }
        }
        return me;
    }

    private Statistics() {
        super(TrumanApplication.getInstance());
    }

    @Override
    protected String getCourseSet() {
        return "";
    }

    public void logPageOpen(String page, String from) {
        // The label is from with the suffix joined on, e.g. from "A" gives "A打开页面".
        logEvent(StatCategory.PAGE, page, from + "打开页面");
    }

    public void logButtonClick(String tab, String button) {
        logEvent(StatCategory.CLICK, tab, button);
    }

    public void logPageButtonClick(String page, String button) {
        // A single call records two events, one under each category.
        logEvent(StatCategory.PAGE, page, button);
        logEvent(StatCategory.CLICK, page, button);
    }
}
