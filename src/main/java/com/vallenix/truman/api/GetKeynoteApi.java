/*
 * Fetches a keynote PDF from the course keynote URL and streams the response body to disk,
 * returning the file instead of parsed data. The constructor resolves the destination through
 * KeynoteLocalCache once. decodeResponse writes the whole body to a sibling ".download" file and
 * renames it over the destination only after the write finished.
 */
package com.vallenix.truman.api;

import com.vallenix.android.common.exception.DecodeResponseException;
import com.vallenix.android.common.network.api.AbstractApi;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.truman.constant.CourseUrl;
import com.vallenix.truman.datasource.KeynoteLocalCache;

import org.apache.http.HttpEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads the keynote PDF into its KeynoteLocalCache file and returns that file.
 */
public class GetKeynoteApi extends AbstractApi<BaseForm, File> {
    /**
     * Destination file, fixed at construction; decodeResponse returns this same File object on
     * success.
     */
    private final File file;

    public GetKeynoteApi(int courseId, int keynoteId) {
        super(CourseUrl.keynoteUrl(courseId, keynoteId), null);
        file = KeynoteLocalCache.getInstance().keynoteFile(courseId, keynoteId);
    }

    @Override
    protected File decodeResponse(HttpEntity body) throws DecodeResponseException, IOException {
        if (body == null) {
            throw new DecodeResponseException(apiName() + ": empty response");
        }
        // Written beside the target first, so a broken download never looks like a keynote.
        File tmp = new File(file.getPath() + ".download");
        try (OutputStream out = new FileOutputStream(tmp)) {
            body.writeTo(out);
        } catch (IOException e) {
            // The partial temp file is removed before rethrowing, so a later attempt starts from
            // nothing.
            tmp.delete();
            throw e;
        }
        // renameTo reports failure by returning false rather than throwing, so the temp file is
        // dropped here and an IOException naming both paths is raised.
        if (!tmp.renameTo(file)) {
            tmp.delete();
            throw new IOException("cannot rename " + tmp + " to " + file);
        }
        return file;
    }

    @Override
    protected String apiName() {
        return GetKeynoteApi.class.getSimpleName();
    }
}
