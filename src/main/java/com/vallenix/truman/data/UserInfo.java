/*
 * Room member record. RoomInfo creates entries with a null nickname when a user applies for the
 * mic, so getName and getNickname, which read the same field, may both return null.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

/**
 * Id and nickname of a room member.
 */
public class UserInfo extends BaseData {
    private int id;
    private String nickname;

    public UserInfo() {
    }

    public UserInfo(int id, String nickname) {
        this.id = id;
        this.nickname = nickname;
    }

    public int getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * The display name, which is the nickname.
     */
    public String getName() {
        return nickname;
    }
}
