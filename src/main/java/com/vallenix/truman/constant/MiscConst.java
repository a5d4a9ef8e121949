/*
 * Holds a single lazily created MiscConst, a subclass of FbMiscConst, reached only through
 * getInstance; the private constructor prevents any other instance.
 */
package com.vallenix.truman.constant;

import com.vallenix.android.common.constant.FbMiscConst;

public class MiscConst extends FbMiscConst {

    private MiscConst() {}

    private static MiscConst me;

    public static MiscConst getInstance() {
        if (me == null) {
            synchronized(MiscConst.class) {
                // The second null test inside the lock stops two threads that both passed the
                // first test from each creating an instance.
                if (me == null) {
                    me = new MiscConst();
                }
            }
        }
        return me;
    }
}
