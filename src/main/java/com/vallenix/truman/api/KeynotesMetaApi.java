/*
 * Fetches the keynote metadata of one episode and lets AbsObjectApi decode the reply into a
 * KeynoteMeta.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.network.api.AbsObjectApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.CourseUrl;
import com.vallenix.truman.data.KeynoteMeta;

public class KeynotesMetaApi extends AbsObjectApi<BaseForm, KeynoteMeta> {
    public KeynotesMetaApi(int episodeId) {
        // The episode id, carried in the URL, is the only input; no form parameters are sent.
        super(CourseUrl.keynoteMetaUrl(episodeId), null, KeynoteMeta.class);
    }

    @Override
    protected String apiName() {
        return KeynotesMetaApi.class.getSimpleName();
    }
}
