/*
 * Holds the LaTeX source and the size in ems of one formula. FParagraph builds the url from the
 * source and its integer text size, and multiplies both sizes by the text size. Example: width 2
 * at 30px text gives 60px.
 */
package com.vallenix.android.common.ubb.renderer;

/**
 * [tex=WxH]latex[/tex]: a formula image fetched from the url the view makes of the LaTeX source.
 * Width and height are in ems of the text size; 0 means the image's own size.
 */
public class FFormula extends FElement {

    private String latex;
    private float width;
    private float height;

    public FFormula(String latex, float width, float height) {
        this.latex = latex;
        this.width = width;
        this.height = height;
    }

    public String getLatex() {
        return latex;
    }

    public void setLatex(String latex) {
        this.latex = latex;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
