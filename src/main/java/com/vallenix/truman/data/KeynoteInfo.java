/*
 * Keynote state of a room: the constructor fixes the id and page total, and only the current page
 * changes afterwards. The page index is 0-based, so valid values run from 0 to totalPageNumber -
 * 1, for example 0..9 for ten pages; setCurrentPageIndex itself does no range check.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

/**
 * The keynote shown in a room and its current page (0-based).
 */
public class KeynoteInfo extends BaseData {
    private int id;
    private int totalPageNumber;
    private int currentPageIndex;

    public KeynoteInfo(int id, int totalPageNumber, int currentPageIndex) {
        this.id = id;
        this.totalPageNumber = totalPageNumber;
        this.currentPageIndex = currentPageIndex;
    }

    public int getId() {
        return id;
    }

    public int getTotalPageNumber() {
        return totalPageNumber;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }
}
