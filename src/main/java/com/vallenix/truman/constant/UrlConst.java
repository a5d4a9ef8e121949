/*
 * Holds a single lazily created UrlConst, a subclass of FbUrlConst, reached only through
 * getInstance; the private constructor prevents any other instance.
 */
package com.vallenix.truman.constant;

import com.vallenix.android.common.constant.FbUrlConst;

public class UrlConst extends FbUrlConst {

    private UrlConst() {}

    private static UrlConst me;

    public static UrlConst getInstance() {
        if (me == null) {
            synchronized(UrlConst.class) {
                // The second null test inside the lock stops two threads that both passed the
                // first test from each creating an instance.
                if (me == null) {
                    me = new UrlConst();
                }
            }
        }
        return me;
    }
}
