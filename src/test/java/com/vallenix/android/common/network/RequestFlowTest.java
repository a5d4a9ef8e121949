package com.vallenix.android.common.network;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vallenix.android.common.FbApplication;
import com.vallenix.android.common.FbRuntime;
import com.vallenix.android.common.activity.FbActivity;
import com.vallenix.android.common.exception.ApiException;
import com.vallenix.android.common.exception.HttpStatusException;
import com.vallenix.android.common.exception.RequestAbortedException;
import com.vallenix.android.common.fragment.dialog.FbProgressDialogFragment;
import com.vallenix.android.common.network.api.AbsObjectApi;
import com.vallenix.android.common.network.api.AbstractApi;
import com.vallenix.android.common.network.api.BatchRequest;
import com.vallenix.android.common.network.api.ConcurrentWebRequest;
import com.vallenix.android.common.network.api.IRequest;
import com.vallenix.android.common.network.api.WebRequest;
import com.vallenix.android.common.network.api.WebRequestResult;
import com.vallenix.android.common.network.api.WrappedRequest;
import com.vallenix.android.common.network.api.callback.ApiCallback;
import com.vallenix.android.common.network.api.callback.WebRequestCallback;
import com.vallenix.android.common.network.api.callback.WrappedRequestCallback;
import com.vallenix.android.common.network.form.BaseForm;
import com.vallenix.android.common.network.http.FbCookieStore;
import com.vallenix.android.common.network.http.HttpTaskResult;

import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The api flow through every request class against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RequestFlowTest.TestApp.class)
public class RequestFlowTest {
    private HttpServer server;
    private String root;
    private FbActivity activity;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /echo answers {"value": <query v>, "cookie": <Cookie header>}; /login also sets the session.
        HttpHandler echo = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getRawQuery();
                String value = query != null && query.startsWith("v=") ? query.substring(2) : "";
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                if (exchange.getRequestURI().getPath().equals("/login")) {
                    exchange.getResponseHeaders().add("Set-Cookie", "sess=s42; Path=/");
                }
                respond(exchange, 200, "{\"value\":\"" + value + "\",\"cookie\":"
                        + (cookie == null ? "null" : "\"" + cookie + "\"") + "}");
            }
        };
        server.createContext("/echo", echo);
        server.createContext("/login", echo);
        server.createContext("/missing", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange, 404, "no");
            }
        });
        server.createContext("/moved", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.getResponseHeaders().add("Location", root + "/echo");
                respond(exchange, 302, "");
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort();
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void wrappedRequestDeliversResult() {
        final EchoApi api = new EchoApi(root + "/echo", "wrapped");
        RecordingWrappedCallback callback = new RecordingWrappedCallback();
        new WrappedRequest(api, callback) {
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
        awaitFinish(callback.finished, 1);

        assertEquals("wrapped", api.successes.get(0).value);
        assertSame(api.successes.get(0), callback.result);
        assertEquals(1, api.finished.size());
    }

    @Test
    public void webAndConcurrentRequestsDeliverResults() {
        List<EchoApi> apis = new ArrayList<EchoApi>();
        RecordingWebCallback webCallback = new RecordingWebCallback();
        EchoApi first = new EchoApi(root + "/echo", "web1");
        EchoApi second = new EchoApi(root + "/echo", "web2");
        new WebRequest(webCallback) {
            @Override
            protected Class<? extends FbProgressDialogFragment> getLoadingDialogClass() {
                return null;
            }
        }.addApi(first).addApi(second).call(activity);
        RecordingWebCallback concurrentCallback = new RecordingWebCallback();
        EchoApi third = new EchoApi(root + "/echo", "concurrent1");
        EchoApi fourth = new EchoApi(root + "/echo", "concurrent2");
        new ConcurrentWebRequest(concurrentCallback) {
            @Override
            protected Class<? extends FbProgressDialogFragment> getLoadingDialogClass() {
                return null;
            }
        }.addApi(third).addApi(fourth).call(activity);
        awaitFinish(webCallback.finished, 1);
        awaitFinish(concurrentCallback.finished, 1);

        assertEquals("web1", first.successes.get(0).value);
        assertEquals("web2", second.successes.get(0).value);
        assertSame(second.successes.get(0), webCallback.result.getHttpResult(1).result);
        assertEquals("concurrent1", third.successes.get(0).value);
        assertEquals("concurrent2", fourth.successes.get(0).value);
        assertSame(third.successes.get(0), concurrentCallback.result.getHttpResult(0).result);
    }

    @Test
    public void batchRequestDeliversResults() {
        RecordingWebCallback callback = new RecordingWebCallback();
        EchoApi first = new EchoApi(root + "/echo", "batch1");
        EchoApi second = new EchoApi(root + "/echo", "batch2");
        IRequest request = new BatchRequest(callback) {
            @Override
            protected Class<? extends FbProgressDialogFragment> getLoadingDialogClass() {
                return null;
            }
        }.addApi(first).addApi(second);
        request.call(activity);
        awaitFinish(callback.finished, 1);

        assertEquals("batch1", first.successes.get(0).value);
        assertEquals("batch2", second.successes.get(0).value);
        assertEquals(1, first.finished.size());
        assertEquals(1, second.finished.size());
    }

    @Test
    public void statusErrorReachesHandlersAndFailure() throws Exception {
        EchoApi api = new EchoApi(root + "/missing", "x");
        RecordingApiCallback callback = new RecordingApiCallback();
        api.setCallback(callback);
        api.call(activity);
        awaitFinish(callback.finished, 1);

        assertEquals(404, api.statusErrors.get(0).getStatusCode());
        assertSame(api.statusErrors.get(0), callback.statusErrors.get(0));
        assertSame(api.statusErrors.get(0), ((TestRuntime) FbRuntime.getInstance()).statusErrors.get(0));
        assertSame(api.statusErrors.get(0), api.failures.get(0));
        assertSame(api.statusErrors.get(0), callback.failures.get(0));
        assertTrue(api.successes.isEmpty());
        assertEquals(1, api.finished.size());

        // Redirects are not followed.
        try {
            new EchoApi(root + "/moved", "x").syncCall(null);
            fail();
        } catch (HttpStatusException e) {
            assertEquals(302, e.getStatusCode());
        }
        // ...unless the api's redirect hook takes them.
        final List<String> locations = new ArrayList<String>();
        EchoApi redirected = new EchoApi(root + "/moved", "x") {
            @Override
            protected boolean handleRedirect(String location) {
                locations.add(location);
                return true;
            }
        };
        assertNull(redirected.syncCall(null));
        assertEquals(root + "/echo", locations.get(0));
    }

    @Test
    public void sessionCookieIsKeptAcrossCalls() throws Exception {
        assertNull(new EchoApi(root + "/echo", "a").syncCall(null).cookie);
        new EchoApi(root + "/login", "b").syncCall(null);
        assertEquals("sess=s42", new EchoApi(root + "/echo", "c").syncCall(null).cookie);
        List<Cookie> cookies = FbCookieStore.getInstance().getCookies();
        assertEquals("sess", cookies.get(0).getName());
        assertEquals("s42", cookies.get(0).getValue());

        FbCookieStore.getInstance().clear();
        assertNull(new EchoApi(root + "/echo", "d").syncCall(null).cookie);
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /**
     * Runs the main looper until the list holds count entries.
     */
    private static void awaitFinish(List<?> finished, int count) {
        long deadline = System.currentTimeMillis() + 10000;
        while (finished.size() < count) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static class Echo {
        String value;
        String cookie;
    }

    static class EchoApi extends AbsObjectApi<BaseForm, Echo> {
        final List<Echo> successes = new ArrayList<Echo>();
        final List<HttpStatusException> statusErrors = new ArrayList<HttpStatusException>();
        final List<ApiException> failures = new ArrayList<ApiException>();
        final List<Boolean> finished = new ArrayList<Boolean>();

        EchoApi(String url, String value) {
            super(url, new BaseForm().addParam("v", value), Echo.class);
        }

        @Override
        protected String apiName() {
            return "EchoApi";
        }

        @Override
        protected void onSuccess(Echo echo) {
            successes.add(echo);
        }

        @Override
        protected boolean onHttpStatusException(HttpStatusException e) {
            statusErrors.add(e);
            return false;
        }

        @Override
        protected void onFailed(ApiException e) {
            failures.add(e);
        }

        @Override
        protected void onFinish() {
            finished.add(true);
        }
    }

    static class RecordingApiCallback implements ApiCallback {
        final List<HttpStatusException> statusErrors = new ArrayList<HttpStatusException>();
        final List<ApiException> failures = new ArrayList<ApiException>();
        final List<Boolean> finished = new ArrayList<Boolean>();

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
            finished.add(true);
        }

        @Override
        public void afterDecode(Object result) {
        }

        @Override
        public void onSuccess(Object result) {
        }

        @Override
        public void onFailed(ApiException e) {
            failures.add(e);
        }

        @Override
        public boolean onHttpStatusException(HttpStatusException e) {
            statusErrors.add(e);
            return false;
        }
    }

    static class RecordingWebCallback implements WebRequestCallback {
        final List<Boolean> finished = new ArrayList<Boolean>();
        WebRequestResult result;

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(WebRequestResult result) {
            this.result = result;
        }

        @Override
        public void onFail() {
        }

        @Override
        public void onFinish() {
            finished.add(true);
        }
    }

    static class RecordingWrappedCallback implements WrappedRequestCallback {
        final List<Boolean> finished = new ArrayList<Boolean>();
        Object result;

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(Object result) {
            this.result = result;
        }

        @Override
        public void onFail() {
        }

        @Override
        public void onFinish() {
            finished.add(true);
        }
    }

    public static class TestActivity extends FbActivity {
        @Override
        protected int getLayoutId() {
            return android.R.layout.simple_list_item_1;
        }
    }

    public static class TestRuntime extends FbRuntime {
        final List<HttpStatusException> statusErrors = new ArrayList<HttpStatusException>();

        TestRuntime() {
            me = this;
        }

        @Override
        public void onHttpStatusCodeError(HttpStatusException e, boolean dealwithServerError) {
            statusErrors.add(e);
        }

        @Override
        public void startNotifyService() {
        }

        @Override
        public void stopNotifyService() {
        }

        @Override
        public boolean isUserLogin() {
            return false;
        }

        @Override
        public String getLoginUserIdentity() {
            return null;
        }

        @Override
        public String generateSignByUrl(String url) {
            return "";
        }

        @Override
        public void checkClientUpdate() {
        }
    }

    public static class TestApp extends FbApplication {
        @Override
        public void initAppConfig() {
        }

        @Override
        public void initSingletonFactory() {
        }

        @Override
        public void initRuntime() {
            new TestRuntime();
        }

        @Override
        public void initDataSource() {
        }
    }
}
