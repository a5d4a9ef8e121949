/*
 * Lays out and draws a single paragraph of a parsed UBB document, along with its selection handles
 * and tappable elements. onMeasure typesets the paragraph to the offered width, limited to the
 * lines the delegate says remain, caches the bounds and reports the resulting line count back.
 * onDraw renders the paragraph, rebuilding the clickable list through the RenderDelegate, and
 * onTouchEvent hit-tests that list. The TypesetDelegate passes resource lookups on to the
 * UbbParagraphDelegate and turns refresh requests into a relayout or a redraw. The paragraph and
 * the delegate must be set before the first measure with a non-zero width, because onMeasure
 * dereferences both without checks.
 */
package com.vallenix.android.common.ubb.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.vallenix.android.common.data.UbbView.HighlightAreas;
import com.vallenix.android.common.ubb.UbbPosition;
import com.vallenix.android.common.ubb.UbbSelectorPair;
import com.vallenix.android.common.ubb.renderer.FBlankText;
import com.vallenix.android.common.ubb.renderer.FElement;
import com.vallenix.android.common.ubb.renderer.FFormat;
import com.vallenix.android.common.ubb.renderer.FLabel;
import com.vallenix.android.common.ubb.renderer.FParagraph;
import com.vallenix.android.common.ubb.renderer.FRect;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘制单个UBB段落的View.
 */
public class FUbbParagraphView extends View {
    /**
     * Host that supplies the line budget, resource lookups and click handling; all paragraph views
     * of one host share it.
     */
    private UbbParagraphDelegate delegate;
    private FParagraph paragraph;
    private float textSize;
    private float lineSpace;
    private int textColor;
    /**
     * Position of this paragraph in the host. It is the key for line counts, top offset, selector
     * rendering and the UbbPosition.
     */
    private int index;
    private FFormat format;
    /**
     * Cached typeset result. Null forces a new typeset on the next measure; it is cleared by text
     * size or line space changes and by refresh(true).
     */
    private FRect bounds;

    private Paint defaultPaint;

    //可点击的元素
    private List<ClickableElement> clickableElements = new ArrayList<ClickableElement>();

    //紀錄之前onMeasure時的寬度，如果不同，需要重新typeset.
    private int lastWidth;

    private UbbSelectorPair ubbSelectorPair;
    private boolean showSelect;

    private HighlightAreas highlightAreas;

    /**
     * Cleared at the start of every draw and then filled by the paragraph's render with the
     * currently selected text.
     */
    private StringBuilder selectedStringBuilder;

    /**
     * Both become true after the first draw; only beenDraw can be reset from outside.
     */
    private boolean drawn;
    private boolean beenDraw;
    //typeset的delegate
    private TypesetDelegate typesetDelegate = new TypesetDelegate() {

        @Override
        public void refresh(boolean layout) {
            // A layout refresh drops the cached bounds so the next onMeasure re-typesets even when
            // the width is unchanged; otherwise the view only redraws.
            if (layout) {
                bounds = null;
                FUbbParagraphView.this.requestLayout();
            } else {
                FUbbParagraphView.this.invalidate();
            }
        }

        @Override
        public String getImageUrl(String contentId, int width, int height) {
            return delegate.getImageUrl(contentId, width, height);
        }

        @Override
        public String getFormulaUrl(String latex, int fontPixelSize) {
            return delegate.getFormulaUrl(latex, fontPixelSize);
        }

        @Override
        public Bitmap drawLabel(FLabel label) {
            return delegate.drawLabel(label);
        }

        @Override
        public FBlankText getBlank(int blankIndex) {
            return delegate.getBlank(blankIndex);
        }

        @Override
        public int getTopOffset() {
            // Passes this paragraph's index so the host can add up the heights of the paragraphs
            // above it.
            return delegate.getTopOffset(index);
        }

        @Override
        public int getLineSpace() {
            return (int) FUbbParagraphView.this.getLineSpace();
        }
    };

    private RenderDelegate renderDelegate = new RenderDelegate() {

        @Override
        public void registerClickableElement(ClickableElement clickableElement) {
            // Filled during render; onDraw clears the list first, so touches only hit elements
            // from the latest draw.
            clickableElements.add(clickableElement);
        }
    };

    public FUbbParagraphView(Context context, HighlightAreas highlightAreas) {
        super(context);
        this.highlightAreas = highlightAreas;
        defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        drawn = false;
        beenDraw = false;
    }

    public FParagraph getParagraph() {
        return paragraph;
    }

    public void setParagraph(FParagraph paragraph) {
        this.paragraph = paragraph;
    }

    public UbbParagraphDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(UbbParagraphDelegate delegate) {
        this.delegate = delegate;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        // Bounds are dropped only on a real change, which avoids a needless re-typeset when the
        // same size is set again.
        if (this.textSize != textSize) {
            bounds = null;
        }
        this.textSize = textSize;
    }

    public float getLineSpace() {
        return lineSpace;
    }

    public void setLineSpace(float lineSpace) {
        if (this.lineSpace != lineSpace) {
            bounds = null;
        }
        this.lineSpace = lineSpace;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public FFormat getFormat() {
        return format;
    }

    public void setFormat(FFormat format) {
        this.format = format;
    }

    public UbbSelectorPair getUbbSelectorPair() {
        return ubbSelectorPair;
    }

    public void setUbbSelectorPair(UbbSelectorPair ubbSelectorPair) {
        this.ubbSelectorPair = ubbSelectorPair;
    }

    public void setShowSelect(boolean showSelect) {
        this.showSelect = showSelect;
    }

    public void setSelectedStringBuilder(StringBuilder selectedStringBuilder) {
        this.selectedStringBuilder = selectedStringBuilder;
    }

    public void setHighlightAreas(HighlightAreas highlightAreas) {
        this.highlightAreas = highlightAreas;
    }

    public boolean isDrawn() {
        return drawn;
    }

    public boolean isBeenDraw() {
        return beenDraw;
    }

    public void setBeenDraw(boolean beenDraw) {
        this.beenDraw = beenDraw;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Without a width nothing can be wrapped, so the default View measurement is used and no
        // typeset happens.
        if (widthSize == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int remainingLineCount = delegate.getRemainingLineCount(getIndex());
        // Zero means earlier paragraphs used up the host's line limit, e.g. maxLines 5 with
        // paragraphs 0 and 1 at 3 and 2 lines leaves 0 for paragraph 2; it is then measured by
        // default and never typeset.
        if (remainingLineCount == 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        //判斷是否需要更新paragraph.
        if (bounds == null || widthSize != lastWidth) {
            // The paint is reconfigured on each typeset so the current size and color feed the
            // line breaking.
            defaultPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            defaultPaint.setTextSize(textSize);
            defaultPaint.setColor(textColor);
            paragraph.setLineSpace(lineSpace);
            paragraph.setWrappingWidth(widthSize);
            paragraph.setContext(getContext());
            paragraph.typeset(defaultPaint, typesetDelegate, remainingLineCount, format);
            bounds = paragraph.getBounds();
            lastWidth = widthSize;
            // Reports the actual line count so later paragraphs get the reduced budget.
            delegate.registerLineCount(getIndex(), paragraph.getLines().size());
        }
        // Height is forced exactly to the typeset height plus one line space, e.g. 120 + 8 gives
        // 128 px; the width keeps its original mode.
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(widthSize, widthMode),
                MeasureSpec.makeMeasureSpec((int) (bounds.getHeight() + lineSpace), MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clickableElements.clear();
        UbbPosition ubbPosition = new UbbPosition();
        ubbPosition.setfParagraphIndex(index);
        if (selectedStringBuilder != null) {
            selectedStringBuilder.delete(0, selectedStringBuilder.length());
        }

        paragraph.render(canvas, selectedStringBuilder, highlightAreas, ubbPosition, ubbSelectorPair, showSelect, renderDelegate);

        // Drawn after the paragraph so the selection handles appear above the text.
        if (ubbSelectorPair != null && ubbSelectorPair.getSelectState() != UbbSelectorPair.SelectState.HIDE) {
            ubbSelectorPair.render(canvas, getIndex(), showSelect);
        }

        drawn = true;
        beenDraw = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // The first element whose bounds contain the point takes the event. true is returned even
        // when the element does not consume it, so View's own handling is skipped; onClick fires
        // only on consumption.
        for (ClickableElement clickableElement : clickableElements) {
            if (clickableElement.getBounds().contains(x, y)) {
                boolean consume = clickableElement.onTouchEvent(event);
                if (consume) {
                    delegate.onClick(clickableElement.getElement());
                }
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    public void resetFontColorIfNeed() {
        paragraph.resetFontColorIfNeed();
    }

    public interface UbbParagraphDelegate {
        public void registerLineCount(int index, int lineCount);

        public int getRemainingLineCount(int index);

        public String getImageUrl(String contentId, int width, int height);

        public String getFormulaUrl(String latex, int fontPixelSize);

        public Bitmap drawLabel(FLabel label);

        public FBlankText getBlank(int blankIndex);

        int getTopOffset(int index);

        void onClick(FElement element);
    }

    public interface TypesetDelegate {
        public void refresh(boolean layout);

        String getImageUrl(String contentId, int width, int height);

        String getFormulaUrl(String latex, int fontPixelSize);

        Bitmap drawLabel(FLabel label);

        FBlankText getBlank(int blankIndex);

        int getTopOffset();

        int getLineSpace();
    }

    public interface RenderDelegate {
        void registerClickableElement(ClickableElement clickableElement);
    }
}
