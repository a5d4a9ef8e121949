/*
 * Parcelable value object for a lecture: pricing, schedule, sale and play state, flags for free,
 * paid and address, and nested Teacher and Episode lists. LectureDetailApi decodes it from JSON,
 * and it travels between components inside a Parcel. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them. Only paid can change after construction, through
 * setPaid.
 */
package com.vallenix.truman.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenix.android.common.data.BaseData;

import java.util.ArrayList;
import java.util.List;

/**
 * A lecture (a course of episodes). Times are in ms, playProgress is a fraction 0..1.
 * playStatus: 0 not ready, 1 playing, 2 finished, 3 expired. salesStatus: 0 on sale, 1 sale
 * ended, -1 expired.
 */
public class Lecture extends BaseData implements Parcelable {
    private int id;
    private String title;
    private int playStatus;
    private float price;
    private long startTime;
    private long endTime;
    private int classHours;
    private int studentCount;
    private int salesStatus;
    /**
     * In a Parcel each boolean takes one byte, written as 1 or 0.
     */
    private boolean playing;
    private float playProgress;
    private List<Teacher> teachers;
    private List<Episode> episodes;
    private String desc;
    private boolean free;
    private boolean paid;
    private boolean hasAddress;

    public Lecture() {
    }

    /**
     * Mirrors writeToParcel field by field; adding a field means inserting its read and its write
     * at the same position in both, or every later value shifts.
     */
    protected Lecture(Parcel in) {
        id = in.readInt();
        title = in.readString();
        playStatus = in.readInt();
        price = in.readFloat();
        startTime = in.readLong();
        endTime = in.readLong();
        classHours = in.readInt();
        studentCount = in.readInt();
        salesStatus = in.readInt();
        // Any nonzero byte reads as true, while writeToParcel writes only 0 or 1.
        playing = in.readByte() != 0;
        playProgress = in.readFloat();
        // Lists come back empty, never null, even when null was written.
        teachers = new ArrayList<Teacher>();
        // Each element is rebuilt through Teacher.CREATOR, so Teacher must stay Parcelable with a
        // CREATOR.
        in.readTypedList(teachers, Teacher.CREATOR);
        episodes = new ArrayList<Episode>();
        // Episodes inside a lecture use the same Episode parcel layout as a standalone Episode.
        in.readTypedList(episodes, Episode.CREATOR);
        desc = in.readString();
        free = in.readByte() != 0;
        paid = in.readByte() != 0;
        hasAddress = in.readByte() != 0;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getPlayStatus() {
        return playStatus;
    }

    public float getPrice() {
        return price;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getClassHours() {
        return classHours;
    }

    public int getStudentCount() {
        return studentCount;
    }

    public int getSalesStatus() {
        return salesStatus;
    }

    public boolean isPlaying() {
        return playing;
    }

    public float getPlayProgress() {
        return playProgress;
    }

    public List<Teacher> getTeachers() {
        return teachers;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isPaid() {
        return paid;
    }

    /**
     * The only mutator: flips the paid flag in place, and the change travels with the object the
     * next time it is parcelled.
     */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isHasAddress() {
        return hasAddress;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(playStatus);
        dest.writeFloat(price);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(classHours);
        dest.writeInt(studentCount);
        dest.writeInt(salesStatus);
        dest.writeByte((byte) (playing ? 1 : 0));
        dest.writeFloat(playProgress);
        // writeTypedList writes the size and then each element through that element's own
        // writeToParcel.
        dest.writeTypedList(teachers);
        dest.writeTypedList(episodes);
        dest.writeString(desc);
        dest.writeByte((byte) (free ? 1 : 0));
        dest.writeByte((byte) (paid ? 1 : 0));
        dest.writeByte((byte) (hasAddress ? 1 : 0));
    }

    /**
     * Android finds this field by name to rebuild Lectures from a Parcel, so it must stay public,
     * static, final and named CREATOR.
     */
    public static final Creator<Lecture> CREATOR = new Creator<Lecture>() {
        @Override
        public Lecture createFromParcel(Parcel in) {
            return new Lecture(in);
        }

        @Override
        public Lecture[] newArray(int size) {
            return new Lecture[size];
        }
    };
}
