/*
 * Maps UBB tag names to integer codes and back, and sorts codes by their role in layout. name2code
 * reads a tag name straight from a CharBuffer's data between start and end, so a tag can be
 * identified without building a String. code2name, begin and end go the other way and rebuild tag
 * markup. isInline and isTextBlock split the codes into content that sits inside a paragraph and
 * blocks that carry text.
 */
package com.vallenix.android.common.ubb;

public class UbbTags {

    /**
     * name2code returns this for any name it does not recognise, and code2name maps it, like any
     * other unknown code, to an empty string.
     */
    public static final int NULL = -1;
    public static final int B = 0; // bold
    public static final int I = 1; // italic
    public static final int U = 2; // underline
    public static final int URL = 3; // url
    public static final int IMG = 4; // image
    public static final int TEX = 5; // formula
    public static final int SIZE = 6; // size
    public static final int COLOR = 7; // color
    public static final int UL = 8; // unordered list
    public static final int OL = 9; // ordered list
    public static final int LI = 10; // list item
    public static final int P = 11; // paragraph
    public static final int BR = 12; // line break
    public static final int ICON = 13; // icon
    public static final int LABEL = 14; // label
    public static final int EM = 15; // em
    public static final int INPUT = 16; // input/blank

    /**
     * Each name below is the lowercase text between brackets for the code with the same prefix
     * above, so name2code and code2name must be kept in step with both lists.
     */
    public static final String B_NAME = "b";
    public static final String I_NAME = "i";
    public static final String U_NAME = "u";
    public static final String URL_NAME = "url";
    public static final String IMG_NAME = "img";
    public static final String TEX_NAME = "tex";
    public static final String SIZE_NAME = "size";
    public static final String COLOR_NAME = "color";
    public static final String UL_NAME = "ul";
    public static final String OL_NAME = "ol";
    public static final String LI_NAME = "li";
    public static final String P_NAME = "p";
    public static final String BR_NAME = "br";
    public static final String ICON_NAME = "icon";
    public static final String LABEL_NAME = "label";
    public static final String EM_NAME = "em";
    public static final String INPUT_NAME = "input";

    /**
     * For example begin(COLOR) gives "[color]", while an unknown code such as NULL gives "[]"
     * because code2name returns an empty string.
     */
    public static String begin(int tag) {
        return '[' + code2name(tag) + ']';
    }

    /**
     * For example end(LI) gives "[/li]".
     */
    public static String end(int tag) {
        return "[/" + code2name(tag) + ']';
    }

    /**
     * Dispatches on the length end - start first, so each name is compared only with names of that
     * length. The range is start inclusive and end exclusive: a one-character name is read from
     * data[start] alone.
     */
    public static int name2code(CharBuffer buffer) {
        char[] tagName = buffer.data;
        int start = buffer.start;
        int end = buffer.end;
        // One-letter names and ul, ol and li are matched by comparing chars directly, which
        // accepts only lowercase letters ("B" gives NULL here). The longer names go through
        // buffer.equalsIgnoreCase.
        if (end - start == 1) {
            if (tagName[start] == 'b') {
                return B;
            } else if (tagName[start] == 'i') {
                return I;
            } else if (tagName[start] == 'u') {
                return U;
            } else if (tagName[start] == 'p') {
                return P;
            }
        } else if (end - start == 2) {
            if (tagName[start] == 'u' && tagName[start + 1] == 'l') {
                return UL;
            } else if (tagName[start] == 'o' && tagName[start + 1] == 'l') {
                return OL;
            } else if (tagName[start] == 'l' && tagName[start + 1] == 'i') {
                return LI;
            } else if (buffer.equalsIgnoreCase(EM_NAME)) {
            	return EM;
            } else if (buffer.equalsIgnoreCase(BR_NAME)) {
                return BR;
            }
        } else if (end - start == 3) {
            if (buffer.equalsIgnoreCase(URL_NAME)) {
                return URL;
            } else if (buffer.equalsIgnoreCase(IMG_NAME)) {
                return IMG;
            } else if (buffer.equalsIgnoreCase(TEX_NAME)) {
                return TEX;
            }
        } else if (end - start == 4) {
            if (buffer.equalsIgnoreCase(SIZE_NAME)) {
                return SIZE;
            } else if (buffer.equalsIgnoreCase(ICON_NAME)) {
                return ICON;
            }
        } else if (end - start == 5) {
            if (buffer.equalsIgnoreCase(COLOR_NAME)) {
                return COLOR;
            } else if (buffer.equalsIgnoreCase(LABEL_NAME)) {
                return LABEL;
            } else if (buffer.equalsIgnoreCase(INPUT_NAME)) {
                return INPUT;
            }
        }
        return NULL;
    }

    /**
     * Returns the lowercase name for a code, or an empty string for NULL and any value outside
     * B..INPUT, since the default case leaves tagName as it was.
     */
    public static String code2name(int tag) {
        String tagName = "";
        switch (tag) {
            case B:
                tagName = B_NAME;
                break;
            case I:
                tagName = I_NAME;
                break;
            case U:
                tagName = U_NAME;
                break;
            case URL:
                tagName = URL_NAME;
                break;
            case IMG:
                tagName = IMG_NAME;
                break;
            case TEX:
                tagName = TEX_NAME;
                break;
            case SIZE:
                tagName = SIZE_NAME;
                break;
            case COLOR:
                tagName = COLOR_NAME;
                break;
            case UL:
                tagName = UL_NAME;
                break;
            case OL:
                tagName = OL_NAME;
                break;
            case LI:
                tagName = LI_NAME;
                break;
            case P:
                tagName = P_NAME;
                break;
            case BR:
                tagName = BR_NAME;
                break;
            case ICON:
                tagName = ICON_NAME;
                break;
            case LABEL:
                tagName = LABEL_NAME;
                break;
            case EM:
            	tagName = EM_NAME;
            	break;
            case INPUT:
            	tagName = INPUT_NAME;
            	break;
            default:
                break;
        }
        return tagName;
    }

    /**
     * True for the thirteen codes that sit inside a paragraph's content; UL, OL, LI, P and NULL
     * return false.
     */
    public static boolean isInline(int type) {
        switch (type) {
            case B:
            case I:
            case U:
            case EM:
            case BR:
            case URL:
            case IMG:
            case TEX:
            case SIZE:
            case ICON:
            case COLOR:
            case LABEL:
            case INPUT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only P and LI count as blocks that hold text directly; the list containers UL and OL do not.
     */
    public static boolean isTextBlock(int type) {
        switch (type) {
            case P:
            case LI:
                return true;
            default:
                return false;
        }
    }

}
