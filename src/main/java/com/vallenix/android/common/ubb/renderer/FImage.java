/*
 * Holds an image id and its size in pixels. FParagraph asks the typeset delegate for a url from
 * all three; if either size is 0 or less, both sizes come from the fetched bitmap.
 */
package com.vallenix.android.common.ubb.renderer;

/**
 * [img=WxH]imageId[/img]: an image fetched from the url the view makes of its id. A width or
 * height of 0 means the image's own size.
 */
public class FImage extends FElement {

    private String imageId;
    private int width;
    private int height;

    public FImage(String imageId, int width, int height) {
        this.imageId = imageId;
        this.width = width;
        this.height = height;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
