/*
 * Binds the base delegate to BaseActivity through its raw type and adds no behavior.
 */
package com.vallenix.truman.delegate.context;

import com.vallenix.truman.activity.base.BaseActivity;

public class TrumanActivityDelegate extends BaseActivityDelegate {
    public TrumanActivityDelegate(BaseActivity activity) {
        super(activity);
    }
}
