/*
 * Room entry pass that travels between screens as a Parcelable. Only the cookie can change after
 * decoding, and the parcel carries it too, so setCookie must run before the ticket is written out,
 * or the receiver gets the old value.
 */
package com.vallenix.truman.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenix.android.common.data.BaseData;

/**
 * Entry pass the engine needs for a room: the room id, the media server ("host:port"), the
 * room token and the value of the "sess" cookie, which the app sets before handing it over.
 */
public class Ticket extends BaseData implements Parcelable {
    private int roomId;
    private String server;
    private String token;
    private String cookie;

    public Ticket() {
    }

    /**
     * Must mirror writeToParcel: roomId, then server, token and cookie. Swapping two reads would
     * put one string into another's field without any error.
     */
    protected Ticket(Parcel in) {
        roomId = in.readInt();
        server = in.readString();
        token = in.readString();
        cookie = in.readString();
    }

    public int getRoomId() {
        return roomId;
    }

    public String getServer() {
        return server;
    }

    public String getToken() {
        return token;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(roomId);
        dest.writeString(server);
        dest.writeString(token);
        dest.writeString(cookie);
    }

    public static final Creator<Ticket> CREATOR = new Creator<Ticket>() {
        @Override
        public Ticket createFromParcel(Parcel in) {
            return new Ticket(in);
        }

        @Override
        public Ticket[] newArray(int size) {
            return new Ticket[size];
        }
    };
}
