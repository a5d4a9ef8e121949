/*
 * Parcelable value object for one episode, filled by JSON decoding in GetLectureEpisodeListApi and
 * passed between Android components inside a Parcel. The Parcel constructor and writeToParcel must
 * read and write the same fields in the same order, including the nested Teacher and Ticket
 * parcelables. formatTime turns the two timestamps into a display period through TimeUtils.
 */
package com.vallenix.truman.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenix.android.common.data.BaseData;
import com.vallenix.truman.util.TimeUtils;

/**
 * One class of a lecture. status: 0 not started, 1 live, 2 ended/processing, 3 replay ready.
 * Times are in ms. offlineSize is the display size of the replay download (e.g. "1.2MB").
 */
public class Episode extends BaseData implements Parcelable {
    private int id;
    private int status;
    private String title;
    private long startTime;
    private long endTime;
    /**
     * May be null; writeParcelable records a null marker, and readParcelable returns null for it.
     */
    private Teacher teacher;
    private Ticket ticket;
    /**
     * The only field with a setter; all others are fixed once decoded or unparcelled.
     */
    private String offlineSize;

    public Episode() {
    }

    /**
     * Read order must mirror writeToParcel exactly; swapping two values of the same type, such as
     * startTime and endTime, would silently exchange them with no error.
     */
    protected Episode(Parcel in) {
        id = in.readInt();
        status = in.readInt();
        title = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        // The nested type's class loader is passed so the framework can find that type's CREATOR.
        teacher = in.readParcelable(Teacher.class.getClassLoader());
        ticket = in.readParcelable(Ticket.class.getClassLoader());
        offlineSize = in.readString();
    }

    public int getId() {
        return id;
    }

    public int getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Same as getTitle; the episode rows of the lecture detail read it under this name.
     */
    public String getName() {
        return title;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Passes the start and end times in ms to TimeUtils.formatPeriod to get one display string.
     */
    public String formatTime() {
        return TimeUtils.formatPeriod(startTime, endTime);
    }

    public Teacher getTeacher() {
        return teacher;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public void setOfflineSize(String offlineSize) {
        this.offlineSize = offlineSize;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(status);
        dest.writeString(title);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeParcelable(teacher, flags);
        dest.writeParcelable(ticket, flags);
        dest.writeString(offlineSize);
    }

    /**
     * Android finds this field by name to rebuild Episodes from a Parcel, so it must stay public,
     * static, final and named CREATOR.
     */
    public static final Creator<Episode> CREATOR = new Creator<Episode>() {
        @Override
        public Episode createFromParcel(Parcel in) {
            return new Episode(in);
        }

        @Override
        public Episode[] newArray(int size) {
            return new Episode[size];
        }
    };
}
