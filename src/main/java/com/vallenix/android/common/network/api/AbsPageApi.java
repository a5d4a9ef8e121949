/*
 * AbsListApi restricted to forms of type PageForm; it inherits decoding unchanged.
 */
package com.vallenix.android.common.network.api;

import com.vallenix.android.common.network.form.PageForm;

/**
 * A list api fetched page by page.
 */
public abstract class AbsPageApi<F extends PageForm, T> extends AbsListApi<F, T> {
    public AbsPageApi(String url, F form) {
        super(url, form);
    }
}
