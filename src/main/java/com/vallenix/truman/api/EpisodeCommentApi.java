/*
 * POST request that submits an EpisodeComment for one episode of a course, with the bean
 * serialised as the form; the reply body is discarded and decodes to null.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.network.api.AbstractApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.android.common.network.form.BeanForm;
import com.vallenix.truman.constant.CourseUrl;
import com.vallenix.truman.data.EpisodeComment;

import org.apache.http.HttpEntity;

public class EpisodeCommentApi extends AbstractApi<BaseForm, Void> {
    public EpisodeCommentApi(int courseId, int episodeId, EpisodeComment comment) {
        super(CourseUrl.episodeCommentUrl(courseId, episodeId), new BeanForm(comment));
    }

    @Override
    protected String getMethod() {
        return METHOD_POST;
    }

    @Override
    protected Void decodeResponse(HttpEntity body) {
        return null;
    }

    @Override
    protected String apiName() {
        return EpisodeCommentApi.class.getSimpleName();
    }
}
