/*
 * Request that fetches one episode of a course without form data and decodes the reply into an
 * Episode bean.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.network.api.AbsObjectApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.CourseUrl;
import com.vallenix.truman.data.Episode;

public class GetEpisodeApi extends AbsObjectApi<BaseForm, Episode> {
    public GetEpisodeApi(int courseId, int episodeId) {
        super(CourseUrl.episodeUrl(courseId, episodeId), null, Episode.class);
    }

    @Override
    protected String apiName() {
        return GetEpisodeApi.class.getSimpleName();
    }
}
