/*
 * Keeps open as a stack of the type codes it has started for the next handler and not yet ended;
 * every end it forwards comes off that stack, innermost first, or follows a [br] at once, so the
 * next handler always sees paired tags. startDocument clears the stack, and setHandler must come
 * first.
 */
package com.vallenix.android.common.ubb;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes events on with properly nested tags:
 * <ul>
 * <li>an end tag closes the tags opened after its start tag first, innermost first; an end tag
 * with no open start tag is dropped; tags still open at the end of the document are closed;</li>
 * <li>[br] has no content: it is closed at once and a later [/br] is dropped;</li>
 * <li>a paragraph does not nest: [p], [ul], [ol] or [li] closes an open [p] first;</li>
 * <li>text or an inline tag outside a [p] opens a paragraph, as the parser keeps only what is
 * inside one (whitespace between blocks is dropped);</li>
 * <li>[url], [img], [tex], [label] and [input] hold plain text: start tags inside them are
 * dropped, since the parser takes their content as one piece of text.</li>
 * </ul>
 */
public class UbbTagBalancer implements IUbbHandler {

    private IUbbHandler handler;
    private List<Integer> open = new ArrayList<Integer>();

    public void setHandler(IUbbHandler handler) {
        this.handler = handler;
    }

    @Override
    public void startDocument() {
        open.clear();
        handler.startDocument();
    }

    @Override
    public void endDocument() {
        closeDownTo(0);
        handler.endDocument();
    }

    @Override
    public void startElement(String nsUri, int type, String value) {
        // Start tags inside a text-only tag are dropped, so their end tags find nothing unless a
        // tag of the same type is open further out, which the end tag then closes along with the
        // text-only tag.
        if (type == UbbTags.NULL || inTextOnlyTag()) {
            return;
        }
        if (UbbTags.isInline(type)) {
            openParagraphIfNeeded(nsUri);
            handler.startElement(nsUri, type, value);
            if (type == UbbTags.BR) {
                handler.endElement(nsUri, type);
            } else {
                open.add(type);
            }
        } else {
            // A block tag ends the last open [p] and everything opened inside it: with open [P,
            // B], [ul] ends b, then p, then starts ul.
            int p = open.lastIndexOf(UbbTags.P);
            if (p >= 0) {
                closeDownTo(p);
            }
            handler.startElement(nsUri, type, value);
            open.add(type);
        }
    }

    @Override
    public void endElement(String nsUri, int type) {
        // The innermost tag of that type is chosen: with open [P, B, I], [/b] ends i and then b,
        // and a later [/i] is dropped.
        int index = open.lastIndexOf(type);
        if (index >= 0) {
            closeDownTo(index);
        }
    }

    @Override
    public void text(char[] ch, int offset, int length) {
        if (!open.contains(UbbTags.P)) {
            if (isBlank(ch, offset, length)) {
                return;
            }
            openParagraphIfNeeded(null);
        }
        handler.text(ch, offset, length);
    }

    private void openParagraphIfNeeded(String nsUri) {
        if (!open.contains(UbbTags.P)) {
            handler.startElement(nsUri, UbbTags.P, null);
            open.add(UbbTags.P);
        }
    }

    /**
     * Ends the open tags from the innermost down to the one at index, inclusive.
     */
    private void closeDownTo(int index) {
        for (int i = open.size() - 1; i >= index; i--) {
            // The int index picks remove(int), which removes by position and returns the code; a
            // boxed Integer would pick remove(Object) instead.
            handler.endElement(null, open.remove(i));
        }
    }

    private boolean inTextOnlyTag() {
        if (open.isEmpty()) {
            return false;
        }
        // Only the top is checked, as startElement pushes nothing while a text-only tag is on top.
        int top = open.get(open.size() - 1);
        return top == UbbTags.URL || top == UbbTags.IMG || top == UbbTags.TEX
                || top == UbbTags.LABEL || top == UbbTags.INPUT;
    }

    private static boolean isBlank(char[] ch, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            if (!Character.isWhitespace(ch[i])) {
                return false;
            }
        }
        return true;
    }
}
