/*
 * Login answer holding only the user id. It is an Integer rather than an int, so a missing id
 * stays null instead of becoming 0.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;

/**
 * The logged-in user as the login answers it. A null id means nobody is logged in.
 */
public class User extends BaseData {
    private Integer id;

    public Integer getId() {
        return id;
    }
}
