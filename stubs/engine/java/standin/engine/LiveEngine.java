/*
 * Stand-in for the live player of the app's native media engine (libengine.so, behind
 * com.vallenix.truman.engine.Live). It talks to the media server named in the ticket over
 * HTTP: enters the room, then polls the room's event list (~200 ms) and posts each new event
 * through the app's Callback until dispose; the mic is applied for and revoked on the server.
 */
package standin.engine;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.data.KeynoteInfo;
import com.vallenix.truman.data.RoomInfo;
import com.vallenix.truman.data.Ticket;
import com.vallenix.truman.engine.Callback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

final class LiveEngine extends EngineBase {
    private static final String TAG = "LiveEngine";
    private static final long POLL_INTERVAL_MS = 200L;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;

    private boolean entered;
    private int roomId;
    private String roomUrl;
    private String cookie;
    private RoomInfo roomInfo;
    private Thread poller;
    /** Requests in flight; dispose disconnects them. */
    private final Set<HttpURLConnection> requests = new HashSet<HttpURLConnection>();

    private static final class Response {
        int code;
        String body;
    }

    int enterRoom(Ticket ticket) {
        String token;
        synchronized (this) {
            if (disposed || entered || ticket == null) {
                return -1;
            }
            entered = true;
            roomId = ticket.getRoomId();
            roomUrl = "http://" + ticket.getServer() + "/engine/rooms/" + roomId;
            cookie = ticket.getCookie();
            token = ticket.getToken();
        }
        if (cookie == null || cookie.isEmpty()) {
            postError(401);
            return -1;
        }
        RoomInfo info;
        KeynoteInfo keynote;
        final int firstEvent;
        try {
            Response r = request("GET", roomUrl + "/enter?token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8"));
            if (r.code != HttpURLConnection.HTTP_OK) {
                L.e(TAG, "enter room " + roomId + ": HTTP " + r.code);
                postError(errorCode(r.code));
                return -1;
            }
            JsonObject json = JsonParser.parseString(r.body).getAsJsonObject();
            info = new Gson().fromJson(json, RoomInfo.class);
            keynote = keynoteInfo(json);
            // Only events after entering are delivered; the room info already holds the rest.
            firstEvent = json.get("eventCount").getAsInt();
        } catch (IOException e) {
            L.e(TAG, "enter room " + roomId + " failed: " + e);
            postError(402);
            return -1;
        } catch (RuntimeException e) {
            L.e(TAG, "bad room info of room " + roomId + ": " + e);
            postError(505);
            return -1;
        }
        post(Callback.CALLBACK_ON_ROOM_INFO, 0, 0, info);
        post(Callback.CALLBACK_ON_KEYNOTE_INFO, 0, 0, keynote);
        if (info.getStartTime() > 0) {
            post(Callback.CALLBACK_ON_CLASS_STARTED, 0, 0, null);
        }
        synchronized (this) {
            if (disposed) {
                return -1;
            }
            roomInfo = info;
            poller = new Thread(new Runnable() {
                @Override
                public void run() {
                    poll(firstEvent);
                }
            }, "engine-live-" + roomId);
            poller.setDaemon(true);
            poller.start();
        }
        return 0;
    }

    /**
     * Returns the seat number (> 0), or -1.
     */
    int applyMic() {
        return mic("POST");
    }

    /**
     * The server knows the user from the session, so the app's seat argument is not passed on.
     */
    int revokeMic() {
        return mic("DELETE");
    }

    /** POST applies for the mic, DELETE revokes it; the server's answer, or -1. */
    private int mic(String method) {
        if (!inRoom()) {
            return -1;
        }
        try {
            Response r = request(method, roomUrl + "/mic");
            if (r.code == HttpURLConnection.HTTP_OK) {
                return Integer.parseInt(r.body.trim());
            }
            L.e(TAG, method + " mic: HTTP " + r.code);
        } catch (IOException e) {
            L.e(TAG, method + " mic failed: " + e);
        } catch (NumberFormatException e) {
            L.e(TAG, method + " mic: bad answer " + e.getMessage());
        }
        return -1;
    }

    void dispose() {
        Thread t;
        HttpURLConnection[] open;
        synchronized (this) {
            if (disposed) {
                return;
            }
            disposed = true;
            t = poller;
            poller = null;
            open = requests.toArray(new HttpURLConnection[requests.size()]);
        }
        for (HttpURLConnection c : open) {
            c.disconnect();
        }
        if (t != null) {
            t.interrupt();
        }
    }

    private synchronized boolean inRoom() {
        return !disposed && roomInfo != null;
    }

    private synchronized boolean isPolling() {
        return !disposed && poller == Thread.currentThread();
    }

    private void poll(int next) {
        while (isPolling()) {
            Response r;
            try {
                r = request("GET", roomUrl + "/events?after=" + next);
            } catch (IOException e) {
                L.e(TAG, "events of room " + roomId + " failed: " + e);
                postError(402);
                return;
            }
            if (r.code != HttpURLConnection.HTTP_OK) {
                L.e(TAG, "events of room " + roomId + ": HTTP " + r.code);
                postError(errorCode(r.code));
                return;
            }
            for (String line : r.body.split("\n")) {
                if (!line.isEmpty() && isPolling()) {
                    dispatch(line, next++);
                }
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void dispatch(String line, int index) {
        Event e = parse(line);
        if (e == null) {
            L.e(TAG, "bad event line: " + line);
            return;
        }
        try {
            if ("start".equals(e.kind)) {
                // Event times are on the server's own clock; the class started when this arrives.
                // The room info the app holds learns it, as the class timer counts from it.
                roomInfo.setStartTime(System.currentTimeMillis());
                post(Callback.CALLBACK_ON_CLASS_STARTED, 0, 0, null);
            } else if ("end".equals(e.kind)) {
                post(Callback.CALLBACK_ON_CLASS_ENDED, 0, 0, null);
            } else if ("enter".equals(e.kind)) {
                post(Callback.CALLBACK_ON_USER_ENTER, intArg(e.args), roomId, null);
            } else if ("quit".equals(e.kind)) {
                post(Callback.CALLBACK_ON_USER_QUIT, intArg(e.args), roomId, null);
            } else if ("mic_apply".equals(e.kind)) {
                post(Callback.CALLBACK_ON_MIC_APPLIED, intArg(e.args), 0, null);
            } else if ("mic_approve".equals(e.kind)) {
                post(Callback.CALLBACK_ON_MIC_APPROVED, intArg(e.args), 0, null);
            } else if ("mic_cancel".equals(e.kind)) {
                post(Callback.CALLBACK_ON_MIC_CANCELED, intArg(e.args), 0, null);
            } else if ("mic_close".equals(e.kind)) {
                post(Callback.CALLBACK_ON_MIC_QUEUE_CLOSED, 0, 0, null);
            } else if ("mic_open".equals(e.kind)) {
                post(Callback.CALLBACK_ON_MIC_QUEUE_OPENED, 0, 0, null);
            } else if ("mic_cancel_all".equals(e.kind)) {
                post(Callback.CALLBACK_ON_MIC_CANCEL_ALL, 0, 0, null);
            } else if (!postContent(e, index)) {
                L.e(TAG, "unknown event: " + line);
            }
        } catch (NumberFormatException ex) {
            L.e(TAG, "bad event line: " + line);
        }
    }

    /**
     * Server errors become 505; other codes are passed on as they are.
     */
    private static int errorCode(int httpCode) {
        return httpCode >= 500 ? 505 : httpCode;
    }

    private Response request(String method, String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        synchronized (this) {
            if (disposed) {
                throw new IOException("disposed");
            }
            requests.add(conn);
        }
        try {
            conn.setRequestMethod(method);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestProperty("Cookie", "sess=" + cookie);
            if ("POST".equals(method)) {
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(0);
                conn.getOutputStream().close();
            }
            Response r = new Response();
            r.code = conn.getResponseCode();
            InputStream in = r.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            r.body = in == null ? "" : read(in);
            return r;
        } finally {
            synchronized (this) {
                requests.remove(conn);
            }
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
