/*
 * Requests a single page of a keynote as an image by appending the page index to the keynote URL,
 * and decodes the body into a Bitmap. A null body and bytes the platform decoder cannot read both
 * end in the same DecodeResponseException.
 */
package com.vallenix.truman.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.vallenix.android.common.exception.DecodeResponseException;
import com.vallenix.android.common.network.api.AbstractApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.CourseUrl;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.InputStream;

/**
 * One keynote page as an image.
 */
public class GetKeynotePageApi extends AbstractApi<BaseForm, Bitmap> {
    public GetKeynotePageApi(int courseId, int keynoteId, int pageIndex) {
        // For pageIndex 3 the request goes to the keynote URL followed by "/3"; no form is sent.
        super(CourseUrl.keynoteUrl(courseId, keynoteId) + "/" + pageIndex, null);
    }

    @Override
    protected Bitmap decodeResponse(HttpEntity body) throws DecodeResponseException, IOException {
        Bitmap bitmap = null;
        if (body != null) {
            try (InputStream in = body.getContent()) {
                // BitmapFactory.decodeStream returns null instead of throwing when the bytes are
                // not an image, which is why the result is checked below rather than caught.
                bitmap = BitmapFactory.decodeStream(in);
            }
        }
        if (bitmap == null) {
            throw new DecodeResponseException(apiName() + ": not an image");
        }
        return bitmap;
    }

    @Override
    protected String apiName() {
        return GetKeynotePageApi.class.getSimpleName();
    }
}
