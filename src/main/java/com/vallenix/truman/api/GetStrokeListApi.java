/*
 * Fetches the drawing strokes of one keynote page in a room and decodes each JSON item into a
 * Stroke. The request is keyed by episode, keynote, page number and a stroke id bound, all sent as
 * form parameters.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.exception.DecodeResponseException;
import com.vallenix.android.common.network.api.AbsListApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.android.json.JsonMapper;
import com.vallenix.truman.constant.CourseUrl;
import com.vallenix.truman.data.Stroke;

import org.json.JSONObject;

/**
 * The strokes on one keynote page of a room (room id = episode id) up to strokeId.
 */
public class GetStrokeListApi extends AbsListApi<BaseForm, Stroke> {
    public GetStrokeListApi(int courseId, int roomId, int keynoteId, int pageIndex, long strokeId) {
        // The form names differ from the argument names: roomId is sent as episodeId and pageIndex
        // as pageNum, so renaming either argument here does not change what the server receives.
        super(CourseUrl.strokeUrl(courseId), new BaseForm()
                .addParam("episodeId", roomId)
                .addParam("keynoteId", keynoteId)
                .addParam("pageNum", pageIndex)
                .addParam("strokeId", strokeId));
    }

    @Override
    protected Stroke decodeJsonObj(JSONObject jsonObject) throws DecodeResponseException {
        return JsonMapper.parseJsonObject(jsonObject, Stroke.class);
    }

    @Override
    protected String apiName() {
        return GetStrokeListApi.class.getSimpleName();
    }
}
