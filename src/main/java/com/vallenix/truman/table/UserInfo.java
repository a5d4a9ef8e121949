/*
 * ORMLite row with id and nickname that also decodes from an episode's JSON. The empty constructor
 * lets the ORM and the decoder build instances before they fill the fields.
 */
package com.vallenix.truman.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Cached nickname of a user, keyed by the server's user id. Also decoded from JSON (id,
 * nickname) in an episode's user list.
 */
@DatabaseTable(tableName = "user_info")
public class UserInfo {
    /**
     * Primary key supplied by the caller, not generated, so each server user id maps to at most
     * one row.
     */
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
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
}
