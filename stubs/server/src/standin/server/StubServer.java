/*
 * Stands in for the app's backend, which cannot be had: one HTTP server on 127.0.0.1 answering
 * for the main, login and CDN hosts at once, plus the live media server (/engine/rooms/...).
 * Seeded from stubs/server/data.json; users, sessions, orders, purchases, addresses, nicknames,
 * comments and live room events are kept in memory. Billing always answers unpaid; only a test's
 * own call to markPaid makes a lecture paid. Live rooms and replay media are served only to
 * the buyers of the episode's lecture (or its claimers, for a free lecture).
 * Run: java -cp <test class path> standin.server.StubServer [port]
 */
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

public class StubServer {
    private static final int DEFAULT_SIZE = 10;
    private static final long MINUTE = 60 * 1000L;
    private static final long DAY = 24 * 60 * MINUTE;

    // ---- seed data (field names = keys of data.json)
    static class Data {
        VersionD version;
        String privateKey;
        List<UserD> users;
        List<TeacherD> teachers;
        List<LectureD> lectures;
        List<EpisodeD> episodes;
    }

    static class VersionD {
        String min;
        String current;
    }

    static class Seed {
        int id;
    }

    static class UserD extends Seed {
        String account;
        String password;
        String nickname;
    }

    static class TeacherD extends Seed {
        String name;
        String avatar;
        String brief;
        String desc;
        float score;
    }

    static class LectureD extends Seed {
        String title;
        String desc;
        int playStatus;
        int salesStatus;
        float price;
        boolean free;
        boolean hasAddress;
        int studentCount;
        int classHours;   // 0 = the number of episodes
        int startDays;
        int endDays;
        List<Integer> teacherIds;
    }

    static class EpisodeD {
        int id;
        int lectureId;
        int status;
        String title;
        int teacherId;
        int startMin;     // start, minutes from server start
        int minutes;      // length of the class
        int pages;        // keynote pages
        int duration;     // replay length, seconds
        List<MsgD> messages;
        List<List<String>> strokes;   // per page, each "x,y;x,y;..."
        List<EraseD> erases;          // replay only: a page's strokes wiped
    }

    static class EraseD {
        int t;            // seconds into the class
        int page;
    }

    static class MsgD {
        int t;            // seconds into the class
        int userId;
        String content;
    }

    private static class Order {
        int id;
        int userId;
        int lectureId;
    }

    private static class Room {
        EpisodeD episode;
        String token;
        long startedAt;
        boolean ended;
        List<String> lines = new ArrayList<String>();
        Set<Integer> kicked = new HashSet<Integer>();
    }

    /** State of a live room derived from its event lines. */
    private static class RoomState {
        Set<Integer> present = new LinkedHashSet<Integer>();
        List<Integer> queue = new ArrayList<Integer>();
        List<Integer> approved = new ArrayList<Integer>();
        boolean closed;
        int page;
        long messages;
        long strokes;
    }

    private static class Resp {
        int code;
        String type;
        byte[] body;
        Map<String, String> headers = new HashMap<String, String>();

        Resp(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final long baseTime = System.currentTimeMillis();
    private final Data data;
    private final PrivateKey privateKey;
    private final Map<String, Integer> sessions = new HashMap<String, Integer>();
    private final Map<String, Integer> endedSessions = new HashMap<String, Integer>();
    private final Map<Integer, Set<Integer>> purchases = new HashMap<Integer, Set<Integer>>();
    private final Map<Integer, Order> orders = new HashMap<Integer, Order>();
    private final Map<Integer, Map<String, Object>> addresses = new HashMap<Integer, Map<String, Object>>();
    private final Map<Integer, List<String>> comments = new HashMap<Integer, List<String>>();
    private final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
    private final Map<Integer, byte[]> keynotes = new HashMap<Integer, byte[]>();
    private int keynoteStatus;
    private int nextOrderId = 5001;
    private HttpServer http;
    private ExecutorService executor;

    private StubServer(Data data) throws Exception {
        this.data = data;
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(data.privateKey)));
        for (EpisodeD e : data.episodes) {
            Room r = new Room();
            r.episode = e;
            r.token = hex(8);
            if (e.status == 3) {
                r.lines.addAll(Media.replayTimeline(e));
            } else if (e.status == 1) {
                refresh(r);
                append(r, "page 0");
                if (r.startedAt > 0) {
                    if (e.strokes != null && !e.strokes.isEmpty()) {
                        for (String s : e.strokes.get(0)) {
                            append(r, "stroke " + s);
                        }
                    }
                    if (e.messages != null) {
                        for (MsgD m : e.messages) {
                            append(r, "chat " + m.userId + " " + m.content);
                        }
                    }
                }
            }
            rooms.put(e.id, r);
        }
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port), seeded from stubs/server/data.json. */
    public static StubServer start(int port) throws Exception {
        Data data;
        try (Reader in = Files.newBufferedReader(Paths.get("stubs/server/data.json"), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(in, Data.class);
        }
        final StubServer server = new StubServer(data);
        server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                server.serve(ex);
            }
        });
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("Stub server listening on http://127.0.0.1:" + server.getPort()
                + " (set host, login.host, cdn.host to 127.0.0.1:" + server.getPort() + ")");
    }

    // ---- methods for tests

    /** Marks a lecture as bought by the user of this account (the one way to get a paid lecture). */
    public synchronized void markPaid(String account, int lectureId) {
        UserD u = userByAccount(account);
        if (u == null || lecture(lectureId) == null) {
            throw new IllegalArgumentException("unknown account or lecture");
        }
        claim(u.id, lectureId);
    }

    /** Appends an event line "<kind> <args>" to a live room, at the current time. */
    public synchronized void pushRoomEvent(int roomId, String kindAndArgs) {
        append(liveRoom(roomId), kindAndArgs);
    }

    /** Kicks a user from a live room: a quit event, and 409 for the user's next enter or poll. */
    public synchronized void kick(int roomId, int userId) {
        Room r = liveRoom(roomId);
        r.kicked.add(userId);
        append(r, "quit " + userId);
    }

    /** Ends the account's sessions: requests that still carry one answer this status
     *  (406 signed out by the backend, 302 sent to the sign-in page). */
    public synchronized void endSessions(String account, int status) {
        UserD u = userByAccount(account);
        for (String sess : new ArrayList<String>(sessions.keySet())) {
            if (sessions.get(sess) == u.id) {
                sessions.remove(sess);
                endedSessions.put(sess, status);
            }
        }
    }

    /** Answers the keynote PDF requests with this HTTP status (a missing or failing CDN); 0 serves them. */
    public synchronized void setKeynoteStatus(int status) {
        keynoteStatus = status;
    }

    /** Takes every lecture off the catalogue, so the lecture list answers an empty page. */
    public synchronized void clearCatalogue() {
        data.lectures.clear();
    }

    public synchronized void setVersion(String min, String current) {
        data.version.min = min;
        data.version.current = current;
    }

    /** The comments kept for an episode, oldest first, each as "<userId>: <text>". */
    public synchronized List<String> getComments(int episodeId) {
        List<String> list = comments.get(episodeId);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    // ---- HTTP

    private void serve(HttpExchange ex) throws IOException {
        Resp resp;
        try {
            Map<String, String> params = new HashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (body.length > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            synchronized (this) {
                resp = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), params);
            }
        } catch (NotFound e) {
            resp = text(404, e.getMessage());
        } catch (NumberFormatException e) {
            resp = text(400, "bad parameter: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            resp = text(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        if (resp.type != null) {
            ex.getResponseHeaders().set("Content-Type", resp.type);
        }
        ex.sendResponseHeaders(resp.code, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
    }

    private Resp route(HttpExchange ex, String method, String path, Map<String, String> p)
            throws Exception {
        boolean post = "POST".equals(method);
        String host = ex.getRequestHeaders().getFirst("Host");
        String sess = sessionCookie(ex);
        Integer uid = sessions.get(sess);
        Integer ended = endedSessions.get(sess);
        // Sign-in starts a new session whatever ended cookie comes along.
        if (ended != null && !path.equals("/android/users/login")) {
            Resp resp = text(ended, "session ended");
            if (ended == 302) {
                resp.headers.put("Location", "http://" + host + "/oauth/login");
            }
            return resp;
        }
        boolean needsUser = path.startsWith("/engine/") || path.startsWith("/android/gwy/orders")
                || path.startsWith("/android/gwy/pay/") || path.equals("/android/users/settings")
                || path.endsWith("/lectures/my") || path.endsWith("/comments");
        if (needsUser && uid == null) {
            return text(401, "login required");
        }
        Matcher m;
        if (path.equals("/android/users/login") && post) {
            return login(p.get("account"), p.get("password"));
        } else if (path.equals("/android/users")) {
            List<Object> list = new ArrayList<Object>();
            for (String id : p.get("ids").split(",")) {
                if (!id.trim().isEmpty() && nickname(Integer.parseInt(id.trim())) != null) {
                    list.add(userInfo(Integer.parseInt(id.trim())));
                }
            }
            return json(list);
        } else if (path.equals("/android/users/settings") && post) {
            user(uid).nickname = p.get("nickname");
            return json(uid);
        } else if (path.equals("/android/gwy/lectures")) {
            List<Object> list = new ArrayList<Object>();
            // Full lectures: the detail screen's tabs show the copy the list passes on.
            for (LectureD l : page(data.lectures, p)) {
                list.add(lectureJson(l, uid, true));
            }
            return json(list);
        } else if ((m = match("/android/gwy/lectures/(\\d+)", path)) != null) {
            return json(lectureJson(found(lecture(Integer.parseInt(m.group(1))), "lecture"), uid, true));
        } else if (match("/android/\\w+/lectures/my", path) != null) {
            int status = intParam(p, "status", 0);
            List<LectureD> mine = new ArrayList<LectureD>();
            for (LectureD l : data.lectures) {
                int ps = l.playStatus;
                boolean match = status == 1 ? ps == 1 : status == 2 ? ps == 0 : status == 3 ? ps >= 2 : true;
                if (claimed(uid, l.id) && match) {
                    mine.add(l);
                }
            }
            List<Object> list = new ArrayList<Object>();
            for (LectureD l : page(mine, p)) {
                list.add(lectureJson(l, uid, false));
            }
            return json(list);
        } else if (match("/android/\\w+/episodes/list", path) != null) {
            int lectureId = intParam(p, "lectureId", -1);
            List<Object> list = new ArrayList<Object>();
            for (EpisodeD e : data.episodes) {
                if (e.lectureId == lectureId && filter(e, p.get("filter"))) {
                    list.add(episodeJson(e, null));
                }
            }
            return json(list);
        } else if (path.equals("/android/episodes")) {
            List<EpisodeD> matching = new ArrayList<EpisodeD>();
            for (EpisodeD e : data.episodes) {
                if (filter(e, p.get("filter"))) {
                    matching.add(e);
                }
            }
            List<Object> list = new ArrayList<Object>();
            for (EpisodeD e : page(matching, p)) {
                list.add(episodeJson(e, null));
            }
            return json(list);
        } else if ((m = match("/android/gwy/episodes/(\\d+)/downloads/(meta|users|media)", path)) != null) {
            Room r = found(rooms.get(Integer.parseInt(m.group(1))), "episode");
            if (m.group(2).equals("users")) {
                return json(episodeUsers(r));
            }
            if (uid == null || !claimed(uid, r.episode.lectureId)) {
                return text(403, "lecture not bought");
            }
            if (r.episode.status != 3) {
                return text(404, "no replay for this episode");
            }
            if (m.group(2).equals("meta")) {
                return json(replayMeta(r));
            }
            int chunk = intParam(p, "chunkId", -1);
            String type = p.get("type");
            if ("cmd".equals(type) && chunk >= 0 && chunk < Media.cmdChunkCount(r.episode)) {
                return new Resp(200, "application/octet-stream", Media.cmdChunk(r.lines, chunk));
            } else if ("rtp".equals(type) && chunk >= 0 && chunk < Media.rtpChunkCount(r.episode)) {
                return new Resp(200, "application/octet-stream", Media.rtpChunk(r.episode.id, chunk));
            }
            return text(404, "no such chunk");
        } else if ((m = match("/android/\\w+/episodes/(\\d+)/comments", path)) != null && post) {
            int episodeId = Integer.parseInt(m.group(1));
            found(rooms.get(episodeId), "episode");
            if (!comments.containsKey(episodeId)) {
                comments.put(episodeId, new ArrayList<String>());
            }
            comments.get(episodeId).add(uid + ": " + p.get("comment"));
            return json(new HashMap<String, Object>());
        } else if ((m = match("/android/\\w+/episodes/(\\d+)", path)) != null) {
            return json(episodeJson(found(rooms.get(Integer.parseInt(m.group(1))), "episode").episode, host));
        } else if (path.equals("/android/gwy/keynotes")) {
            Room r = rooms.get(intParam(p, "episodeId", -1));
            if (r == null || r.episode.pages <= 0) {
                return text(404, "no keynote");
            }
            Map<String, Object> k = new LinkedHashMap<String, Object>();
            k.put("id", keynoteId(r.episode));
            k.put("pageCount", r.episode.pages);
            k.put("length", keynote(r.episode).length);
            return json(k);
        } else if ((m = match("/android/\\w+/keynotes/(\\d+)", path)) != null) {
            if (keynoteStatus != 0) {
                return text(keynoteStatus, "keynote unavailable");
            }
            for (Room r : rooms.values()) {
                if (r.episode.pages > 0 && keynoteId(r.episode) == Integer.parseInt(m.group(1))) {
                    return new Resp(200, "application/pdf", keynote(r.episode));
                }
            }
            return text(404, "no such keynote");
        } else if (match("/android/\\w+/strokes", path) != null) {
            Room r = found(rooms.get(intParam(p, "episodeId", -1)), "episode");
            return json(Media.strokes(r.lines, intParam(p, "pageNum", 0), longParam(p, "strokeId", -1)));
        } else if (match("/android/\\w+/messages/latest", path) != null) {
            Room r = found(rooms.get(intParam(p, "roomId", -1)), "room");
            long messageId = longParam(p, "messageId", -1);
            int count = intParam(p, "count", 20);
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> all = Media.messages(r.lines);
            for (int i = all.size() - 1; i >= 0 && list.size() < count; i--) {
                if (messageId < 0 || (Long) all.get(i).get("id") <= messageId) {
                    list.add(all.get(i));
                }
            }
            return json(list);
        } else if (path.equals("/android/gwy/apps")) {
            Map<String, Object> v = new LinkedHashMap<String, Object>();
            v.put("min", data.version.min);
            v.put("current", data.version.current);
            v.put("url", "http://" + host + "/apk/truman-gwy-" + data.version.current + ".apk");
            return json(v);
        } else if ((m = match("/apk/truman-gwy-(.+)\\.apk", path)) != null) {
            if (!m.group(1).equals(data.version.current)) {
                return text(404, "no such package");
            }
            return new Resp(200, "application/vnd.android.package-archive", Media.apk(m.group(1)));
        } else if (path.startsWith("/android/gwy/orders") || path.startsWith("/android/gwy/pay/")) {
            return billing(method, path, p, uid, host);
        } else if (path.equals("/unionpay/pay")) {
            // Unlike UnionPay's payment page, nothing here takes a payment: the only link goes to
            // /unionpay/return with result=fail.
            return html("UnionPay", "<p>Order " + esc(p.get("orderId")) + "</p>"
                    + "<p>Online payment is not available here.</p>"
                    + "<p><a href=\"http://" + host + "/unionpay/return?result=fail\">Return</a></p>");
        } else if (path.equals("/oauth/login")) {
            // No third-party service is reached: the page offers only the cancel link, so this
            // sign-in can only end cancelled.
            return html("Sign in", "<p>Sign in with " + esc(p.get("service")) + "</p>"
                    + "<p>Third-party sign-in is not available here.</p>"
                    + "<p><a href=\"/oauth/cancel\">Cancel</a></p>");
        } else if (path.equals("/oauth/cancel")) {
            return html("Sign in", "<p>Sign-in cancelled.</p>");
        } else if ((m = match("/engine/rooms/(\\d+)/(enter|events|mic)", path)) != null) {
            return engine(method, Integer.parseInt(m.group(1)), m.group(2), p, uid);
        }
        return text(404, "not found: " + path);
    }

    private Resp login(String account, String password) {
        UserD u = userByAccount(account);
        if (u == null || password == null) {
            return text(401, "wrong account or password");
        }
        String plain;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            plain = new String(cipher.doFinal(Base64.getMimeDecoder().decode(password)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return text(401, "wrong account or password");
        }
        if (!plain.equals(u.password)) {
            return text(401, "wrong account or password");
        }
        String sess = hex(16);
        sessions.put(sess, u.id);
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        user.put("id", u.id);
        user.put("account", u.account);
        user.put("nickname", u.nickname);
        Resp resp = json(user);
        resp.headers.put("Set-Cookie", "sess=" + sess + "; Path=/");
        return resp;
    }

    private Resp billing(String method, String path, Map<String, String> p, int uid, String host)
            throws Exception {
        boolean post = "POST".equals(method);
        Matcher m;
        if (path.equals("/android/gwy/orders") && post) {
            LectureD l = found(lecture(intParam(p, "productId", -1)), "lecture");
            Order o = new Order();
            o.id = nextOrderId++;
            o.userId = uid;
            o.lectureId = l.id;
            orders.put(o.id, o);
            Map<String, Object> order = new LinkedHashMap<String, Object>();
            order.put("id", o.id);
            return json(order);
        } else if ((m = match("/android/gwy/orders/(\\d+)/address", path)) != null) {
            Order o = orders.get(Integer.parseInt(m.group(1)));
            if (o == null || o.userId != uid) {
                return text(404, "no such order");
            }
            String[] keys = {"name", "phone", "county", "province", "city", "address", "postcode"};
            if (post) {
                Map<String, Object> a = new LinkedHashMap<String, Object>();
                for (String k : keys) {
                    a.put(k, p.get(k) == null ? "" : p.get(k));
                }
                a.put("userId", intParam(p, "userId", uid));
                addresses.put(o.id, a);
                return json(new HashMap<String, Object>());
            }
            Map<String, Object> a = addresses.get(o.id);
            if (a == null) {
                a = new LinkedHashMap<String, Object>();
                for (String k : keys) {
                    a.put(k, "");
                }
                a.put("userId", uid);
            }
            return json(a);
        } else if ((m = match("/android/gwy/pay/(\\d+)/freepay", path)) != null && post) {
            LectureD l = found(lecture(Integer.parseInt(m.group(1))), "lecture");
            if (!l.free) {
                return text(403, "not a free lecture");
            }
            claim(uid, l.id);
            return json(new HashMap<String, Object>());
        } else if (path.equals("/android/gwy/pay/ispaid")) {
            return json(claimed(uid, found(lecture(intParam(p, "productId", -1)), "lecture").id));
        } else if ((m = match("/android/gwy/pay/(mobile|weixin|wap)", path)) != null && post) {
            Order o = orders.get(intParam(p, "orderId", -1));
            LectureD l = lecture(intParam(p, "productId", -1));
            if (o == null || o.userId != uid || l == null || o.lectureId != l.id) {
                return text(404, "no such order");
            }
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            if (m.group(1).equals("wap")) {
                Resp resp = new Resp(302, null, new byte[0]);
                resp.headers.put("Location", "http://" + host + "/unionpay/pay?orderId=" + o.id);
                return resp;
            } else if (m.group(1).equals("mobile")) {
                // Alipay checks an RSA signature made with the merchant's key; sign here is a
                // Base64 SHA-256 digest of this map's toString, labelled SHA256, so the Alipay SDK
                // would not accept it.
                info.put("_input_charset", "utf-8");
                info.put("body", l.title);
                info.put("it_b_pay", "30m");
                info.put("notify_url", "http://" + host + "/android/gwy/pay/notify");
                info.put("out_trade_no", String.valueOf(o.id));
                info.put("partner", "standin-partner");
                info.put("payment_type", "1");
                info.put("seller_id", "standin-seller");
                info.put("service", "mobile.securitypay.pay");
                info.put("subject", l.title);
                info.put("total_fee", String.format("%.2f", l.price));
                info.put("sign", sign(info));
                info.put("sign_type", "SHA256");
            } else {
                // WeChat Pay signs the sorted key=value pairs with the merchant's API key and
                // issues prepayid from its own order service; here appid and partnerid are fixed
                // words, prepayid is "prepay-" plus the order id, and sign is a keyless SHA-256
                // digest.
                info.put("appid", "standin-app");
                info.put("partnerid", "standin-partner");
                info.put("prepayid", "prepay-" + o.id);
                info.put("package", "Sign=WXPay");
                info.put("noncestr", hex(8));
                info.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
                info.put("sign", sign(info));
            }
            return json(info);
        }
        return text(404, "not found: " + path);
    }

    private Resp engine(String method, int roomId, String action, Map<String, String> p, int uid) {
        Room r = rooms.get(roomId);
        if (r == null || r.episode.status != 1) {
            return text(404, "no such room");
        }
        refresh(r);
        if (!claimed(uid, r.episode.lectureId)) {
            return text(403, "lecture not bought");
        }
        if (action.equals("enter")) {
            if (!r.token.equals(p.get("token"))) {
                return text(403, "wrong token");
            }
            if (r.kicked.contains(uid)) {
                return text(409, "kicked");
            }
            if (!state(r).present.contains(uid)) {
                append(r, "enter " + uid);
            }
            return json(roomInfo(r, uid));
        }
        if (r.kicked.contains(uid)) {
            return text(409, "kicked");
        }
        if (action.equals("events")) {
            StringBuilder sb = new StringBuilder();
            for (int i = Math.max(0, intParam(p, "after", 0)); i < r.lines.size(); i++) {
                sb.append(r.lines.get(i)).append('\n');
            }
            return text(200, sb.toString());
        } else if ("POST".equals(method)) {
            append(r, "mic_apply " + uid);
            append(r, "mic_approve " + uid);
            return text(200, String.valueOf(state(r).approved.indexOf(uid) + 1));
        } else if ("DELETE".equals(method)) {
            append(r, "mic_cancel " + uid);
            return text(200, "0");
        }
        return text(405, "method not allowed");
    }

    // ---- rooms

    private Room liveRoom(int roomId) {
        Room r = rooms.get(roomId);
        if (r == null || r.episode.status != 1) {
            throw new IllegalArgumentException("no live room " + roomId);
        }
        return r;
    }

    /** Starts / ends a live class once its start / end time has passed. */
    private void refresh(Room r) {
        long now = System.currentTimeMillis();
        if (r.startedAt == 0 && startTime(r.episode) <= now) {
            append(r, "start");
            r.startedAt = startTime(r.episode);
        }
        if (r.startedAt > 0 && !r.ended && endTime(r.episode) <= now) {
            append(r, "end");
        }
    }

    private void append(Room r, String kindAndArgs) {
        String kind = kindAndArgs.split(" ", 2)[0];
        if (kind.equals("start") && r.startedAt == 0) {
            r.startedAt = System.currentTimeMillis();
        } else if (kind.equals("end")) {
            r.ended = true;
        }
        r.lines.add((System.currentTimeMillis() - baseTime) + " " + kindAndArgs);
    }

    private RoomState state(Room r) {
        RoomState s = new RoomState();
        for (String line : r.lines) {
            String kind = Media.kind(line);
            String arg = Media.args(line).trim();
            Integer u = kind.equals("enter") || kind.equals("quit") || kind.startsWith("mic_")
                    && !arg.isEmpty() ? Integer.valueOf(arg) : null;
            if (kind.equals("enter")) {
                s.present.add(u);
            } else if (kind.equals("quit")) {
                s.present.remove(u);
                s.queue.remove(u);
                s.approved.remove(u);
            } else if (kind.equals("page")) {
                s.page = Integer.parseInt(arg);
            } else if (kind.equals("stroke")) {
                s.strokes++;
            } else if (kind.equals("chat")) {
                s.messages++;
            } else if (kind.equals("mic_apply") && !s.queue.contains(u) && !s.approved.contains(u)) {
                s.queue.add(u);
            } else if (kind.equals("mic_approve")) {
                s.queue.remove(u);
                if (!s.approved.contains(u)) {
                    s.approved.add(u);
                }
            } else if (kind.equals("mic_cancel")) {
                s.queue.remove(u);
                s.approved.remove(u);
            } else if (kind.equals("mic_close")) {
                s.closed = true;
            } else if (kind.equals("mic_open")) {
                s.closed = false;
            } else if (kind.equals("mic_cancel_all")) {
                s.queue.clear();
                s.approved.clear();
            }
        }
        return s;
    }

    private Map<String, Object> roomInfo(Room r, int uid) {
        RoomState s = state(r);
        EpisodeD e = r.episode;
        boolean teacherOnline = r.startedAt > 0 && !r.ended;
        List<Object> queue = new ArrayList<Object>();
        for (Integer id : s.queue) {
            queue.add(userInfo(id));
        }
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("roomId", e.id);
        info.put("startTime", r.startedAt);
        info.put("teacherName", teacher(e.teacherId).name);
        info.put("teacherOnline", teacherOnline);
        info.put("teacherCount", 1);
        info.put("studentCount", s.present.size());
        info.put("onlineUserCount", s.present.size() + (teacherOnline ? 1 : 0));
        info.put("latestMessageId", s.messages);
        info.put("latestStrokeId", s.strokes);
        info.put("micCurrUserId", s.approved.isEmpty() ? 0 : s.approved.get(s.approved.size() - 1));
        info.put("micQueue", queue);
        info.put("micQueueClosed", s.closed);
        info.put("myMicStatus", s.approved.contains(uid) ? 30 : s.queue.contains(uid) ? 20 : s.closed ? 60 : 10);
        info.put("loginUserId", uid);
        info.put("keynoteId", keynoteId(e));
        info.put("keynotePageCount", e.pages);
        info.put("currentPage", s.page);
        // index of the first event line the engine has not seen yet (its poll's "after")
        info.put("eventCount", r.lines.size());
        return info;
    }

    private Map<String, Object> replayMeta(Room r) throws IOException {
        EpisodeD e = r.episode;
        long bytes = 0;
        int cmdCount = Media.cmdChunkCount(e);
        for (int i = 0; i < cmdCount; i++) {
            bytes += Media.cmdChunk(r.lines, i).length;
        }
        List<Integer> rtpSizes = new ArrayList<Integer>();
        for (int i = 0; i < Media.rtpChunkCount(e); i++) {
            rtpSizes.add(Media.rtpSize(e.id, i));
            bytes += Media.rtpSize(e.id, i);
        }
        Map<String, Object> meta = new LinkedHashMap<String, Object>();
        meta.put("cmdChunkCount", cmdCount);
        meta.put("rtpChunkCount", rtpSizes.size());
        meta.put("offlineSize", Media.displaySize(bytes));
        meta.put("offlineSizeBytes", bytes);
        meta.put("duration", e.duration * 1000L);
        meta.put("chunkDuration", Media.CHUNK_MS);
        meta.put("rtpChunkSizes", rtpSizes);
        meta.put("roomId", e.id);
        meta.put("teacherName", teacher(e.teacherId).name);
        meta.put("teacherCount", 1);
        meta.put("studentCount", students(r).size());
        // a replay starts empty: chat and strokes arrive through the cmd chunks
        meta.put("latestMessageId", 0);
        meta.put("latestStrokeId", 0);
        meta.put("keynoteId", keynoteId(e));
        meta.put("keynotePageCount", e.pages);
        return meta;
    }

    private Set<Integer> students(Room r) {
        Set<Integer> ids = new LinkedHashSet<Integer>();
        for (Map<String, Object> m : Media.messages(r.lines)) {
            int id = (Integer) m.get("userId");
            if (id != r.episode.teacherId && user(id) != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    private Map<String, Object> episodeUsers(Room r) {
        List<Object> students = new ArrayList<Object>();
        for (int id : students(r)) {
            students.add(userInfo(id));
        }
        Map<String, Object> users = new LinkedHashMap<String, Object>();
        users.put("teacher", userInfo(r.episode.teacherId));
        users.put("students", students);
        return users;
    }

    private byte[] keynote(EpisodeD e) throws IOException {
        byte[] pdf = keynotes.get(e.id);
        if (pdf == null) {
            pdf = Media.keynotePdf(e.title, e.pages);
            keynotes.put(e.id, pdf);
        }
        return pdf;
    }

    private static int keynoteId(EpisodeD e) {
        return 1000 + e.id;
    }

    // ---- JSON of the app's beans

    private Map<String, Object> lectureJson(LectureD l, Integer uid, boolean detail) {
        List<Object> teachers = new ArrayList<Object>();
        for (int id : l.teacherIds) {
            teachers.add(teacherJson(teacher(id), detail));
        }
        List<Object> episodes = new ArrayList<Object>();
        int done = 0;
        boolean playing = false;
        for (EpisodeD e : data.episodes) {
            if (e.lectureId == l.id) {
                episodes.add(episodeJson(e, null));
                done += e.status >= 2 ? 1 : 0;
                playing |= e.status == 1 && rooms.get(e.id).startedAt > 0 && !rooms.get(e.id).ended;
            }
        }
        Map<String, Object> j = new LinkedHashMap<String, Object>();
        j.put("id", l.id);
        j.put("title", l.title);
        j.put("playStatus", l.playStatus);
        j.put("price", l.price);
        j.put("startTime", baseTime + l.startDays * DAY);
        j.put("endTime", baseTime + l.endDays * DAY);
        j.put("classHours", l.classHours > 0 ? l.classHours : episodes.size());
        j.put("studentCount", l.studentCount);
        j.put("salesStatus", l.salesStatus);
        j.put("playing", playing);
        j.put("playProgress", episodes.isEmpty() ? 0f : (float) done / episodes.size());
        j.put("teachers", teachers);
        j.put("episodes", episodes);
        if (detail) {
            j.put("desc", l.desc);
        }
        j.put("free", l.free);
        j.put("paid", uid != null && claimed(uid, l.id));
        j.put("hasAddress", l.hasAddress);
        return j;
    }

    private static Map<String, Object> teacherJson(TeacherD t, boolean detail) {
        Map<String, Object> j = new LinkedHashMap<String, Object>();
        j.put("id", t.id);
        j.put("name", t.name);
        j.put("avatar", t.avatar);
        j.put("brief", t.brief);
        if (detail) {
            j.put("desc", t.desc);
        }
        j.put("score", t.score);
        return j;
    }

    /** An episode; with a host it carries the ticket for the media server at that host. */
    private Map<String, Object> episodeJson(EpisodeD e, String host) {
        Map<String, Object> j = new LinkedHashMap<String, Object>();
        j.put("id", e.id);
        j.put("status", e.status);
        j.put("title", e.title);
        j.put("startTime", startTime(e));
        j.put("endTime", endTime(e));
        j.put("teacher", teacherJson(teacher(e.teacherId), false));
        if (host != null) {
            Map<String, Object> ticket = new LinkedHashMap<String, Object>();
            ticket.put("roomId", e.id);
            ticket.put("server", host);
            ticket.put("token", rooms.get(e.id).token);
            j.put("ticket", ticket);
        }
        return j;
    }

    private Map<String, Object> userInfo(int id) {
        Map<String, Object> j = new LinkedHashMap<String, Object>();
        j.put("id", id);
        j.put("nickname", nickname(id));
        return j;
    }

    // ---- lookups

    private long startTime(EpisodeD e) {
        return baseTime + e.startMin * MINUTE;
    }

    private long endTime(EpisodeD e) {
        return startTime(e) + e.minutes * MINUTE;
    }

    private static boolean filter(EpisodeD e, String filter) {
        if ("live".equals(filter)) {
            return e.status == 0 || e.status == 1;
        } else if ("replay".equals(filter)) {
            return e.status == 2 || e.status == 3;
        }
        return true;
    }

    private static <T extends Seed> T byId(List<T> all, int id) {
        for (T t : all) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    private LectureD lecture(int id) {
        return byId(data.lectures, id);
    }

    private TeacherD teacher(int id) {
        return byId(data.teachers, id);
    }

    private UserD user(int id) {
        return byId(data.users, id);
    }

    private UserD userByAccount(String account) {
        for (UserD u : data.users) {
            if (u.account.equals(account)) {
                return u;
            }
        }
        return null;
    }

    /** Users and teachers share one id space. */
    private String nickname(int id) {
        UserD u = user(id);
        TeacherD t = teacher(id);
        return u != null ? u.nickname : t != null ? t.name : null;
    }

    private boolean claimed(int uid, int lectureId) {
        return purchases.containsKey(uid) && purchases.get(uid).contains(lectureId);
    }

    private void claim(int uid, int lectureId) {
        if (!purchases.containsKey(uid)) {
            purchases.put(uid, new HashSet<Integer>());
        }
        purchases.get(uid).add(lectureId);
    }

    /** The value of the request's "sess" cookie, or null. */
    private static String sessionCookie(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("sess")) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    // ---- helpers

    private static <T> List<T> page(List<T> all, Map<String, String> p) {
        int size = intParam(p, "size", DEFAULT_SIZE);
        int from = intParam(p, "page", 0) * size;
        if (from < 0 || size <= 0 || from >= all.size()) {
            return Collections.emptyList();
        }
        return all.subList(from, Math.min(all.size(), from + size));
    }

    /** A request for something that does not exist; answered 404. */
    private static class NotFound extends Exception {
        NotFound(String message) {
            super(message);
        }
    }

    private static <T> T found(T value, String what) throws NotFound {
        if (value == null) {
            throw new NotFound("no such " + what);
        }
        return value;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    /** Adds the pairs of a query or form body; of a repeated name the first value counts. */
    private static void parseForm(String s, Map<String, String> params) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            String[] kv = pair.split("=", 2);
            String k = URLDecoder.decode(kv[0], "UTF-8");
            if (!params.containsKey(k)) {
                params.put(k, kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
    }

    private static int intParam(Map<String, String> p, String name, int def) {
        String v = p.get(name);
        return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
    }

    private static long longParam(Map<String, String> p, String name, long def) {
        String v = p.get(name);
        return v == null || v.isEmpty() ? def : Long.parseLong(v.trim());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static String sign(Map<String, Object> fields) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(
                fields.toString().getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(d);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private Resp json(Object o) {
        return new Resp(200, "application/json; charset=utf-8", gson.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Resp text(int code, String s) {
        return new Resp(code, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Resp html(String title, String body) {
        return new Resp(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>" + title + "</title></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }
}
