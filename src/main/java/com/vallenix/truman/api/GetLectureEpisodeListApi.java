/*
 * Requests the episode list of a course narrowed to one lecture, and maps each JSON object of the
 * list reply to an Episode. AbsListApi handles the list itself; this class supplies only the URL,
 * the form and the per-item decoding.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.exception.DecodeResponseException;
import com.vallenix.android.common.network.api.AbsListApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.android.json.JsonMapper;
import com.vallenix.truman.constant.CourseUrl;
import com.vallenix.truman.data.Episode;

import org.json.JSONObject;

/**
 * The episodes of one lecture; filter is "live" or "replay".
 */
public class GetLectureEpisodeListApi extends AbsListApi<BaseForm, Episode> {
    public GetLectureEpisodeListApi(int courseId, int lectureId, String filter) {
        // lectureId and filter go as form parameters, and filter is passed through unchecked, so
        // any other string reaches the server as is.
        super(CourseUrl.episodeListUrl(courseId),
                new BaseForm().addParam("lectureId", lectureId).addParam("filter", filter));
    }

    @Override
    protected Episode decodeJsonObj(JSONObject jsonObject) throws DecodeResponseException {
        return JsonMapper.parseJsonObject(jsonObject, Episode.class);
    }

    @Override
    protected String apiName() {
        return GetLectureEpisodeListApi.class.getSimpleName();
    }
}
