/*
 * Decoded reply listing an episode's teacher and students. Its UserInfo is the type from the table
 * package, not the data package UserInfo returned by GetUserInfoListApi; the two are distinct
 * despite the shared name.
 */
package com.vallenix.truman.data;

import com.vallenix.android.common.data.BaseData;
import com.vallenix.truman.table.UserInfo;

import java.util.List;

/**
 * Teacher and students of an episode, decoded straight into table rows.
 */
public class EpisodeUserInfos extends BaseData {
    private UserInfo teacher;
    private List<UserInfo> students;

    public UserInfo getTeacher() {
        return teacher;
    }

    public List<UserInfo> getStudents() {
        return students;
    }
}
