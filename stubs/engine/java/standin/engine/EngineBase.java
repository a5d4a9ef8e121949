/*
 * Stand-in for part of the app's native media engine (libengine.so): what its live and replay
 * players share. Both read event lines "<timeMs> <kind> <args>" (the live room's event list on
 * the media server, the replay's cmd chunks) and post them through the app's engine Callback.
 */
package standin.engine;

import com.vallenix.truman.data.Message;
import com.vallenix.truman.data.Point;
import com.vallenix.truman.data.Stroke;
import com.vallenix.truman.engine.Callback;

import java.util.ArrayList;
import java.util.List;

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
     * "<timeMs> <kind> <args>"; null for a blank or malformed line.
     */
    static Event parse(String line) {
        String s = line;
        while (s.endsWith("\r")) {
            s = s.substring(0, s.length() - 1);
        }
        s = s.replaceFirst("^\\s+", "");
        int sp = s.indexOf(' ');
        if (sp <= 0) {
            return null;
        }
        long time;
        try {
            time = Long.parseLong(s.substring(0, sp));
        } catch (NumberFormatException e) {
            return null;
        }
        String rest = s.substring(sp + 1);
        int sp2 = rest.indexOf(' ');
        String kind = sp2 < 0 ? rest : rest.substring(0, sp2);
        String args = sp2 < 0 ? "" : rest.substring(sp2 + 1);
        return new Event(time, kind.trim(), args);
    }

    /**
     * Posts the kinds live and replay share (page, stroke, erase, chat). Returns false for
     * any other kind or for arguments that do not parse.
     */
    protected boolean postContent(Event e, long messageId) {
        try {
            if ("page".equals(e.kind)) {
                post(Callback.CALLBACK_ON_PAGE_TO, 0, 0, Integer.valueOf(e.args.trim()));
            } else if ("stroke".equals(e.kind)) {
                post(Callback.CALLBACK_ON_SYNC_STROKE, 0, 0, parseStroke(e.args));
            } else if ("erase".equals(e.kind)) {
                post(Callback.CALLBACK_ON_ERASE_STROKE, 0, 0, Integer.valueOf(e.args.trim()));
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
        List<Point> points = new ArrayList<Point>();
        for (String pair : args.trim().split(";")) {
            if (pair.trim().isEmpty()) {
                continue;
            }
            String[] xy = pair.split(",");
            if (xy.length != 2) {
                throw new NumberFormatException("bad point: " + pair);
            }
            points.add(new Point(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim())));
        }
        return new Stroke(points.toArray(new Point[points.size()]));
    }

    /**
     * "<userId> <text to end of line>".
     */
    static Message parseChat(long id, String args) {
        int sp = args.indexOf(' ');
        String uid = sp < 0 ? args : args.substring(0, sp);
        String text = sp < 0 ? "" : args.substring(sp + 1);
        return new Message(id, Integer.parseInt(uid.trim()), text);
    }

    static int intArg(String args) {
        return Integer.parseInt(args.trim());
    }
}
