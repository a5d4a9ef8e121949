/*
 * Stand-in for the live player of the app's native media engine (libengine.so, behind
 * com.vallenix.truman.engine.Live). It talks to the media server named in the ticket over
 * HTTP: enters the room, then polls the room's event list (~200 ms) and posts each new event
 * through the app's Callback until dispose; the mic is applied for and revoked on the server.
 */
package standin.engine;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.data.KeynoteInfo;
import com.vallenix.truman.data.RoomInfo;
import com.vallenix.truman.data.Ticket;
import com.vallenix.truman.engine.Callback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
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
        int nextEvent;
        try {
            Response r = request("GET", roomUrl + "/enter?token=" + URLEncoder.encode(token == null ? "" : token, "UTF-8"));
            if (r.code != HttpURLConnection.HTTP_OK) {
                L.e(TAG, "enter room " + roomId + ": HTTP " + r.code);
                postError(errorCode(r.code));
                return -1;
            }
            JsonObject json = JsonParser.parseString(r.body).getAsJsonObject();
            info = new Gson().fromJson(json, RoomInfo.class);
            keynote = new KeynoteInfo(intOf(json, "keynoteId"), intOf(json, "keynotePageCount"),
                    intOf(json, "currentPage"));
            // Only events after entering are delivered; the room info already holds the rest.
            // The server may say where they start ("eventCount"); otherwise the list is counted.
            if (json.has("eventCount")) {
                nextEvent = intOf(json, "eventCount");
            } else {
                Response events = request("GET", roomUrl + "/events?after=0");
                if (events.code != HttpURLConnection.HTTP_OK) {
                    postError(errorCode(events.code));
                    return -1;
                }
                nextEvent = countLines(events.body);
            }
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
        final int firstEvent = nextEvent;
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
        if (!inRoom()) {
            return -1;
        }
        try {
            Response r = request("POST", roomUrl + "/mic");
            if (r.code == HttpURLConnection.HTTP_OK) {
                return Integer.parseInt(r.body.trim());
            }
            L.e(TAG, "apply mic: HTTP " + r.code);
        } catch (IOException e) {
            L.e(TAG, "apply mic failed: " + e);
        } catch (NumberFormatException e) {
            L.e(TAG, "apply mic: bad seat " + e.getMessage());
        }
        return -1;
    }

    /**
     * The server knows the user from the session, so the argument is not needed.
     */
    int revokeMic(int seatIndex) {
        if (!inRoom()) {
            return -1;
        }
        try {
            Response r = request("DELETE", roomUrl + "/mic");
            if (r.code == HttpURLConnection.HTTP_OK) {
                return Integer.parseInt(r.body.trim());
            }
            L.e(TAG, "revoke mic: HTTP " + r.code);
        } catch (IOException e) {
            L.e(TAG, "revoke mic failed: " + e);
        } catch (NumberFormatException e) {
            L.e(TAG, "revoke mic: bad answer " + e.getMessage());
        }
        return -1;
    }

    /**
     * No microphone is captured here, so the level is always silence.
     */
    int getSpeechLevel() {
        return 0;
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
            BufferedReader reader = new BufferedReader(new StringReader(r.body));
            try {
                String line;
                while ((line = reader.readLine()) != null && isPolling()) {
                    dispatch(line, next);
                    next++;
                }
            } catch (IOException e) {
                // not thrown by a StringReader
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

    private static int intOf(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static int countLines(String body) throws IOException {
        BufferedReader reader = new BufferedReader(new StringReader(body));
        int n = 0;
        while (reader.readLine() != null) {
            n++;
        }
        return n;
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
