/*
 * Read-only result of KeynotesMetaApi: JSON decoding fills the fields, which are exposed through
 * getters only. length is a long, so PDF sizes beyond the int range still fit.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

/**
 * Keynote of an episode: id, number of pages and length of the PDF in bytes.
 */
public class KeynoteMeta extends BaseData {
    private int id;
    private int pageCount;
    private long length;

    public int getId() {
        return id;
    }

    public int getPageCount() {
        return pageCount;
    }

    public long getLength() {
        return length;
    }
}
