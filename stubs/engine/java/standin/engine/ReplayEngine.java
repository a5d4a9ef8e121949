/*
 * Stand-in for the replay player of the app's native media engine (libengine.so, behind
 * com.vallenix.truman.engine.OfflinePlay). It reads the replay meta and the cmd/rtp chunks
 * through the app's StorageCallback ("ep_media:<id>", "ep_cmd:<id>:<n>", "ep_rtp:<id>:<n>"),
 * runs a play clock (play/pause/seek) and, while it runs, posts each cmd event whose time has
 * passed through the app's Callback. rtp chunks are fetched but not decoded (no audio here).
 * A seek is followed by a sync (22); a cmd chunk that does not arrive in time posts 999 / 402.
 */
package standin.engine;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vallenix.android.common.util.L;
import com.vallenix.truman.data.KeynoteInfo;
import com.vallenix.truman.data.MediaInfo;
import com.vallenix.truman.data.RoomInfo;
import com.vallenix.truman.data.Ticket;
import com.vallenix.truman.engine.Callback;
import com.vallenix.truman.engine.StorageCallback;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

final class ReplayEngine extends EngineBase {
    private static final String TAG = "ReplayEngine";
    /** Any prefix will do; StorageCallback only reads the part after "_". */
    private static final String KEY_PREFIX = "ep";
    private static final long TICK_MS = 100L;
    /** How often a chunk that is still being fetched ("") is asked for again. */
    private static final long RETRY_MS = 300L;
    /** A cmd chunk still missing after this long is a network error (999 / 402). */
    private static final long CHUNK_TIMEOUT_MS = 3000L;

    private StorageCallback storage;
    private boolean opened;
    private int episodeId;
    private long duration;
    private long chunkDuration;
    private int cmdChunkCount;
    private int rtpChunkCount;
    private Thread player;

    // play clock, in ms of media time
    private boolean playing;
    private boolean clockRunning;
    private long clockBase;
    private long clockAnchor;
    private int seekGeneration;
    /** Media time the current generation starts at; nothing before it is posted. */
    private long seekTarget;

    synchronized void setStorage(StorageCallback storage) {
        this.storage = storage;
    }

    int openMedia(Ticket ticket) {
        StorageCallback s;
        synchronized (this) {
            if (disposed || opened || ticket == null || storage == null) {
                return -1;
            }
            s = storage;
        }
        // The app uses the episode id as the room id.
        int id = ticket.getRoomId();
        String meta = s.get(KEY_PREFIX + "_media:" + id);
        if (meta == null || meta.isEmpty()) {
            L.e(TAG, "no media meta for episode " + id);
            return -1;
        }
        RoomInfo roomInfo;
        KeynoteInfo keynote;
        long metaDuration;
        long metaChunkDuration;
        int cmdCount;
        int rtpCount;
        try {
            JsonObject json = JsonParser.parseString(meta).getAsJsonObject();
            roomInfo = new Gson().fromJson(json, RoomInfo.class);
            keynote = keynoteInfo(json);
            metaDuration = json.get("duration").getAsLong();
            cmdCount = json.get("cmdChunkCount").getAsInt();
            rtpCount = json.get("rtpChunkCount").getAsInt();
            metaChunkDuration = json.get("chunkDuration").getAsLong();
        } catch (RuntimeException e) {
            L.e(TAG, "bad media meta for episode " + id + ": " + e);
            return -1;
        }
        synchronized (this) {
            if (disposed || opened) {
                return -1;
            }
            episodeId = id;
            duration = metaDuration;
            chunkDuration = metaChunkDuration;
            cmdChunkCount = cmdCount;
            rtpChunkCount = rtpCount;
            clockBase = 0;
            seekTarget = 0;
            seekGeneration++;
            opened = true;
        }
        post(Callback.CALLBACK_ON_CONNECTED, 0, 0, null);
        post(Callback.CALLBACK_ON_ROOM_INFO, 0, 0, roomInfo);
        post(Callback.CALLBACK_ON_KEYNOTE_INFO, 0, 0, keynote);
        post(Callback.CALLBACK_ON_MEDIA_INFO, 0, 0, new MediaInfo(metaDuration));
        post(Callback.CALLBACK_ON_SYNC_MEDIA, 0, 0, null);
        synchronized (this) {
            if (!opened) {
                return -1;
            }
            // The clock starts now if play came before the media was open.
            updateClock();
            player = new Thread(new Runnable() {
                @Override
                public void run() {
                    playLoop();
                }
            }, "engine-replay-" + id);
            player.setDaemon(true);
            player.start();
        }
        return 0;
    }

    /** play (true) and pause (false). */
    synchronized int setPlaying(boolean playing) {
        if (disposed) {
            return -1;
        }
        this.playing = playing;
        updateClock();
        notifyAll();
        return 0;
    }

    /**
     * Moves the clock; events before the new time are not replayed.
     */
    synchronized int seek(int seconds) {
        if (disposed) {
            return -1;
        }
        long pos = Math.max(0L, seconds * 1000L);
        if (opened && pos > duration) {
            pos = duration;
        }
        clockBase = pos;
        clockAnchor = now();
        seekTarget = pos;
        seekGeneration++;
        notifyAll();
        if (opened) {
            post(Callback.CALLBACK_ON_SYNC_MEDIA, 0, 0, null);
        }
        return 0;
    }

    synchronized int getPlayProgress() {
        return (int) (position() / 1000L);
    }

    synchronized int closeMedia() {
        if (!opened) {
            return 0;
        }
        opened = false;
        player = null;
        updateClock();
        notifyAll();
        return 0;
    }

    void dispose() {
        synchronized (this) {
            if (disposed) {
                return;
            }
            closeMedia();
            disposed = true;
        }
    }

    private static long now() {
        return System.nanoTime() / 1000000L;
    }

    /** Caller holds the lock. */
    private long position() {
        long pos = clockBase;
        if (clockRunning) {
            pos += now() - clockAnchor;
        }
        if (opened && pos > duration) {
            pos = duration;
        }
        return pos;
    }

    /**
     * Folds the time run so far into clockBase, then runs the clock only while playing an open
     * media. Caller holds the lock.
     */
    private void updateClock() {
        clockBase = position();
        clockAnchor = now();
        clockRunning = playing && opened;
    }

    private void playLoop() {
        int generation = -1;
        int chunk = 0;
        List<Event> events = null;
        int nextIndex = 0;
        long fromTime = 0;
        int rtpChunk = -1;
        long lastAsk = 0;
        long waitSince = 0;
        while (true) {
            long pos;
            int gen;
            long target;
            StorageCallback s;
            synchronized (this) {
                if (disposed || player != Thread.currentThread()) {
                    return;
                }
                pos = position();
                gen = seekGeneration;
                target = seekTarget;
                s = storage;
            }
            if (gen != generation) {
                // start (or restart after a seek) at the chunk covering the clock
                generation = gen;
                fromTime = target;
                chunk = (int) (target / chunkDuration);
                events = null;
                nextIndex = 0;
                waitSince = 0;
            }
            boolean ask = now() - lastAsk >= RETRY_MS;
            if (events == null && chunk < cmdChunkCount && ask) {
                lastAsk = now();
                String path = s.get(KEY_PREFIX + "_cmd:" + episodeId + ":" + chunk);
                if (path != null && !path.isEmpty()) {
                    events = readChunk(path);
                    waitSince = 0;
                } else if (waitSince == 0) {
                    waitSince = now();
                } else if (waitSince > 0 && now() - waitSince >= CHUNK_TIMEOUT_MS) {
                    // reported once per chunk
                    waitSince = -1;
                    postError(402);
                }
            }
            int rtpWanted = rtpChunkFor(pos);
            if (rtpWanted >= 0 && rtpWanted != rtpChunk && ask) {
                lastAsk = now();
                String path = s.get(KEY_PREFIX + "_rtp:" + episodeId + ":" + rtpWanted);
                if (path != null && !path.isEmpty()) {
                    rtpChunk = rtpWanted;
                }
            }
            if (events != null) {
                while (nextIndex < events.size() && events.get(nextIndex).time <= pos) {
                    Event e = events.get(nextIndex++);
                    if (e.time >= fromTime && !postContent(e, e.time)) {
                        L.e(TAG, "unknown event kind: " + e.kind);
                    }
                }
                if (nextIndex >= events.size() && pos >= (chunk + 1) * chunkDuration) {
                    chunk++;
                    events = null;
                    nextIndex = 0;
                    lastAsk = 0;
                    continue;
                }
            }
            synchronized (this) {
                try {
                    if (!disposed && player == Thread.currentThread() && seekGeneration == generation) {
                        wait(TICK_MS);
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * The rtp chunk covering the clock, taking the chunks as equally long; -1 if there are none.
     */
    private int rtpChunkFor(long pos) {
        if (rtpChunkCount <= 0 || duration <= 0) {
            return -1;
        }
        return (int) Math.min(rtpChunkCount - 1, pos * rtpChunkCount / duration);
    }

    /** The events of a cmd chunk, in the time order the server wrote them. */
    private static List<Event> readChunk(String path) {
        List<Event> events = new ArrayList<Event>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Event e = parse(line);
                if (e != null) {
                    events.add(e);
                } else if (!line.trim().isEmpty()) {
                    L.e(TAG, "bad cmd line: " + line);
                }
            }
        } catch (IOException e) {
            L.e(TAG, "cannot read cmd chunk " + path + ": " + e);
        }
        return events;
    }
}
