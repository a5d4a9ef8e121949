/*
 * Checks FUbbView line layout under Robolectric. A subclass with stubbed hooks takes a UBB string,
 * renders it and is measured at a width fitted to "aaaa bbbb", so the test can check word wrapping
 * and the breaks made by [br] and a newline. It then lays out and draws the view to check where
 * the blank input lands. Lines can be read only after measuring, and the blank's margins only
 * after drawing.
 */
package com.vallenix.android.common.ubb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.vallenix.android.common.ubb.UbbTestApplication;
import com.vallenix.android.common.ubb.renderer.FBlankText;
import com.vallenix.android.common.ubb.renderer.FElement;
import com.vallenix.android.common.ubb.renderer.FParagraph;
import com.vallenix.android.common.ubb.renderer.UbbConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Layout through FUbbView: parse, one paragraph view each, typeset when measured.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UbbTestApplication.class)
public class FUbbViewTest {

    private static final float TEXT_SIZE = 20f;

    /**
     * Exposes the lines of a paragraph child and stubs the image, formula, label and click hooks
     * with null or empty bodies, so nothing is fetched or drawn for them.
     */
    static class TestUbbView extends FUbbView {
        TestUbbView(Context context) {
            super(context);
        }

        /**
         * Casts the child of paper at this index to FUbbParagraphView and reads its paragraph's
         * lines; the test relies on those lines being filled only once the view has been measured.
         */
        List<FParagraph.Line> lines(int paragraph) {
            return ((FUbbParagraphView) paper.getChildAt(paragraph)).getParagraph().getLines();
        }

        @Override
        protected String getImageUrl(String contentId, int width, int height) {
            return null;
        }

        @Override
        protected String getFormulaUrl(String latex, int fontPixelSize) {
            return null;
        }

        @Override
        protected Bitmap drawLabel(String label, int backgroundResourceId) {
            return null;
        }

        @Override
        protected void onClick(FElement element) {
        }
    }

    @Test
    public void wrapsAtTheWidthAndBreaksAtBrAndNewline() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        paint.setTextSize(TEXT_SIZE);
        // One pixel wider than "aaaa bbbb" measured and rounded up, so that text fits on one line
        // while " cccc" must wrap; the paint uses the view's text size so the widths agree.
        int width = (int) Math.ceil(paint.measureText("aaaa bbbb")) + 1;

        TestUbbView view = new TestUbbView(RuntimeEnvironment.getApplication());
        view.setTextSize(TEXT_SIZE);
        // Three paragraphs: words to wrap, x/y/z split by a [br] and a newline, and "ab" followed
        // by a blank of size 6.
        view.setUbb("[p]aaaa bbbb cccc[/p][p]x[br]y\nz[/p][p]ab[input=type:blank,size:6][/input][/p]");
        view.render(null);
        // Exact width with unbounded height, so only the width decides where lines wrap.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        List<FParagraph.Line> words = view.lines(0);
        assertEquals(2, words.size());
        assertEquals("aaaa bbbb", words.get(0).getText());
        assertEquals("cccc", words.get(1).getText());

        // The [br] and the newline each end a line, which leaves "y" alone on the middle line.
        List<FParagraph.Line> breaks = view.lines(1);
        assertEquals(3, breaks.size());
        assertEquals("y", breaks.get(1).getText());

        // the blank does not fit after "ab": drawing places its input at the start of line 2
        view.layout(0, 0, width, view.getMeasuredHeight());
        view.draw(new Canvas());
        assertEquals(2, view.lines(2).size());
        // The only blank in the document, so it is first in the blank list.
        FBlankText blank = view.getBlankList().get(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) blank.getLayoutParams();
        assertEquals(View.VISIBLE, blank.getVisibility());
        assertEquals((int) UbbConst.DEFAULT_INDENT_BEFORE, params.leftMargin);
    }
}
