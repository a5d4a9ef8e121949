package com.vallenix.truman.data.course;

/**
 * A course (exam subject); prefix is its URL segment, e.g. "gwy".
 */
public class Course {
    private final int id;
    private final String prefix;
    private final String name;

    public Course(int id, String prefix, String name) {
        this.id = id;
        this.prefix = prefix;
        this.name = name;
    }

    public String getPrefix() {
        return prefix;
    }
}
