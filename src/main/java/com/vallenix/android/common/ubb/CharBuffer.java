/*
 * Refers to part of an array without copying it.
 */
package com.vallenix.android.common.ubb;

/**
 * A window data[start, end) on a char array: a tag name as the scanner found it.
 */
public class CharBuffer {

    char[] data;
    int start;
    int end; // exclusive

    public CharBuffer(char[] data, int start, int end) {
        this.data = data;
        this.start = start;
        this.end = end;
    }

    public boolean equalsIgnoreCase(String s) {
        // Copies the window on each call; data "[B]" with start 1 and end 2 matches "b".
        return new String(data, start, end - start).equalsIgnoreCase(s);
    }
}
