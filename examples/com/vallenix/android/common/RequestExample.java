/*
 * Builds one WebRequest carrying two apis, VersionApi and page 0 of GetLectureListApi, and calls
 * it with a null argument. It then waits until the callback's onSuccess has stored the combined
 * result. Results are read back by position: index 0 is the Version and index 1 the lecture list,
 * which is the order the apis were added. Only onSuccess records anything, so on failure done[0]
 * stays null.
 */
package com.vallenix.android.common;

import com.vallenix.android.common.fragment.dialog.FbProgressDialogFragment;
import com.vallenix.android.common.network.api.WebRequest;
import com.vallenix.android.common.network.api.WebRequestResult;
import com.vallenix.android.common.network.api.callback.WebRequestCallback;
import com.vallenix.android.common.network.http.HttpTaskResult;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.api.GetLectureListApi;
import com.vallenix.truman.api.VersionApi;
import com.vallenix.truman.data.Lecture;
import com.vallenix.truman.data.Version;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * A WebRequest running two of the app's apis one after the other against the stub server (the
 * test application points the app at it), printing what each returned.
 * Run: mvn -B test -Dtest=RequestExample
 */
@RunWith(RobolectricTestRunner.class)
public class RequestExample {
    @Test
    public void request() {
        // A one-element array, because the anonymous callback can only capture final locals;
        // onSuccess writes the result into slot 0.
        final WebRequestResult[] done = new WebRequestResult[1];
        new WebRequest(new WebRequestCallback() {
            public void onStart() {
            }

            public void onSuccess(WebRequestResult result) {
                done[0] = result;
            }

            public void onFail() {
            }

            public void onFinish() {
            }
        }) {
            @Override
            protected Class<? extends FbProgressDialogFragment> getLoadingDialogClass() {
                // Overridden only because the class requires it; returning null supplies no dialog
                // class.
                return null;
            }
        }.addApi(new VersionApi()).addApi(new GetLectureListApi(0)).call(null);
        // The reads below need the result that onSuccess stores, so this polls until slot 0 is
        // filled.
        TestUtils.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return done[0] != null;
            }
        });

        // The index follows the addApi order: 0 is VersionApi, 1 is GetLectureListApi(0).
        Version version = (Version) done[0].getHttpResult(0).result;
        System.out.println("== version: min " + version.getMin() + ", current " + version.getCurrent());
        HttpTaskResult lectures = done[0].getHttpResult(1);
        System.out.println("== lectures, page 0:");
        // Unchecked cast: the result field is loosely typed, and the list api's result is taken to
        // be a List of Lecture.
        for (Lecture lecture : (List<Lecture>) lectures.result) {
            System.out.println(lecture.getId() + " " + lecture.getTitle());
        }
    }
}
