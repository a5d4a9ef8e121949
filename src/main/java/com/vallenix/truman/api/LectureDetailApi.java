/*
 * Fetches one lecture by id; the id travels in the URL, no form is sent, and the reply is decoded
 * into a Lecture.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.network.api.AbsObjectApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.TrumanUrl;
import com.vallenix.truman.data.Lecture;

public class LectureDetailApi extends AbsObjectApi<BaseForm, Lecture> {
    public LectureDetailApi(int lectureId) {
        super(TrumanUrl.lectureDetailtUrl(lectureId), null, Lecture.class);
    }

    @Override
    protected String apiName() {
        return LectureDetailApi.class.getSimpleName();
    }
}
