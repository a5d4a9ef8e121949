/*
 * Holds the paragraphs of one parsed document in the order they were added; getParagraphs hands
 * out the live list, not a copy.
 */
package com.vallenix.android.common.ubb.renderer;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed UBB document: its paragraphs in order.
 */
public class FDocument {

    private List<FParagraph> paragraphs = new ArrayList<FParagraph>();

    public void addParagraph(FParagraph paragraph) {
        paragraphs.add(paragraph);
    }

    public List<FParagraph> getParagraphs() {
        return paragraphs;
    }
}
