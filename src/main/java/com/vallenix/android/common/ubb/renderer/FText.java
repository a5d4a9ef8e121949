/*
 * Collects the characters of one styled run by appending; getContent builds a new String on each
 * call, which FParagraph splits into tokens. The style starts as a fresh default.
 */
package com.vallenix.android.common.ubb.renderer;

/**
 * A run of text in one style.
 */
public class FText extends FElement {

    private StringBuilder content = new StringBuilder();
    private FFontStyle fontStyle = FFontStyle.getDefaultStyle();

    public void appendContent(String text) {
        content.append(text);
    }

    public String getContent() {
        return content.toString();
    }

    public FFontStyle getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(FFontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }
}
