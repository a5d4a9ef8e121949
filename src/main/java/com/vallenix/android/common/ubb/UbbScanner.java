/*
 * Reads the whole input into memory and walks it once: ordinary characters and escapes gather as
 * pending text, and each other '[' is tried by scanTag. Pending text goes to the handler only just
 * before a recognised tag and at the end, so text around a bracket that is not a tag arrives in
 * one piece. setHandler must come before scan.
 */
package com.vallenix.android.common.ubb;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits UBB text into tags and text for an IUbbHandler.
 * <ul>
 * <li>"[name]" and "[name=value]" start a tag, "[/name]" ends one. The name must be a known
 * UbbTags name; the value runs to the first ']'.</li>
 * <li>Anything else in brackets (unknown names, "[]", "[/b=x]", a '[' with no ']' before the next
 * '[') is passed on as text, unchanged.</li>
 * <li>Escape: "[[" is a literal '[', so "[[b]" shows "[b]". Backslashes are left alone, as LaTeX
 * in [tex] needs them.</li>
 * </ul>
 */
public class UbbScanner {

    private static final char OPEN = '[';
    private static final char CLOSE = ']';
    private static final char END_MARK = '/';
    private static final char VALUE_MARK = '=';

    private IUbbHandler handler;

    public void setHandler(IUbbHandler handler) {
        this.handler = handler;
    }

    public void scan(Reader in) throws IOException {
        char[] data = readAll(in);
        int n = data.length;
        StringBuilder text = new StringBuilder();

        handler.startDocument();
        int i = 0;
        while (i < n) {
            char c = data[i];
            if (c != OPEN) {
                text.append(c);
                i++;
                continue;
            }
            // With "a[[b]" the pending text becomes "a[b]" and the second '[' is never tried as a
            // tag.
            if (i + 1 < n && data[i + 1] == OPEN) {
                text.append(OPEN);
                i += 2;
                continue;
            }
            int next = scanTag(data, i, text);
            // "[x[b]" gives text "[x" and then the b tag, if b is a known name: resuming one past
            // the failed '[' lets the inner '[' start a tag.
            if (next < 0) {
                // not a tag: the bracket is text, scanning goes on right after it
                text.append(c);
                i++;
            } else {
                i = next;
            }
        }
        flushText(text);
        handler.endDocument();
    }

    /**
     * Tries to read a tag at data[from] == '['. On success the pending text is flushed, the
     * tag is reported and the index after ']' is returned; otherwise -1.
     */
    private int scanTag(char[] data, int from, StringBuilder text) {
        int n = data.length;
        int i = from + 1;
        boolean isEnd = false;
        if (i < n && data[i] == END_MARK) {
            isEnd = true;
            i++;
        }
        int nameStart = i;
        while (i < n && data[i] != CLOSE && data[i] != VALUE_MARK && data[i] != OPEN) {
            i++;
        }
        if (i >= n || data[i] == OPEN) {
            return -1;
        }
        int nameEnd = i;
        String value = null;
        if (data[i] == VALUE_MARK) {
            if (isEnd) {
                return -1;
            }
            int valueStart = i + 1;
            // The loop starts on the '=' and steps past it, and the value ends at the first ']',
            // so "[input=type:blank,size:4]" gives value "type:blank,size:4".
            while (i < n && data[i] != CLOSE && data[i] != OPEN) {
                i++;
            }
            if (i >= n || data[i] == OPEN) {
                return -1;
            }
            value = new String(data, valueStart, i - valueStart);
        }
        int type = UbbTags.name2code(new CharBuffer(data, nameStart, nameEnd));
        // An unknown name is rejected before anything is flushed or reported, so the failed
        // bracket leaves no trace but its text.
        if (type == UbbTags.NULL) {
            return -1;
        }
        // Flushing first keeps the text before the tag ahead of it in the handler's events.
        flushText(text);
        if (isEnd) {
            handler.endElement(null, type);
        } else {
            handler.startElement(null, type, value);
        }
        return i + 1;
    }

    private void flushText(StringBuilder text) {
        if (text.length() > 0) {
            // The handler gets a fresh array each time, so it may keep it after the buffer is
            // reused.
            handler.text(text.toString().toCharArray(), 0, text.length());
            text.setLength(0);
        }
    }

    /**
     * Reads in 1024-char chunks until the reader returns -1; the reader is left open for the
     * caller to close.
     */
    private static char[] readAll(Reader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[1024];
        int read;
        while ((read = in.read(buf)) != -1) {
            sb.append(buf, 0, read);
        }
        return sb.toString().toCharArray();
    }
}
