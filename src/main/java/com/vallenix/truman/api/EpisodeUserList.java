/*
 * Request for the user infos of one episode; it sends no form and decodes the reply into an
 * EpisodeUserInfos bean.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.network.api.AbsObjectApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.TrumanUrl;
import com.vallenix.truman.data.EpisodeUserInfos;

public class EpisodeUserList extends AbsObjectApi<BaseForm, EpisodeUserInfos> {
    public EpisodeUserList(int episodeId) {
        super(TrumanUrl.episodeUserInfos(episodeId), null, EpisodeUserInfos.class);
    }

    @Override
    protected String apiName() {
        return EpisodeUserList.class.getSimpleName();
    }
}
