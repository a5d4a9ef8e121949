/*
 * Mutable room state: a snapshot fills the fields, then event methods adjust the online count, the
 * mic queue, the current speaker and the login user's mic status. Each mic event compares its uid
 * with loginUserId, so setLoginUserId must run before events are applied, or myMicStatus never
 * follows the user. micQueueClosed and myMicStatus move together: closing turns IDLE into
 * QUEUE_CLOSED, opening turns it back, and leaving the queue lands on whichever of the two the
 * flag implies.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * State of a room as the engine reports it on entering (live) or opening (replay), kept up to
 * date by the activity from the engine's events. startTime > 0 means the class has started.
 * myMicStatus is one of the MIC_STATUS_* values (the server may also send 25 or 999).
 */
public class RoomInfo extends BaseData {
    public static final int MIC_STATUS_IDLE = 10;
    public static final int MIC_STATUS_APPLYING = 20;
    public static final int MIC_STATUS_SPEAKING = 30;
    public static final int MIC_STATUS_QUEUE_CLOSED = 60;

    private int roomId;
    private long startTime;
    private String teacherName;
    private boolean teacherOnline;
    private int teacherCount;
    private int studentCount;
    private int onlineUserCount;
    private long latestMessageId;
    private long latestStrokeId;
    /** 0 = nobody holds the mic. */
    private int micCurrUserId;
    /**
     * Starts empty rather than null, so events can add to and walk the queue before any snapshot
     * fills it. Entries added by micApplied carry a null nickname.
     */
    private List<UserInfo> micQueue = new ArrayList<UserInfo>();
    private boolean micQueueClosed;
    /**
     * Defaults to IDLE. A value outside the constants, such as 25, stays until micApplied,
     * micApproved, micCancelAll or a removal of the login user sets it outright.
     */
    private int myMicStatus = MIC_STATUS_IDLE;
    private int loginUserId;

    public int getRoomId() {
        return roomId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public void setTeacherName(String teacherName) {
        this.teacherName = teacherName;
    }

    public boolean isTeacherOnline() {
        return teacherOnline;
    }

    public int getTeacherCount() {
        return teacherCount;
    }

    public int getStudentCount() {
        return studentCount;
    }

    public int getOnlineUserCount() {
        return onlineUserCount;
    }

    public long getLatestMessageId() {
        return latestMessageId;
    }

    public long getLatestStrokeId() {
        return latestStrokeId;
    }

    public int getMicCurrUserId() {
        return micCurrUserId;
    }

    public List<UserInfo> getMicQueue() {
        return micQueue;
    }

    public boolean isMicQueueClosed() {
        return micQueueClosed;
    }

    public int getMyMicStatus() {
        return myMicStatus;
    }

    public int getLoginUserId() {
        return loginUserId;
    }

    public void setLoginUserId(int loginUserId) {
        this.loginUserId = loginUserId;
    }

    public void userEnter(int uid) {
        onlineUserCount++;
    }

    /**
     * A user who leaves also leaves the mic queue.
     */
    public void userQuit(int uid) {
        // Guarded so that more quits than enters leave the count at 0 instead of going negative.
        if (onlineUserCount > 0) {
            onlineUserCount--;
        }
        removeFromMicQueue(uid);
    }

    public void micApplied(int uid) {
        // A repeated apply is ignored, so the queue holds each uid at most once.
        if (indexInMicQueue(uid) < 0) {
            micQueue.add(new UserInfo(uid, null));
        }
        // Another user's apply leaves myMicStatus alone; only the login user's own apply moves it
        // to APPLYING.
        if (uid == loginUserId) {
            myMicStatus = MIC_STATUS_APPLYING;
        }
    }

    public void micApproved(int uid) {
        // Approval sets the speaker but keeps the uid in the queue. Only a cancel, a quit or
        // micCancelAll removes it.
        micCurrUserId = uid;
        if (uid == loginUserId) {
            myMicStatus = MIC_STATUS_SPEAKING;
        }
    }

    public void micCanceled(int uid) {
        removeFromMicQueue(uid);
    }

    public void closeMicQueue() {
        micQueueClosed = true;
        if (myMicStatus == MIC_STATUS_IDLE) {
            myMicStatus = MIC_STATUS_QUEUE_CLOSED;
        }
    }

    public void openMicQueue() {
        micQueueClosed = false;
        if (myMicStatus == MIC_STATUS_QUEUE_CLOSED) {
            myMicStatus = MIC_STATUS_IDLE;
        }
    }

    public void micCancelAll() {
        micQueue.clear();
        micCurrUserId = 0;
        // Drops any APPLYING or SPEAKING status and falls back to the resting state the flag
        // implies: QUEUE_CLOSED after closeMicQueue, IDLE otherwise.
        myMicStatus = micQueueClosed ? MIC_STATUS_QUEUE_CLOSED : MIC_STATUS_IDLE;
    }

    private void removeFromMicQueue(int uid) {
        // The iterator lets entries be deleted while walking the list without a
        // ConcurrentModificationException. Every entry with the uid is removed, not just the
        // first.
        Iterator<UserInfo> it = micQueue.iterator();
        while (it.hasNext()) {
            if (it.next().getId() == uid) {
                it.remove();
            }
        }
        // The speaker loses the mic when removed; for example, micCurrUserId 42 and uid 42 gives
        // 0.
        if (micCurrUserId == uid) {
            micCurrUserId = 0;
        }
        // uid != 0 stops a removal of uid 0 from resetting the status while loginUserId is still
        // at its default of 0.
        if (uid == loginUserId && uid != 0) {
            myMicStatus = micQueueClosed ? MIC_STATUS_QUEUE_CLOSED : MIC_STATUS_IDLE;
        }
    }

    /**
     * Linear search that returns the first position of uid, or -1. micApplied uses it only as a
     * membership test.
     */
    private int indexInMicQueue(int uid) {
        for (int i = 0; i < micQueue.size(); i++) {
            if (micQueue.get(i).getId() == uid) {
                return i;
            }
        }
        return -1;
    }
}
