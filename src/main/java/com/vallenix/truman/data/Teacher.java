/*
 * Teacher profile that can cross Android component boundaries as a Parcelable. writeToParcel
 * writes the six fields, the Parcel constructor reads them back, and CREATOR lets the framework
 * rebuild single objects and arrays.
 */
package com.vallenix.truman.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenix.android.common.data.BaseData;

/**
 * A lecture's or an episode's teacher. score is on a 0..10 scale.
 */
public class Teacher extends BaseData implements Parcelable {
    private int id;
    private String name;
    private String avatar;
    private String brief;
    private String desc;
    private float score;

    public Teacher() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, name, avatar, brief, desc, score.
     * Moving or adding a field on one side only shifts every later value into the wrong field.
     */
    protected Teacher(Parcel in) {
        id = in.readInt();
        name = in.readString();
        avatar = in.readString();
        brief = in.readString();
        desc = in.readString();
        score = in.readFloat();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getBrief() {
        return brief;
    }

    public String getDesc() {
        return desc;
    }

    public float getScore() {
        return score;
    }

    @Override
    public int describeContents() {
        // 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(avatar);
        dest.writeString(brief);
        dest.writeString(desc);
        dest.writeFloat(score);
    }

    public static final Creator<Teacher> CREATOR = new Creator<Teacher>() {
        @Override
        public Teacher createFromParcel(Parcel in) {
            return new Teacher(in);
        }

        @Override
        public Teacher[] newArray(int size) {
            return new Teacher[size];
        }
    };
}
