package com.vallenix.android.common.ubb;

/**
 * A window data[start, end) on a char array, so tag names can be matched without copying them.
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
        if (s == null || s.length() != end - start) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char a = data[start + i];
            char b = s.charAt(i);
            if (a != b && Character.toLowerCase(a) != Character.toLowerCase(b)
                    && Character.toUpperCase(a) != Character.toUpperCase(b)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return new String(data, start, end - start);
    }
}
