/*
 * Holds default colours and gap sizes for the renderer. FParagraph's colorOf uses
 * DEFAULT_URL_COLOR as the link colour when a style sets none.
 */
package com.vallenix.android.common.ubb.renderer;

/**
 * Defaults of the UBB renderer. Indents are in pixels.
 */
public class UbbConst {

    /** Colour of [em] text when the tag names none or an unreadable one. */
    public static final int DEFAULT_EM_COLOR = 0xFFE5533D;

    /** Colour of [url] text whose style sets no colour. */
    public static final int DEFAULT_URL_COLOR = 0xFF2F7BD6;

    /** Gap before and after an inline object (image, formula, label, blank). */
    public static final float DEFAULT_INDENT_BEFORE = 4f;
    public static final float DEFAULT_INDENT_AFTER = 4f;
}
