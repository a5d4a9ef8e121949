/*
 * Holds a link's address, shown text and style. FParagraph lays out the content like text, always
 * underlined, uses DEFAULT_URL_COLOR unless the style sets a colour, and registers it as
 * clickable.
 */
package com.vallenix.android.common.ubb.renderer;

import com.vallenix.android.common.util.StringUtils;

/**
 * [url=address]content[/url]: a link drawn underlined; without an address the content is the
 * address.
 */
public class FUrl extends FElement {

    private String url;
    private String content = "";
    private FFontStyle fontStyle = FFontStyle.getDefaultStyle();

    public String getUrl() {
        // A null or blank address, as judged by StringUtils.isBlank, falls back to the shown text.
        return StringUtils.isBlank(url) ? content : url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        // Null becomes empty, so getContent never returns null for FParagraph to measure.
        this.content = content == null ? "" : content;
    }

    public FFontStyle getFontStyle() {
        return fontStyle;
    }

    public void setFontStyle(FFontStyle fontStyle) {
        this.fontStyle = fontStyle;
    }
}
