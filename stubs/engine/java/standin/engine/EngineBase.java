/*
 * Stand-in for part of the app's native media engine (libengine.so): what its live and replay
 * players share. Both read event lines "<timeMs> <kind> <args>" (the live room's event list on
 * the media server, the replay's cmd chunks) and post them through the app's engine Callback.
 */
package standin.engine;

import com.google.gson.JsonObject;
import com.vallenix.truman.data.KeynoteInfo;
import com.vallenix.truman.data.Message;
import com.vallenix.truman.data.Point;
import com.vallenix.truman.data.Stroke;
import com.vallenix.truman.engine.Callback;

abstract class EngineBase {
    private Callback callback;
    protected boolean disposed;

    static final class Event {
        final long time;
        final String kind;
        final String args;

        Event(long time, String kind, String args) {
            this.time = time;
            this.kind = kind;
            this.args = args;
        }
    }

    synchronized void setCallback(Callback callback) {
        this.callback = callback;
    }

    abstract void dispose();

    /**
     * Posts to the app unless the engine is disposed or has no callback yet.
     */
    protected void post(int what, int arg1, int arg2, Object obj) {
        Callback cb;
        synchronized (this) {
            if (disposed || callback == null) {
                return;
            }
            cb = callback;
        }
        cb.post(what, arg1, arg2, obj);
    }

    protected void postError(int code) {
        post(Callback.CALLBACK_ON_ERROR, 0, 0, Integer.valueOf(code));
    }

    /**
     * The keynote of the room info / replay meta JSON; the page is 0 where it has no "currentPage".
     */
    static KeynoteInfo keynoteInfo(JsonObject json) {
        return new KeynoteInfo(json.get("keynoteId").getAsInt(), json.get("keynotePageCount").getAsInt(),
                json.has("currentPage") ? json.get("currentPage").getAsInt() : 0);
    }

    /**
     * "<timeMs> <kind> <args>"; null for a blank or malformed line.
     */
    static Event parse(String line) {
        String[] f = line.split(" ", 3);
        if (f.length < 2) {
            return null;
        }
        try {
            return new Event(Long.parseLong(f[0]), f[1], f.length > 2 ? f[2] : "");
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Posts the kinds live and replay share (page, stroke, erase, chat). Returns false for
     * any other kind or for arguments that do not parse.
     */
    protected boolean postContent(Event e, long messageId) {
        try {
            if ("page".equals(e.kind)) {
                post(Callback.CALLBACK_ON_PAGE_TO, 0, 0, intArg(e.args));
            } else if ("stroke".equals(e.kind)) {
                post(Callback.CALLBACK_ON_SYNC_STROKE, 0, 0, parseStroke(e.args));
            } else if ("erase".equals(e.kind)) {
                post(Callback.CALLBACK_ON_ERASE_STROKE, 0, 0, intArg(e.args));
            } else if ("chat".equals(e.kind)) {
                post(Callback.CALLBACK_ON_CHAT_MESSAGE, 0, 0, parseChat(messageId, e.args));
            } else {
                return false;
            }
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * "x,y;x,y;..." with x and y fractions of the page.
     */
    static Stroke parseStroke(String args) {
        String[] pairs = args.trim().split(";");
        Point[] points = new Point[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            String[] xy = pairs[i].split(",", 2);
            if (xy.length != 2) {
                throw new NumberFormatException("bad point: " + pairs[i]);
            }
            points[i] = new Point(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
        }
        return new Stroke(points);
    }

    /**
     * "<userId> <text to end of line>".
     */
    static Message parseChat(long id, String args) {
        String[] f = args.split(" ", 2);
        return new Message(id, Integer.parseInt(f[0]), f.length > 1 ? f[1] : "");
    }

    static int intArg(String args) {
        return Integer.parseInt(args.trim());
    }
}
