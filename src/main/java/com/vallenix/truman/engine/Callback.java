/*
 * Hands engine events over to a Handler. post wraps the event code and its three payloads in a
 * Message and queues it, so the Handler's thread, not the engine's, runs the reaction. The codes
 * come in bands: connection and class lifecycle, room and users, media and keynote sync, chat, mic
 * control and errors. Each constant's comment says which Message field carries its payload.
 */
package com.vallenix.truman.engine;

import android.os.Handler;

/**
 * Receiver of the engine's events. The engine calls {@link #post} from its own threads; each
 * event reaches the handler as a Message (what, arg1, arg2, obj).
 */
public class Callback {
    public static final int CALLBACK_ON_CONNECTED = 1;
    public static final int CALLBACK_ON_CLASS_STARTED = 5;
    public static final int CALLBACK_ON_CLASS_ENDED = 6;
    /** obj RoomInfo */
    public static final int CALLBACK_ON_ROOM_INFO = 10;
    /** arg1 user id, arg2 room id */
    public static final int CALLBACK_ON_USER_ENTER = 11;
    /** arg1 user id */
    public static final int CALLBACK_ON_USER_QUIT = 12;
    /** obj MediaInfo */
    public static final int CALLBACK_ON_MEDIA_INFO = 21;
    public static final int CALLBACK_ON_SYNC_MEDIA = 22;
    /** obj KeynoteInfo */
    public static final int CALLBACK_ON_KEYNOTE_INFO = 25;
    /** obj Integer page index */
    public static final int CALLBACK_ON_PAGE_TO = 26;
    /** obj Stroke */
    public static final int CALLBACK_ON_SYNC_STROKE = 27;
    /** obj Integer page index */
    public static final int CALLBACK_ON_ERASE_STROKE = 28;
    /** obj data.Message */
    public static final int CALLBACK_ON_CHAT_MESSAGE = 29;
    /** arg1 user id */
    public static final int CALLBACK_ON_MIC_APPLIED = 40;
    /** arg1 user id */
    public static final int CALLBACK_ON_MIC_APPROVED = 41;
    /** arg1 user id */
    public static final int CALLBACK_ON_MIC_CANCELED = 42;
    public static final int CALLBACK_ON_MIC_QUEUE_CLOSED = 43;
    public static final int CALLBACK_ON_MIC_QUEUE_OPENED = 44;
    public static final int CALLBACK_ON_MIC_CANCEL_ALL = 45;
    /** obj Integer error code */
    public static final int CALLBACK_ON_ERROR = 999;

    /**
     * Fixed at construction; its Looper decides which thread handles every event.
     */
    private final Handler handler;

    public Callback(Handler handler) {
        this.handler = handler;
    }

    /**
     * Returns at once. obtainMessage takes a Message from the pool and sendToTarget queues it, so
     * events from one thread reach the Handler in the order they were posted.
     */
    public void post(int what, int arg1, int arg2, Object obj) {
        handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }
}
