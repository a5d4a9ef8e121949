/*
 * Holds the ellipsis and gap settings FParagraph reads while typesetting: layoutBox adds
 * indentBefore and indentAfter to every object's advance, and ellipsize keeps room for the
 * ellipsis plus lastLineIndentAfter at the end of the last line. Widths are in pixels and start at
 * zero; the ellipsis starts null. Example: gaps of 4 make a 100px image take 108px of the line.
 */
package com.vallenix.android.common.ubb.renderer;

/**
 * Layout options shared by the paragraphs of one view.
 * <ul>
 * <li>ellipsis: ends the last line when maxLines cuts the text;</li>
 * <li>lastLineIndentAfter: space kept free after that ellipsis;</li>
 * <li>indentBefore / indentAfter: gap before / after each inline object (image, formula, label,
 * blank).</li>
 * </ul>
 */
public class FFormat {

    private String ellipsis;
    private float lastLineIndentAfter;
    private float indentBefore;
    private float indentAfter;

    public String getEllipsis() {
        return ellipsis;
    }

    public void setEllipsis(String ellipsis) {
        this.ellipsis = ellipsis;
    }

    public float getLastLineIndentAfter() {
        return lastLineIndentAfter;
    }

    public void setLastLineIndentAfter(float lastLineIndentAfter) {
        this.lastLineIndentAfter = lastLineIndentAfter;
    }

    public float getIndentBefore() {
        return indentBefore;
    }

    public void setIndentBefore(float indentBefore) {
        this.indentBefore = indentBefore;
    }

    public float getIndentAfter() {
        return indentAfter;
    }

    public void setIndentAfter(float indentAfter) {
        this.indentAfter = indentAfter;
    }
}
