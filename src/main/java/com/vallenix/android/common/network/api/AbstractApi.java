/*
 * Runs one HTTP request per call and turns the outcome into a typed result or a checked exception.
 * syncCall builds the request from the form and executes it on a shared pooled client. It maps 3xx
 * and other non-2xx codes to redirects or HttpStatusException and hands 2xx bodies to the subclass
 * decoder. call starts on the main thread, registers the api with the activity's RequestManager,
 * runs syncCall in an ApiTask on a background pool, and delivers through deliver, which
 * unregisters it. cancel shares the canceled flag and runningRequest with syncCall, so cancelAll
 * can abort a request mid-flight.
 */
package com.vallenix.android.common.network.api;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.vallenix.android.common.FbRuntime;
import com.vallenix.android.common.activity.FbActivity;
import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.DecodeResponseException;
import com.vallenix.android.common.exception.HttpStatusException;
import com.vallenix.android.common.exception.RequestAbortedException;
import com.vallenix.android.common.network.api.callback.ApiCallback;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.android.common.network.http.FbCookieStore;
import com.vallenix.android.common.network.http.HttpTaskResult;
import com.vallenix.android.common.util.L;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * One HTTP api: url + form in, decoded Result out.
 * <p>
 * syncCall runs on the calling thread. call runs in the background and reports on the UI thread:
 * onStart, then onSuccess / onHttpStatusException / onFailed, then onFinish (the callback gets
 * the same, and its onFinish exactly once per call).
 */
public abstract class AbstractApi<Form extends BaseForm, Result> {
    private static final String TAG = "AbstractApi";

    protected static final String METHOD_GET = "GET";
    protected static final String METHOD_POST = "POST";

    /**
     * Milliseconds: 15 s to connect or to lease a pooled connection, and 30 s without data on an
     * open socket.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int SOCKET_TIMEOUT = 30 * 1000;
    /**
     * A cached pool starts threads as needed, so several apis run at once instead of queuing on
     * AsyncTask's default serial executor.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Built lazily once and shared by every api, so all calls share one connection pool and one
     * cookie store.
     */
    private static CloseableHttpClient httpClient;

    private final String apiUrl;
    private final Form apiForm;
    /**
     * call copies this when it starts, so a later setCallback does not change a call already under
     * way.
     */
    private ApiCallback apiCallback;
    /**
     * Set and cleared by the request thread and read by cancel from another thread, hence
     * volatile.
     */
    private volatile HttpUriRequest runningRequest;
    /**
     * Never reset, so after cancel every later syncCall on this object throws
     * RequestAbortedException before sending anything.
     */
    private volatile boolean canceled;

    public AbstractApi(String url, Form form) {
        this.apiUrl = url;
        this.apiForm = form;
    }

    protected abstract String apiName();

    /**
     * Decodes the body of a 2xx response. Runs on the request thread.
     */
    protected abstract Result decodeResponse(HttpEntity body) throws DecodeResponseException, IOException;

    /**
     * METHOD_GET sends the form as query, METHOD_POST as a url-encoded body.
     */
    protected String getMethod() {
        // Only an exact METHOD_POST makes a POST; any other value builds a GET.
        return METHOD_GET;
    }

    /**
     * Sees the Location of a 3xx response before it becomes an HttpStatusException. Return true
     * to accept the redirect; syncCall then returns null. Runs on the request thread.
     */
    protected boolean handleRedirect(String location) {
        return false;
    }

    public void setCallback(ApiCallback callback) {
        this.apiCallback = callback;
    }

    /**
     * No api keeps a cache, so there is never a cached result.
     */
    public Object getCachedResultWithTryCatch() {
        return null;
    }

    /**
     * Aborts the running (and any later) request of this api.
     */
    public void cancel() {
        canceled = true;
        // The flag is written before runningRequest is read, the mirror of syncCall, so a cancel
        // racing a start either aborts the request or is caught by the flag check.
        HttpUriRequest request = runningRequest;
        if (request != null) {
            request.abort();
        }
    }

    public Result syncCall(FbActivity activity) throws ApiException, RequestAbortedException {
        HttpUriRequest request = createRequest();
        // Publishing the request before testing canceled closes the window in which cancel could
        // miss both the flag check and the request.
        runningRequest = request;
        if (canceled) {
            runningRequest = null;
            throw new RequestAbortedException();
        }
        CloseableHttpResponse response = null;
        try {
            // Redirect handling is disabled on the client, so a 3xx arrives here as the response
            // itself.
            response = getHttpClient().execute(request);
            StatusLine status = response.getStatusLine();
            int code = status.getStatusCode();
            if (code >= 300 && code < 400) {
                Header location = response.getFirstHeader("Location");
                // Without a Location header, or when handleRedirect declines, the 3xx falls
                // through and becomes an HttpStatusException, e.g. "HTTP 302" plus the reason
                // phrase.
                if (location != null && handleRedirect(location.getValue())) {
                    return null;
                }
            }
            // Any code outside 200-299 fails here: a 404 with reason Not Found throws "HTTP 404
            // Not Found", while a 204 goes on to decoding.
            if (code < 200 || code >= 300) {
                throw new HttpStatusException(code, status.getReasonPhrase());
            }
            try {
                return decodeResponse(response.getEntity());
            } catch (RuntimeException e) {
                throw new DecodeResponseException(apiName(), e);
            }
        } catch (IOException e) {
            // An aborted request surfaces as an IOException; checking both the flag and isAborted
            // reports it as an abort, which deliver only logs, not as a network failure.
            if (canceled || request.isAborted()) {
                throw new RequestAbortedException(e);
            }
            // The message joins the api name with the method, URI and protocol of the request
            // line.
            throw new ApiException(apiName() + " " + request.getRequestLine(), e);
        } finally {
            // Cleared so a later cancel does not abort a finished request; the entity is drained
            // before close so the connection can return to the pool.
            runningRequest = null;
            if (response != null) {
                EntityUtils.consumeQuietly(response.getEntity());
                try {
                    response.close();
                } catch (IOException e) {
                    L.e(TAG, e);
                }
            }
        }
    }

    public void call(FbActivity activity) {
        // A weak reference keeps the background task from holding the activity alive; if the
        // activity is collected, registration and unregistration are skipped.
        final WeakReference<FbActivity> activityRef = new WeakReference<FbActivity>(activity);
        final ApiCallback callback = apiCallback;
        Runnable start = new Runnable() {
            @Override
            public void run() {
                onStart();
                if (callback != null) {
                    callback.onStart();
                }
                FbActivity fbActivity = activityRef.get();
                if (fbActivity != null) {
                    // Registered before the task starts, so cancelAll can reach the api even
                    // before syncCall runs; without an activity the api is never registered.
                    fbActivity.getRequestManager().register(AbstractApi.this);
                }
                new ApiTask(activityRef, callback).executeOnExecutor(EXECUTOR);
            }
        };
        // AsyncTask must be started on the main thread, and the hooks promise it, so an off-thread
        // caller's start is posted to the main looper; on the main thread, onStart has run before
        // call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            new Handler(Looper.getMainLooper()).post(start);
        }
    }

    protected void onStart() {
    }

    protected void onSuccess(Result result) {
    }

    /**
     * @return true if the status error is handled here; otherwise FbRuntime gets it and onFailed
     * follows.
     */
    protected boolean onHttpStatusException(HttpStatusException e) {
        return false;
    }

    protected void onFailed(ApiException e) {
        onApiException(e);
    }

    /**
     * The default report of a failure.
     */
    public void onApiException(ApiException e) {
        L.e(TAG, apiName() + " failed", e);
    }

    protected void onFinish() {
    }

    protected static String readBody(HttpEntity body) throws IOException {
        // A missing entity, as with 204 No Content, reads as an empty string; UTF-8 is used when
        // the content type names no charset.
        return body == null ? "" : EntityUtils.toString(body, Consts.UTF_8);
    }

    private HttpUriRequest createRequest() {
        List<NameValuePair> params = apiForm == null
                ? new ArrayList<NameValuePair>() : apiForm.getParams();
        if (METHOD_POST.equals(getMethod())) {
            HttpPost request = new HttpPost(apiUrl);
            request.setEntity(new UrlEncodedFormEntity(params, Consts.UTF_8));
            return request;
        }
        String url = apiUrl;
        if (!params.isEmpty()) {
            // Appends with ? or & depending on whether the url already has a query, e.g. /list
            // with page=2 becomes /list?page=2, and /list?x=1 becomes /list?x=1&page=2.
            url += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(params, Consts.UTF_8);
        }
        return new HttpGet(url);
    }

    /**
     * Synchronized on the class, so threads racing on the first call still build only one client.
     */
    private static synchronized CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(CONNECT_TIMEOUT)
                    .setConnectionRequestTimeout(CONNECT_TIMEOUT)
                    .setSocketTimeout(SOCKET_TIMEOUT)
                    .build();
            // Plain http only: httpclient's SSL socket factory clashes with the legacy
            // org.apache.http classes that Android itself carries.
            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("http", PlainConnectionSocketFactory.getSocketFactory())
                            .build());
            // At most 20 open connections overall and 10 to any one route.
            connectionManager.setMaxTotal(20);
            connectionManager.setDefaultMaxPerRoute(10);
            // A pooled connection the server has closed is checked before reuse (Android's own
            // client did that too), so a request is not sent into it.
            connectionManager.setValidateAfterInactivity(1);
            // Redirects are disabled so that 3xx responses reach handleRedirect, and the shared
            // FbCookieStore instance carries cookies from one api to the next.
            httpClient = HttpClientBuilder.create()
                    .setConnectionManager(connectionManager)
                    .setDefaultCookieStore(FbCookieStore.getInstance())
                    .setDefaultRequestConfig(config)
                    .disableRedirectHandling()
                    .setUserAgent("VallenixAndroid (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")")
                    .build();
        }
        return httpClient;
    }

    /**
     * Delivers the outcome on the UI thread; onFinish and callback.onFinish run in every case.
     */
    @SuppressWarnings("unchecked")
    private void deliver(HttpTaskResult taskResult, ApiCallback callback, FbActivity activity) {
        try {
            if (taskResult.success) {
                Result result = (Result) taskResult.result;
                onSuccess(result);
                if (callback != null) {
                    // afterDecode runs before onSuccess; after a redirect accepted by
                    // handleRedirect, result is null here.
                    callback.afterDecode(result);
                    callback.onSuccess(result);
                }
            } else if (taskResult.exception instanceof HttpStatusException) {
                HttpStatusException e = (HttpStatusException) taskResult.exception;
                // Short-circuits: if the api's own handler returns true, the callback is not
                // asked, and a handled status skips FbRuntime and onFailed entirely.
                boolean handled = onHttpStatusException(e)
                        || (callback != null && callback.onHttpStatusException(e));
                if (!handled) {
                    FbRuntime.getInstance().onHttpStatusCodeError(e, true);
                    onFailed(e);
                    if (callback != null) {
                        callback.onFailed(e);
                    }
                }
            } else if (taskResult.exception instanceof ApiException) {
                ApiException e = (ApiException) taskResult.exception;
                onFailed(e);
                if (callback != null) {
                    callback.onFailed(e);
                }
            } else {
                // An abort lands here: it is logged, and neither onFailed nor the callback's
                // failure hooks run.
                L.d(TAG, apiName() + " aborted");
            }
        } finally {
            try {
                onFinish();
            } finally {
                // Nested finally blocks make callback.onFinish and unregistration run even if
                // onFinish throws, so the callback sees its finish once.
                if (callback != null) {
                    callback.onFinish();
                }
                if (activity != null) {
                    activity.getRequestManager().unregister(this);
                }
            }
        }
    }

    /**
     * Non-static, so it reaches the api's syncCall and deliver; it catches only the two checked
     * exceptions and turns either into an HttpTaskResult holding the exception.
     */
    private class ApiTask extends AsyncTask<Void, Void, HttpTaskResult> {
        private final WeakReference<FbActivity> activityRef;
        private final ApiCallback callback;

        ApiTask(WeakReference<FbActivity> activityRef, ApiCallback callback) {
            this.activityRef = activityRef;
            this.callback = callback;
        }

        @Override
        protected HttpTaskResult doInBackground(Void... params) {
            try {
                return new HttpTaskResult(syncCall(activityRef.get()));
            } catch (ApiException | RequestAbortedException e) {
                return new HttpTaskResult(e);
            }
        }

        @Override
        protected void onPostExecute(HttpTaskResult taskResult) {
            // onPostExecute runs on the main thread, so every hook in deliver does too; the
            // activity is looked up again and may be null by now.
            deliver(taskResult, callback, activityRef.get());
        }
    }
}
