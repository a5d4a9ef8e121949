/*
 * Exercises the framework's request types end to end against the test application's stub server,
 * with a created LoginActivity as host. Each test records into the events list whatever reaches
 * the api hooks and a shared recording Callback. It then waits until enough entries arrive and
 * asserts their order and content. The indices in the assertions depend on which hooks record:
 * onStart and afterDecode add nothing, while results, status errors, failures and onFinish each
 * add one entry.
 */
package com.vallenix.android.common.network;

import com.vallenix.android.common.activity.FbActivity;
import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.HttpStatusException;
import com.vallenix.android.common.exception.RequestAbortedException;
import com.vallenix.android.common.fragment.dialog.FbProgressDialogFragment;
import com.vallenix.android.common.network.api.AbsPageApi;
import com.vallenix.android.common.network.api.BatchRequest;
import com.vallenix.android.common.network.api.ConcurrentWebRequest;
import com.vallenix.android.common.network.api.WebRequest;
import com.vallenix.android.common.network.api.WebRequestResult;
import com.vallenix.android.common.network.api.WrappedRequest;
import com.vallenix.android.common.network.api.callback.ApiCallback;
import com.vallenix.android.common.network.api.callback.WebRequestCallback;
import com.vallenix.android.common.network.api.callback.WrappedRequestCallback;
import com.vallenix.android.common.network.http.FbCookieStore;
import com.vallenix.android.common.network.http.HttpTaskResult;
import com.vallenix.truman.TestUtils;
import com.vallenix.truman.TrumanTestApplication;
import com.vallenix.truman.activity.LoginActivity;
import com.vallenix.truman.api.GetEpisodeListApi;
import com.vallenix.truman.api.GetLectureListApi;
import com.vallenix.truman.api.GetMyLectureListApi;
import com.vallenix.truman.api.VersionApi;
import com.vallenix.truman.data.Lecture;
import com.vallenix.truman.data.Version;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The framework's request flow through the app's own apis against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestFlowTest {
    /**
     * JUnit makes a fresh instance for each test, so every test starts with an empty list that the
     * api hooks and the Callback append to.
     */
    private final List<Object> events = new ArrayList<Object>();
    private FbActivity activity;

    @Before
    public void setUp() {
        // The created activity is passed to every asynchronous call as the request's host.
        activity = Robolectric.buildActivity(LoginActivity.class).create().get();
    }

    @Test
    public void wrappedRequestDeliversTheResult() {
        final VersionApi api = new VersionApi() {
            @Override
            protected void onSuccess(Version version) {
                events.add(version);
            }
        };
        // doInBackground wraps a successful syncCall as a result and wraps either exception type
        // in an HttpTaskResult, so no exception escapes the background task.
        new WrappedRequest(api, new Callback()) {
            @Override
            protected HttpTaskResult doInBackground() {
                try {
                    return new HttpTaskResult(api.syncCall(null));
                } catch (ApiException e) {
                    return new HttpTaskResult(e);
                } catch (RequestAbortedException e) {
                    return new HttpTaskResult(e);
                }
            }
        }.call(activity);
        // Three entries: the api's onSuccess, the callback's onSuccess, then onFinish.
        waitForEvents(3);

        assertEquals("1.0.1", ((Version) events.get(0)).getCurrent());
        // The same object shows that the decoded Version is handed to both hooks.
        assertSame(events.get(0), events.get(1));
        assertEquals("finish", events.get(2));
    }

    @Test
    public void webAndConcurrentRequestsDeliverResultsInOrder() {
        new WebRequest(new Callback()) {
            @Override
            protected Class<? extends FbProgressDialogFragment> getLoadingDialogClass() {
                return null;
            }
        }.addApi(new VersionApi()).addApi(new GetLectureListApi(1)).call(activity);
        // Waiting here keeps the two requests' events apart: the web request's result and finish
        // fill indices 0 and 1, and the concurrent request's fill 2 and 3.
        waitForEvents(2);
        new ConcurrentWebRequest(new Callback()) {
            @Override
            protected Class<? extends FbProgressDialogFragment> getLoadingDialogClass() {
                return null;
            }
        }.addApi(new GetLectureListApi(1)).addApi(new VersionApi()).call(activity);
        waitForEvents(4);

        WebRequestResult web = (WebRequestResult) events.get(0);
        // Results are indexed by addApi order, so the Version is at 0 and the lecture list at 1.
        assertEquals("1.0.1", ((Version) web.getHttpResult(0).result).getMin());
        assertEquals(2, ((List<Lecture>) web.getHttpResult(1).result).size());
        WebRequestResult concurrent = (WebRequestResult) events.get(2);
        // The concurrent request adds its apis in the reverse order, and its results follow that
        // order.
        assertEquals(2, ((List<Lecture>) concurrent.getHttpResult(0).result).size());
        assertEquals("1.0.1", ((Version) concurrent.getHttpResult(1).result).getCurrent());
    }

    @Test
    public void batchRequestFinishesOnceAllApisHave() {
        // Each api records its own result in its onSuccess; the test expects these two entries
        // before the callback's onFinish.
        new BatchRequest(new Callback()) {
            @Override
            protected Class<? extends FbProgressDialogFragment> getLoadingDialogClass() {
                return null;
            }
        }.addApi(new VersionApi() {
            @Override
            protected void onSuccess(Version version) {
                events.add(version.getCurrent());
            }
        }).addApi(new GetLectureListApi(1) {
            @Override
            protected void onSuccess(List<Lecture> lectures) {
                events.add(lectures.size());
            }
        }).call(activity);
        waitForEvents(3);

        assertEquals("finish", events.get(2));
        // The two api results may come in either order; the test checks only that neither of them
        // is "finish".
        assertFalse(events.subList(0, 2).contains("finish"));
    }

    /** A status error reaches the api's and the callback's handlers, then both failures. */
    @Test
    public void statusErrorReachesTheHandlersAndTheFailures() {
        // Called without logging in, this api gets a 401 from the stub server, as the cookie test
        // below also shows.
        GetMyLectureListApi api = new GetMyLectureListApi(1, 0, 0) {
            @Override
            protected boolean onHttpStatusException(HttpStatusException e) {
                events.add("api status " + e.getStatusCode());
                // Both status handlers return false, and the expected events show the failure
                // hooks running after them.
                return false;
            }

            @Override
            protected void onFailed(ApiException e) {
                events.add("api failed");
            }
        };
        api.setCallback(new Callback());
        api.call(activity);
        // Five entries, in order: the api's status handler, the callback's status handler, the
        // api's onFailed, the callback's onFailed, then finish.
        waitForEvents(5);

        assertEquals("api status 401", events.get(0));
        assertEquals("callback status 401", events.get(1));
        assertEquals("api failed", events.get(2));
        assertEquals("callback failed", events.get(3));
        assertEquals("finish", events.get(4));
    }

    @Test
    public void sessionCookieIsKeptAcrossCalls() throws Exception {
        // TestUtils.login leaves a session cookie named "sess" in the shared cookie store.
        TestUtils.login();
        assertEquals("sess", FbCookieStore.getInstance().getCookies().get(0).getName());
        // While logged in, the stub server answers with an empty lecture list.
        assertEquals(0, new GetMyLectureListApi(1, 0, 0).syncCall(null).size());

        // Clearing the store drops the session, so the same call now fails with 401.
        FbCookieStore.getInstance().clear();
        try {
            new GetMyLectureListApi(1, 0, 0).syncCall(null);
            fail();
        } catch (HttpStatusException e) {
            assertEquals(401, e.getStatusCode());
        }
    }

    /** A failed request is reported under its own api's name. */
    @Test
    public void aFailedRequestNamesItsApi() throws Exception {
        // Stopping the stub server makes both calls below fail.
        TrumanTestApplication.server().stop();
        AbsPageApi<?, ?>[] apis = {new GetMyLectureListApi(1, 0, 0), new GetEpisodeListApi("live", 0)};
        for (AbsPageApi<?, ?> api : apis) {
            try {
                api.syncCall(null);
                fail();
            } catch (ApiException e) {
                // The message is passed as the assertion text, so a mismatch prints what the api
                // actually reported.
                assertTrue(e.getMessage(), e.getMessage().startsWith(api.getClass().getSimpleName() + " "));
            }
        }
    }

    /**
     * Gives TestUtils.waitFor a condition that holds once at least count entries are recorded;
     * extra entries arriving later do not break it.
     */
    private void waitForEvents(final int count) {
        TestUtils.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.size() >= count;
            }
        });
    }

    /** Records what reaches a request's callback. */
    private class Callback implements WebRequestCallback, WrappedRequestCallback, ApiCallback {
        /**
         * onStart and afterDecode record nothing, so they never shift the indices the tests
         * assert.
         */
        public void onStart() {
        }

        public void onSuccess(WebRequestResult result) {
            events.add(result);
        }

        /**
         * Records a plain result, such as the Version a wrapped request delivers; web and
         * concurrent requests deliver through the WebRequestResult overload instead.
         */
        public void onSuccess(Object result) {
            events.add(result);
        }

        public void afterDecode(Object result) {
        }

        public boolean onHttpStatusException(HttpStatusException e) {
            events.add("callback status " + e.getStatusCode());
            return false;
        }

        public void onFailed(ApiException e) {
            events.add("callback failed");
        }

        public void onFail() {
            events.add("fail");
        }

        public void onFinish() {
            events.add("finish");
        }
    }
}
