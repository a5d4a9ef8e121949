/*
 * Holds the bold, italic, underline and colour settings of one run of text. FParagraph turns them
 * into a Paint per element, and resetFontColorIfNeed reads getColor again. All fields are
 * primitives, so clone gives a fully separate copy.
 */
package com.vallenix.android.common.ubb.renderer;

import android.content.Context;
import android.content.res.Resources;

import com.vallenix.android.common.theme.ThemeUtils;
import com.vallenix.android.common.util.L;

/**
 * Font options of a run of text. A colour is either a colour int or a colour resource id, which
 * is read through the theme on every getColor; with neither the view's text colour is used.
 */
public class FFontStyle implements Cloneable {

    private static final String TAG = "FFontStyle";

    private boolean bold;
    private boolean italic;
    private boolean underline;
    private boolean hasColor;
    private int color;
    private int colorResId;

    public static FFontStyle getDefaultStyle() {
        return new FFontStyle();
    }

    @Override
    public FFontStyle clone() {
        try {
            return (FFontStyle) super.clone();
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for a class that is not Cloneable, and this class is,
            // so the branch is never reached.
            throw new AssertionError(e);
        }
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public void setColor(int color) {
        this.color = color;
        this.hasColor = true;
        // The resource id has to be cleared because getColor checks it first; otherwise an earlier
        // setColorResId would win over this colour.
        this.colorResId = 0;
    }

    public void setColorResId(int colorResId) {
        this.colorResId = colorResId;
        // The old colour is kept but hasColor goes false, so the resource id decides. Example:
        // setColor then setColorResId(0) makes getColor return defaultColor.
        this.hasColor = false;
    }

    /**
     * The colour of this style, or defaultColor if it sets none.
     */
    public int getColor(Context context, int defaultColor) {
        // A resource id takes precedence over a colour int, and 0 counts as no id.
        if (colorResId != 0) {
            try {
                return ThemeUtils.processColor(context, colorResId);
            } catch (Resources.NotFoundException e) {
                // the id comes from the UBB text ([em=@id]) and may name nothing
                L.w(TAG, "no colour resource " + colorResId);
                return defaultColor;
            }
        }
        return hasColor ? color : defaultColor;
    }
}
