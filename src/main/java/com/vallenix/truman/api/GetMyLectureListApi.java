/*
 * Requests one page, 15 items long, of the current user's lectures in one course, narrowed by a
 * status code. The course id picks the URL through CourseUrl. The form carries the page and
 * status, and each JSON object in the response is decoded into a Lecture by the paging base class.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.exception.DecodeResponseException;
import com.vallenix.android.common.network.api.AbsPageApi;
import com.vallenix.android.common.network.form.PageForm;
import com.vallenix.android.json.JsonMapper;
import com.vallenix.truman.constant.CourseUrl;
import com.vallenix.truman.data.Lecture;

import org.json.JSONObject;

public class GetMyLectureListApi extends AbsPageApi<GetMyLectureListApi.MyLectureListForm, Lecture> {
    /**
     * These codes are sent unchanged as the "status" parameter. The constructor does not check
     * them, so any other int is passed through as is.
     */
    public static final int STATUS_ALL      = 0;
    public static final int STATUS_PLAYING  = 1;
    public static final int STATUS_NOT_READY = 2;
    public static final int STATUS_FINISHED = 3;

    public GetMyLectureListApi(int courseId, int status, int page) {
        // The URL prefix comes from CourseLogic.id2prefix(courseId), so the same form can reach
        // different course paths.
        super(CourseUrl.myLectureListUrl(courseId), new MyLectureListForm(status, page, 15));
    }

    @Override
    protected Lecture decodeJsonObj(JSONObject jsonObject) throws DecodeResponseException {
        return JsonMapper.parseJsonObject(jsonObject, Lecture.class);
    }

    @Override
    protected String apiName() {
        return GetMyLectureListApi.class.getSimpleName();
    }

    protected static class MyLectureListForm extends PageForm {
        private static final String PARAM_PAGE = "page";
        private static final String PARAM_STATUS = "status";
        public MyLectureListForm(int status, int page, int pageSize) {
            super(page, pageSize);
            addParam(PARAM_PAGE, page);
            addParam(PARAM_STATUS, status);
        }
    }
}
