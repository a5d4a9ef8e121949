/*
 * Immutable pair of a course set id and its URL prefix, both final and set once in the
 * constructor.
 */
package com.vallenix.truman.data.course;

/**
 * The course set this build of the app serves (id and URL prefix).
 */
public class CourseSet {
    private final int id;
    private final String prefix;

    public CourseSet(int id, String prefix) {
        this.id = id;
        this.prefix = prefix;
    }

    public int getId() {
        return id;
    }

    public String getPrefix() {
        return prefix;
    }
}
