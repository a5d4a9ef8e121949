/*
 * Parses a UBB markup string and builds one FUbbParagraphView per paragraph inside a vertical
 * LinearLayout, plus one hidden FBlankText per blank. Subclasses supply image and formula URLs,
 * label bitmaps and click handling. A single shared delegate records each paragraph's line count
 * so the maxLines budget carries across paragraphs, and it computes top offsets from the laid-out
 * child heights. Setters only store values; render must be called after setUbb and the style
 * setters for them to take effect.
 */
package com.vallenix.android.common.ubb.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.widget.LinearLayout;

import com.vallenix.android.common.R;
import com.vallenix.android.common.data.UbbView.HighlightAreas;
import com.vallenix.android.common.theme.ThemeUtils;
import com.vallenix.android.common.ubb.UbbScanner;
import com.vallenix.android.common.ubb.UbbTagBalancer;
import com.vallenix.android.common.ubb.parser.UbbParser;
import com.vallenix.android.common.ubb.renderer.FBlankText;
import com.vallenix.android.common.ubb.renderer.FDocument;
import com.vallenix.android.common.ubb.renderer.FElement;
import com.vallenix.android.common.ubb.renderer.FFormat;
import com.vallenix.android.common.ubb.renderer.FFormula;
import com.vallenix.android.common.ubb.renderer.FLabel;
import com.vallenix.android.common.ubb.renderer.FParagraph;
import com.vallenix.android.common.ubb.renderer.UbbConst;
import com.vallenix.android.common.ui.container.FbFrameLayout;
import com.vallenix.android.common.util.IOUtils;
import com.vallenix.android.common.util.L;
import com.vallenix.android.common.util.StringUtils;
import com.vallenix.android.common.util.UIUtils;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public abstract class FUbbView extends FbFrameLayout {
    /**
     * Replaced on every render; child i is the view for paragraph i, which getTopOffset relies on.
     */
    protected LinearLayout paper;
    private int textColorId;
    private float textSize = UIUtils.sp2pix(16);
    private float lineSpace = 0f;

    /**
     * The default leaves the line budget effectively unlimited.
     */
    private int maxLines = Integer.MAX_VALUE;
    private String ellipsis = "...";

    private float indentBefore = UbbConst.DEFAULT_INDENT_BEFORE;

    private float lastLineIndentAfter = 0f;

    private float indentAfter = UbbConst.DEFAULT_INDENT_AFTER;

    /**
     * Shared by every paragraph view of this instance, so lineCounts is keyed by paragraph index.
     */
    private FUbbParagraphView.UbbParagraphDelegate delegate = new FUbbParagraphView.UbbParagraphDelegate() {
        private SparseIntArray lineCounts = new SparseIntArray();

        @Override
        public void registerLineCount(int index, int lineCount) {
            // put overwrites any earlier count for the index, so a re-typeset replaces rather than
            // adds.
            lineCounts.put(index, lineCount);
        }

        @Override
        public int getRemainingLineCount(int index) {
            // Subtracts the counts of paragraphs before index; paragraphs not yet registered (-1)
            // count as zero. E.g. maxLines 10 with counts 4 and 3 gives 3 for index 2.
            int remainingLineCount = maxLines;
            for (int i = 0; i < index; i++) {
                int exist = lineCounts.get(i, -1);
                if (exist != -1) {
                    remainingLineCount -= exist;
                }
            }
            return remainingLineCount;
        }

        @Override
        public String getImageUrl(String contentId, int width, int height) {
            return FUbbView.this.getImageUrl(contentId, width, height);
        }

        @Override
        public String getFormulaUrl(String latex, int fontPixelSize) {
            return FUbbView.this.getFormulaUrl(latex, fontPixelSize);
        }

        @Override
        public Bitmap drawLabel(FLabel label) {
            return FUbbView.this.drawLabel(label.getLabel(), label.getBackgroundResourceId());
        }

        @Override
        public FBlankText getBlank(int blankIndex) {
            // blankIndex must be below the number of blanks from the last parse, or List.get
            // throws IndexOutOfBoundsException.
            return blankList.get(blankIndex);
        }

        @Override
        public int getTopOffset(int index) {
            // Adds line space plus child height for each earlier paragraph, e.g. lineSpace 8 with
            // heights 100 and 50 gives 166 for index 2. Before layout, getHeight is 0, so only
            // line space adds up.
            int offset = 0;
            for (int i = 0; i < index; i++) {
                offset += FUbbView.this.getLineSpace() + paper.getChildAt(i).getHeight();
            }
            return offset;
        }

        @Override
        public void onClick(FElement element) {
            FUbbView.this.onClick(element);
        }
    };

    private String ubb;
    private List<String> latexList;
    protected List<FBlankText> blankList;

    public FUbbView(Context context) {
        super(context);
        init(null);
    }

    public FUbbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public FUbbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            // The styleable gives color, size and line space; a missing color stays 0, which
            // innerRender treats as black.
            TypedArray a = getContext().getTheme().obtainStyledAttributes(
                    attrs, R.styleable.UbbView, 0, 0
            );
            // The UbbView styleable gives color, size and line space. Size defaults to text_large.
            textColorId = a.getResourceId(R.styleable.UbbView_ubvColor, 0);
            textSize = a.getDimension(R.styleable.UbbView_ubvFontSize, getResources().getDimension(R.dimen.text_large));
            lineSpace = a.getDimension(R.styleable.UbbView_ubvLineSpace, 0);
            a.recycle();
        }
        // ubb is still null while the constructor runs, so this call builds nothing.
        render(null);
    }

    public void render(HighlightAreas highlightAreas) {
        // Null or blank markup leaves the existing child views as they are.
        if (StringUtils.isNotBlank(ubb)) {
            Reader in = null;
            try {
                in = new StringReader(ubb);
                // Scanner events pass through the balancer to the parser; the handlers must be
                // wired before scan is called.
                UbbScanner scanner = new UbbScanner();
                UbbTagBalancer balancer = new UbbTagBalancer();
                UbbParser parser = new UbbParser();
                balancer.setHandler(parser);
                scanner.setHandler(balancer);
                scanner.scan(in);
                FDocument fDocument = parser.getDocument();
                initLatexList(fDocument);
                innerRender(fDocument, parser.getBlankCount(), highlightAreas);
            } catch (Exception e) {
                L.e("ubb", "parse ubb failed", e);
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
    }

    private void initLatexList(FDocument fDocument) {
        latexList = new ArrayList<String>();
        // Only direct children of each paragraph are checked, so formulas are collected in
        // document order.
        for (FParagraph fParagraph : fDocument.getParagraphs()) {
            for (FElement fElement : fParagraph.getChildren()) {
                if (fElement instanceof FFormula) {
                    FFormula fFormula = (FFormula) fElement;
                    latexList.add(fFormula.getLatex());
                }
            }
        }
    }

    private void innerRender(FDocument fDocument, int blankCount, HighlightAreas highlightAreas) {
        // Drops the previous paper and the previous blank views together.
        this.removeAllViews();

        paper = new LinearLayout(getContext());
        paper.setOrientation(LinearLayout.VERTICAL);
        this.addView(paper, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // One FFormat instance is shared by all paragraph views.
        FFormat format = new FFormat();
        format.setEllipsis(ellipsis);
        format.setLastLineIndentAfter(lastLineIndentAfter);
        format.setIndentBefore(indentBefore);
        format.setIndentAfter(indentAfter);
        for (int i = 0; i < fDocument.getParagraphs().size(); i++) {
            FUbbParagraphView paragraphView = new FUbbParagraphView(getContext(), highlightAreas);
            paragraphView.setLineSpace(lineSpace);
            paragraphView.setTextSize(textSize);
            // Resource id 0 means no color was given, so black is used; otherwise the theme
            // resolves the id.
            final int textColor = textColorId == 0 ? Color.BLACK : ThemeUtils.processColor(getContext(), textColorId);
            paragraphView.setTextColor(textColor);
            paragraphView.setFormat(format);
            paragraphView.setParagraph(fDocument.getParagraphs().get(i));
            paragraphView.setIndex(i);
            paragraphView.setDelegate(delegate);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Every paragraph after the first gets a top margin of one line space.
            if (i > 0) {
                layoutParams.setMargins(0, (int) lineSpace, 0, 0);
            }
            paper.addView(paragraphView, layoutParams);
        }
        // Blank views are added to this frame rather than paper, start GONE, and only the last is
        // marked with setLast.
        blankList = new ArrayList<FBlankText>(blankCount);
        for (int i = 0; i < blankCount; i++) {
            FBlankText fBlankText = new FBlankText(getContext());
            if (i == blankCount - 1) {
                fBlankText.setLast();
            }
            fBlankText.setVisibility(GONE);
            blankList.add(fBlankText);
            this.addView(fBlankText);
        }
    }

    public void setTextColorId(int textColorId) {
        this.textColorId = textColorId;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getLineSpace() {
        return lineSpace;
    }

    public void setLineSpace(float lineSpace) {
        this.lineSpace = lineSpace;
    }

    public String getUbb() {
        return ubb;
    }

    public void setUbb(String ubb) {
        this.ubb = ubb;
    }

    public List<String> getLatexList() {
        return latexList;
    }

    public List<FBlankText> getBlankList() {
        return blankList;

    }

    /**
     * Subclasses map an image content id and target size to a URL for the typesetter.
     */
    protected abstract String getImageUrl(String contentId, int width, int height);

    protected abstract String getFormulaUrl(String latex, int fontPixelSize);

    /**
     * Receives the label text and background resource id pulled from an FLabel.
     */
    protected abstract Bitmap drawLabel(String label, int backgroundResourceId);

    protected abstract void onClick(FElement element);
}
