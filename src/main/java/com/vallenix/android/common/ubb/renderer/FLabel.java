/*
 * Holds a label's background resource id and text. FParagraph passes the whole label to the
 * delegate's drawLabel and lays out the returned bitmap at its own size.
 */
package com.vallenix.android.common.ubb.renderer;

/**
 * [label=backgroundResId]text[/label]: a small tag whose bitmap the view draws.
 */
public class FLabel extends FElement {

    private int backgroundResourceId;
    private String label;

    public FLabel(int backgroundResourceId) {
        this.backgroundResourceId = backgroundResourceId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getBackgroundResourceId() {
        return backgroundResourceId;
    }
}
