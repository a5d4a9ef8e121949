/*
 * Server order reference whose only content is the numeric id, read through getId; it is 0 until
 * filled.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

public class PayOrder extends BaseData {
    private int id;

    public int getId() {
        return id;
    }
}
