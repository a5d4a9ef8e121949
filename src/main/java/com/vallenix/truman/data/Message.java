/*
 * A chat entry: id identifies the message, userId names the sender and content holds the text. The
 * no-argument constructor leaves id and userId at 0 and content null, and there are no setters.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

/**
 * A chat message of a room.
 */
public class Message extends BaseData {
    private long id;
    private int userId;
    private String content;

    public Message() {
    }

    public Message(long id, int userId, String content) {
        this.id = id;
        this.userId = userId;
        this.content = content;
    }

    public long getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public String getContent() {
        return content;
    }
}
