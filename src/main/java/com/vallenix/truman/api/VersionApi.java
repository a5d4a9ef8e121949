/*
 * Fetches version information with no parameters and decodes it into a Version; nothing in the
 * request depends on the user or a course.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.network.api.AbsObjectApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.TrumanUrl;
import com.vallenix.truman.data.Version;

/**
 * The newest and the minimum supported app version.
 */
public class VersionApi extends AbsObjectApi<BaseForm, Version> {
    public VersionApi() {
        // The URL comes from TrumanUrl, and no form is sent.
        super(TrumanUrl.getVersionUrl(), null, Version.class);
    }

    @Override
    protected String apiName() {
        return VersionApi.class.getSimpleName();
    }
}
