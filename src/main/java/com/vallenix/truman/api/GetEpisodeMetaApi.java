/*
 * Fetches an episode's metadata, always under the CourseLogic.COURSE_GWY course. It decodes the
 * reply into EpisodeMeta and also keeps the raw reply text on the bean, so callers get both the
 * mapped fields and the full original JSON.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.exception.DecodeResponseException;
import com.vallenix.android.common.network.api.AbsObjectApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.CourseUrl;
import com.vallenix.truman.data.EpisodeMeta;
import com.vallenix.truman.logic.CourseLogic;

public class GetEpisodeMetaApi extends AbsObjectApi<BaseForm, EpisodeMeta> {
    public GetEpisodeMetaApi(int episodeId) {
        super(CourseUrl.episodeMetaUrl(CourseLogic.COURSE_GWY, episodeId), null, EpisodeMeta.class);
    }

    @Override
    protected EpisodeMeta decodeBody(String body) throws DecodeResponseException {
        EpisodeMeta meta = super.decodeBody(body);
        // The replay engine reads the whole meta text, including keys the bean does not map.
        meta.setOriginalMeta(body);
        return meta;
    }

    @Override
    protected String apiName() {
        return GetEpisodeMetaApi.class.getSimpleName();
    }
}
