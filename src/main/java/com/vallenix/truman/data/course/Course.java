/*
 * Holds only a course's URL prefix, fixed at construction and read through getPrefix.
 */
package com.vallenix.truman.data.course;

/**
 * A course (exam subject); prefix is its URL segment, e.g. "gwy". Only the prefix is read, so
 * the id and name the caller passes are not kept.
 */
public class Course {
    private final String prefix;

    public Course(int id, String prefix, String name) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
