/*
 * UI helpers: short toasts through FbToast, an empty-state text view that is added to and removed
 * from a container, cursor placement in an EditText, and sp-to-pixel conversion. The empty view is
 * found by scanning the container's direct children for its tag. showEmptyView and
 * dismissEmptyView must therefore get the same container, and repeated shows reuse one view.
 */
package com.vallenix.android.common.util;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vallenix.android.common.FbApplication;
import com.vallenix.android.common.ui.FbToast;

public class UIUtils {

    /** Tag that marks the empty view among a container's children. */
    private static final String EMPTY_VIEW_TAG = "com.vallenix.android.common.util.UIUtils.emptyView";

    public static void toast(int resId) {
        // Uses the application instance as the context, so it can be called from code that holds
        // no activity.
        toast(FbApplication.getInstance(), resId);
    }

    public static void toast(String text) {
        toast(FbApplication.getInstance(), text);
    }

    public static void toast(Context context, int resId) {
        FbToast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void toast(Context context, String text) {
        FbToast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows text centred in the container (over its other children when it is a FrameLayout). A
     * second call only changes the text.
     */
    public static void showEmptyView(ViewGroup container, String text) {
        TextView emptyView = findEmptyView(container);
        if (emptyView == null) {
            emptyView = new TextView(container.getContext());
            // This tag is the only mark findEmptyView looks for.
            emptyView.setTag(EMPTY_VIEW_TAG);
            emptyView.setGravity(Gravity.CENTER);
            emptyView.setTextColor(Color.GRAY);
            emptyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Added as the last child, so in a FrameLayout it draws above the earlier children;
            // MATCH_PARENT in both directions plus centre gravity puts the text in the middle.
            container.addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        emptyView.setText(text);
    }

    public static void dismissEmptyView(ViewGroup container) {
        TextView emptyView = findEmptyView(container);
        if (emptyView != null) {
            // Only the first tagged child is removed; showEmptyView never adds a second one to the
            // same container.
            container.removeView(emptyView);
        }
    }

    private static TextView findEmptyView(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // The instanceof test guards the cast when a view that is not a TextView carries the
            // same tag.
            if (EMPTY_VIEW_TAG.equals(child.getTag()) && child instanceof TextView) {
                return (TextView) child;
            }
        }
        return null;
    }

    /**
     * Sets the text (null counts as empty, as in TextView) and puts the cursor at its end.
     */
    public static void setTextAndCursor(EditText editText, String text) {
        editText.setText(text);
        // Length is read after setText, so it is the length of the text actually shown: "abc" puts
        // the cursor at 3, and null puts it at 0.
        editText.setSelection(editText.getText().length());
    }

    public static float sp2pix(int sp) {
        // COMPLEX_UNIT_SP includes the user's font scale, e.g. 16 sp at scaledDensity 2 gives 32
        // px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                FbApplication.getInstance().getResources().getDisplayMetrics());
    }
}
