/*
 * Requests one page of lectures from the fixed "/gwy/lectures" URL and maps each JSON object in
 * the response to a Lecture. The paging base class drives the request.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.exception.DecodeResponseException;
import com.vallenix.android.common.network.api.AbsPageApi;
import com.vallenix.android.common.network.form.PageForm;
import com.vallenix.android.json.JsonMapper;
import com.vallenix.truman.constant.TrumanUrl;
import com.vallenix.truman.data.Lecture;

import org.json.JSONObject;

public class GetLectureListApi extends AbsPageApi<GetLectureListApi.LectureListForm, Lecture> {
    public GetLectureListApi(int page) {
        super(TrumanUrl.lectureListUrl(), new LectureListForm(page));
    }

    @Override
    protected Lecture decodeJsonObj(JSONObject jsonObject) throws DecodeResponseException {
        return JsonMapper.parseJsonObject(jsonObject, Lecture.class);
    }

    @Override
    protected String apiName() {
        return GetLectureListApi.class.getSimpleName();
    }

    public static class LectureListForm extends PageForm {
        public LectureListForm(int page) {
            // Only the page is passed, so the page size is whatever PageForm uses by default.
            // Unlike the other list forms, no explicit "page" parameter is added here.
            super(page);
        }

    }
}
