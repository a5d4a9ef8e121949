/*
 * Breaks a paragraph's elements into lines and draws them. typeset must run before render: it
 * walks the children in order and places text tokens and object boxes as pieces through openLine,
 * addPiece, softBreak and hardBreak. It then gives each line its top and alignment offset and sets
 * bounds. render and resetFontColorIfNeed only read that result, so new children, a new width or a
 * new paint need another typeset. Fetched bitmaps stay in a map across typesets, and each finished
 * fetch calls the delegate's refresh.
 */
package com.vallenix.android.common.ubb.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.vallenix.android.common.data.UbbView.HighlightAreas;
import com.vallenix.android.common.ubb.UbbPosition;
import com.vallenix.android.common.ubb.UbbSelectorPair;
import com.vallenix.android.common.ubb.view.ClickableElement;
import com.vallenix.android.common.ubb.view.FUbbParagraphView.RenderDelegate;
import com.vallenix.android.common.ubb.view.FUbbParagraphView.TypesetDelegate;
import com.vallenix.android.common.util.L;
import com.vallenix.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A paragraph: its elements, and the lines typeset breaks them into.
 * <p>
 * Typesetting fills lines up to the wrapping width. Text breaks after spaces and around CJK
 * characters; a word longer than a line is cut; a space at a soft break is dropped. [br] and
 * '\n' end a line. Images, formulas, labels and blanks are boxes with the format's gap before
 * and after, standing on the text's descent line and scaled down to the width if wider. Lines
 * are lineSpace apart and aligned left, centre or right. When maxLines cuts the content, the
 * last line is shortened to hold the format's ellipsis plus lastLineIndentAfter.
 * <p>
 * Images and formulas are fetched from the urls the TypesetDelegate makes; until one arrives a
 * box of its given size (or one line high and wide) stands in, and on arrival the paragraph asks
 * for a new layout.
 */
public class FParagraph extends FElement {

    private static final String TAG = "FParagraph";

    private static final int ALIGN_CENTER = 1;
    private static final int ALIGN_RIGHT = 2;

    private static final int PLACEHOLDER_COLOR = Color.LTGRAY;

    private List<FElement> children = new ArrayList<FElement>();
    private int align;
    private float lineSpace;
    private int wrappingWidth;
    private Context context;

    // results of the last typeset
    private List<Line> lines = new ArrayList<Line>();
    private FRect bounds = new FRect(0, 0, 0, 0);
    /**
     * This is a copy of the caller's paint, so later changes to that paint don't reach the laid
     * out text; every text paint and the ellipsis start from it.
     */
    private Paint basePaint;
    /**
     * Positive height above the baseline of plain text. Together with baseDescent it is the least
     * height of every line, even an empty one.
     */
    private float baseAscent;
    private float baseDescent;
    /**
     * It is kept after typeset because render hides blanks and drawBlank places their inputs
     * through it. It stays null until the first typeset.
     */
    private TypesetDelegate typesetDelegate;

    // state while typesetting
    private FFormat format;
    private int maxLines;
    /**
     * Null means the next piece opens a new line; a line that is not null always holds at least
     * one piece.
     */
    private Line currentLine;
    /**
     * True from a soft break until the next piece is added, so a space that would start the
     * wrapped line is skipped.
     */
    private boolean softWrapped;
    /**
     * Set when content needs a line past maxLines. It stops the child loop and layoutText, and
     * triggers ellipsize.
     */
    private boolean truncated;

    // fetched bitmaps by url, and urls being fetched
    private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    /**
     * Urls with a request in flight, so each url is asked for at most once at a time.
     */
    private Set<String> pending = new HashSet<String>();

    public void setAlign(int align) {
        this.align = align;
    }

    public void addChild(FElement element) {
        children.add(element);
    }

    public FElement getLastChild() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    public List<FElement> getChildren() {
        return children;
    }

    public void setLineSpace(float lineSpace) {
        this.lineSpace = lineSpace;
    }

    public void setWrappingWidth(int wrappingWidth) {
        this.wrappingWidth = wrappingWidth;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public FRect getBounds() {
        return bounds;
    }

    public List<Line> getLines() {
        return lines;
    }

    public void typeset(Paint paint, TypesetDelegate delegate, int maxLines, FFormat format) {
        this.basePaint = new Paint(paint);
        this.typesetDelegate = delegate;
        this.format = format;
        this.maxLines = maxLines;
        Paint.FontMetrics fm = basePaint.getFontMetrics();
        // FontMetrics gives the ascent as a negative offset above the baseline, so it is negated
        // into a positive height.
        baseAscent = -fm.ascent;
        baseDescent = fm.descent;

        lines = new ArrayList<Line>();
        currentLine = null;
        softWrapped = false;
        truncated = false;

        for (FElement child : children) {
            if (truncated) {
                break;
            }
            if (child instanceof FText) {
                FText text = (FText) child;
                // textPaint makes a new Paint on each call, so every text or link element has its
                // own paint and appendText never joins two elements.
                layoutText(child, text.getContent(), textPaint(child, text.getFontStyle()));
            } else if (child instanceof FUrl) {
                FUrl url = (FUrl) child;
                layoutText(child, url.getContent(), textPaint(child, url.getFontStyle()));
            } else if (child instanceof FLineBreak) {
                hardBreak();
            } else if (child instanceof FImage) {
                FImage image = (FImage) child;
                layoutFetched(image, typesetDelegate.getImageUrl(image.getImageId(), image.getWidth(),
                        image.getHeight()), image.getWidth(), image.getHeight());
            } else if (child instanceof FFormula) {
                FFormula formula = (FFormula) child;
                float textSize = basePaint.getTextSize();
                // Example: width 2 at a 30px text size gives a 60px box, and the url carries the
                // size as 30.
                layoutFetched(formula, typesetDelegate.getFormulaUrl(formula.getLatex(), (int) textSize),
                        formula.getWidth() * textSize, formula.getHeight() * textSize);
            } else if (child instanceof FLabel) {
                Bitmap bitmap = delegate.drawLabel((FLabel) child);
                // A label with no bitmap takes no space.
                if (bitmap != null) {
                    layoutBox(child, bitmap, bitmap.getWidth(), bitmap.getHeight());
                }
            } else if (child instanceof FBlank) {
                // The width is the blank's size in widths of the digit 0, so size 5 with a 10px
                // "0" gives 50px; the height is that of a plain text line.
                float width = ((FBlank) child).getSize() * basePaint.measureText("0");
                layoutBox(child, null, width, baseAscent + baseDescent);
            }
        }
        currentLine = null;
        if (truncated) {
            ellipsize();
        }

        float top = 0;
        for (Line line : lines) {
            line.top = top;
            float free = Math.max(0, wrappingWidth - line.width);
            // Example: wrapping width 300 and a 200px line give offset 50 when centred and 100
            // when right aligned; a line wider than the width gets 0.
            line.offset = align == ALIGN_CENTER ? free / 2 : align == ALIGN_RIGHT ? free : 0;
            top += line.getHeight() + lineSpace;
        }
        float height = 0;
        if (!lines.isEmpty()) {
            Line last = lines.get(lines.size() - 1);
            height = last.top + last.getHeight();
        }
        bounds = new FRect(0, 0, wrappingWidth, height);
    }

    public void render(Canvas canvas, StringBuilder selected, HighlightAreas highlightAreas,
                       UbbPosition position, UbbSelectorPair selectorPair, boolean showSelect,
                       RenderDelegate renderDelegate) {
        Set<FElement> shownBlanks = new HashSet<FElement>();
        for (Line line : lines) {
            float baseline = line.top + line.ascent;
            for (Piece piece : line.pieces) {
                float x = line.offset + piece.x;
                if (piece.text != null) {
                    canvas.drawText(piece.text, x, baseline, piece.paint);
                } else if (piece.element instanceof FBlank) {
                    drawBlank(canvas, (FBlank) piece.element, piece, line, x, baseline);
                    shownBlanks.add(piece.element);
                } else {
                    drawBox(canvas, piece, x, baseline);
                }
                // The tap area spans the piece's full advance, gaps included, and the whole line
                // height. Nothing is registered without a renderDelegate.
                if (renderDelegate != null && (piece.element instanceof FUrl
                        || piece.element instanceof FImage || piece.element instanceof FFormula)) {
                    FRect rect = new FRect(x, line.top, x + piece.width, line.top + line.getHeight());
                    renderDelegate.registerClickableElement(new ClickableElement(piece.element, rect));
                }
            }
        }
        // blanks cut off by maxLines get no input
        if (typesetDelegate != null) {
            // typesetDelegate stays null until typeset has run once, so nothing is hidden before
            // that.
            for (FElement child : children) {
                if (child instanceof FBlank && !shownBlanks.contains(child)) {
                    typesetDelegate.getBlank(((FBlank) child).getBlankIndex()).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reads colours given as resources again (the theme may have changed) and repaints the laid
     * out text with them.
     */
    public void resetFontColorIfNeed() {
        for (Line line : lines) {
            for (Piece piece : line.pieces) {
                // The ellipsis piece has no element, so styleOf returns null and it keeps the base
                // colour.
                FFontStyle style = styleOf(piece.element);
                if (style != null && piece.paint != null) {
                    piece.paint.setColor(colorOf(piece.element, style));
                }
            }
        }
    }

    // ---- typesetting

    private void layoutText(FElement element, String s, Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        float ascent = -fm.ascent;
        float descent = fm.descent;
        int n = s.length();
        int i = 0;
        while (i < n && !truncated) {
            char c = s.charAt(i);
            if (c == '\n') {
                hardBreak();
                i++;
                continue;
            }
            // Carriage returns never show. A space that starts a line opened by a soft break is
            // dropped, but one after '\n' is kept.
            if (c == '\r' || (c == ' ' && currentLine == null && softWrapped)) {
                i++;
                continue;
            }
            int j = tokenEnd(s, i);
            float width = paint.measureText(s, i, j);
            if (width > room()) {
                // A space that does not fit ends the line and is used up, so it never starts the
                // next one.
                if (c == ' ') {
                    softBreak();
                    i = j;
                    continue;
                }
                // i is not advanced, so the same token is tried again on the fresh line, where the
                // room is the whole width.
                if (currentLine != null) {
                    softBreak();
                    continue;
                }
                // longer than a whole line: cut it
                int fit = paint.breakText(s, i, j, true, room(), null);
                j = i + Math.max(fit, 1);
                width = paint.measureText(s, i, j);
            }
            appendText(element, s.substring(i, j), paint, width, ascent, descent);
            i = j;
        }
    }

    /**
     * End of the token starting at i: a space and a CJK character are tokens of their own,
     * anything else runs to the next space, line break or CJK character.
     */
    private static int tokenEnd(String s, int i) {
        // Example: in "go home" the token at 0 ends at 2, the space at 2 ends at 3, and "home"
        // runs from 3 to 7.
        char c = s.charAt(i);
        if (c == ' ' || isCjk(c)) {
            return i + 1;
        }
        int j = i + 1;
        while (j < s.length()) {
            char d = s.charAt(j);
            if (d == ' ' || d == '\n' || d == '\r' || isCjk(d)) {
                break;
            }
            j++;
        }
        return j;
    }

    private static boolean isCjk(char c) {
        // Every character from U+2E80 up that is not half of a surrogate pair counts, so each one
        // is its own token and a line may break on either side of it.
        return c >= '\u2e80' && !Character.isSurrogate(c);
    }

    private void appendText(FElement element, String text, Paint paint, float width, float ascent,
                            float descent) {
        // Tokens of the same element on one line join a single piece, so a word and its trailing
        // spaces share one text.
        if (currentLine != null) {
            Piece last = currentLine.pieces.get(currentLine.pieces.size() - 1);
            if (last.element == element && last.paint == paint) {
                last.text += text;
                last.width += width;
                currentLine.width += width;
                return;
            }
        }
        Piece piece = new Piece(element, width, ascent, descent);
        piece.text = text;
        piece.paint = paint;
        addPiece(piece);
    }

    /**
     * An image or formula of the given size; without one, the size of its bitmap, or one line
     * high and wide until the bitmap arrives.
     */
    private void layoutFetched(FElement element, String url, float width, float height) {
        Bitmap bitmap = fetch(url);
        // If either size is 0 or less, both are replaced: by the bitmap's size if it is here, else
        // by a square one text line high, e.g. 19 by 19 for ascent 15 and descent 4.
        if (width <= 0 || height <= 0) {
            width = bitmap != null ? bitmap.getWidth() : baseAscent + baseDescent;
            height = bitmap != null ? bitmap.getHeight() : baseAscent + baseDescent;
        }
        layoutBox(element, bitmap, width, height);
    }

    private void layoutBox(FElement element, Bitmap bitmap, float width, float height) {
        float before = format.getIndentBefore();
        float after = format.getIndentAfter();
        float max = wrappingWidth - before - after;
        // An object wider than the width left after both gaps shrinks and keeps its aspect: width
        // 300 with gaps of 4 leaves 292, so 584 by 100 becomes 292 by 50.
        if (width > max && max > 0) {
            height = height * max / width;
            width = max;
        }
        // the box stands on the descent line of the text
        Piece piece = new Piece(element, before + width + after, height - baseDescent, baseDescent);
        piece.bitmap = bitmap;
        piece.gapBefore = before;
        piece.contentWidth = width;
        piece.contentHeight = height;
        // A box moves down only when the line already holds something; on a fresh line it is
        // placed even if it is wider than the room.
        if (piece.width > room() && currentLine != null) {
            softBreak();
        }
        addPiece(piece);
    }

    private float room() {
        return wrappingWidth - (currentLine == null ? 0 : currentLine.width);
    }

    private boolean openLine() {
        // Asking for a line past maxLines marks truncation instead of adding a line. A '\n' right
        // after the last allowed line does this too, and with maxLines 0 no line is ever made.
        if (lines.size() >= maxLines) {
            truncated = true;
            return false;
        }
        currentLine = new Line(baseAscent, baseDescent);
        lines.add(currentLine);
        return true;
    }

    private void addPiece(Piece piece) {
        if (currentLine == null && !openLine()) {
            return;
        }
        piece.x = currentLine.width;
        currentLine.add(piece);
        softWrapped = false;
    }

    /**
     * A forced line end; two in a row leave an empty line.
     */
    private void hardBreak() {
        // An open line is just closed. With none open, an empty line is added and closed, so
        // "a\n\nb" gives three lines.
        if (currentLine == null && !openLine()) {
            return;
        }
        currentLine = null;
        softWrapped = false;
    }

    /**
     * A line end because the next piece does not fit; trailing spaces are dropped.
     */
    private void softBreak() {
        if (currentLine != null) {
            Piece last = currentLine.pieces.get(currentLine.pieces.size() - 1);
            if (last.text != null) {
                // Example: "go  " at 30px becomes "go" at 20px and the line shrinks by 10; a piece
                // made only of spaces is removed.
                String trimmed = last.text.replaceAll(" +$", "");
                if (trimmed.length() == 0) {
                    currentLine.remove(last);
                } else if (trimmed.length() < last.text.length()) {
                    float width = last.paint.measureText(trimmed);
                    currentLine.width += width - last.width;
                    last.text = trimmed;
                    last.width = width;
                }
            }
        }
        currentLine = null;
        softWrapped = true;
    }

    /**
     * Shortens the last line so the ellipsis and lastLineIndentAfter fit after it.
     */
    private void ellipsize() {
        if (lines.isEmpty()) {
            return;
        }
        Line last = lines.get(lines.size() - 1);
        String ellipsis = format.getEllipsis();
        float ellipsisWidth = basePaint.measureText(ellipsis);
        // Example: width 300, ellipsis 20 and lastLineIndentAfter 10 leave 270 for the text.
        float limit = wrappingWidth - ellipsisWidth - format.getLastLineIndentAfter();
        while (last.width > limit && !last.pieces.isEmpty()) {
            Piece piece = last.pieces.get(last.pieces.size() - 1);
            float excess = last.width - limit;
            if (piece.text != null && piece.width > excess) {
                // A text piece longer than the excess is cut to what fits in its width minus the
                // excess. Example: a 290px line with a 50px last piece keeps what fits in 30px.
                int keep = piece.paint.breakText(piece.text, true, piece.width - excess, null);
                if (keep > 0) {
                    String kept = piece.text.substring(0, keep);
                    float width = piece.paint.measureText(kept);
                    last.width += width - piece.width;
                    piece.text = kept;
                    piece.width = width;
                    break;
                }
            }
            // Boxes, and text that would keep no character, are removed whole, and the loop goes
            // on with the piece before.
            last.remove(piece);
        }
        // An empty ellipsis still leaves the line shortened but adds no piece.
        if (ellipsis.length() > 0) {
            Piece piece = new Piece(null, ellipsisWidth, baseAscent, baseDescent);
            piece.text = ellipsis;
            piece.paint = basePaint;
            piece.x = last.width;
            last.add(piece);
        }
    }

    private Paint textPaint(FElement element, FFontStyle style) {
        Paint paint = new Paint(basePaint);
        int typefaceStyle = (style.isBold() ? Typeface.BOLD : 0) | (style.isItalic() ? Typeface.ITALIC : 0);
        if (typefaceStyle != 0) {
            Typeface typeface = Typeface.create(basePaint.getTypeface(), typefaceStyle);
            paint.setTypeface(typeface);
            // Styles the typeface lacks are faked. Example: asking for bold and italic from a font
            // that gives only bold leaves italic missing, so only the skew is set.
            int missing = typefaceStyle & ~(typeface == null ? 0 : typeface.getStyle());
            paint.setFakeBoldText((missing & Typeface.BOLD) != 0);
            paint.setTextSkewX((missing & Typeface.ITALIC) != 0 ? -0.25f : 0f);
        }
        paint.setUnderlineText(style.isUnderline() || element instanceof FUrl);
        paint.setColor(colorOf(element, style));
        return paint;
    }

    private int colorOf(FElement element, FFontStyle style) {
        // Links fall back to DEFAULT_URL_COLOR and other text to the base paint's colour when the
        // style sets none.
        int defaultColor = element instanceof FUrl ? UbbConst.DEFAULT_URL_COLOR : basePaint.getColor();
        return style.getColor(context, defaultColor);
    }

    private static FFontStyle styleOf(FElement element) {
        if (element instanceof FText) {
            return ((FText) element).getFontStyle();
        }
        if (element instanceof FUrl) {
            return ((FUrl) element).getFontStyle();
        }
        return null;
    }

    /**
     * The bitmap at url if it is here; otherwise starts fetching it (once) and returns null.
     * An arriving bitmap makes the paragraph typeset again.
     */
    private Bitmap fetch(final String url) {
        // A blank url starts no fetch; layoutFetched then sizes the box without a bitmap and
        // drawBox outlines it.
        if (StringUtils.isBlank(url)) {
            return null;
        }
        Bitmap bitmap = bitmaps.get(url);
        if (bitmap == null) {
            bitmap = UrlImageViewHelper.getCachedBitmap(url);
            if (bitmap != null) {
                bitmaps.put(url, bitmap);
            }
        }
        // Set.add returns false for a url already pending, so repeated typesets start only one
        // request.
        if (bitmap == null && pending.add(url)) {
            final TypesetDelegate delegate = typesetDelegate;
            UrlImageViewHelper.loadUrlDrawable(context, url, new UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView imageView, Bitmap loaded, String loadedUrl, boolean fromCache) {
                    // The url leaves pending even on failure, so a later typeset asks for it
                    // again.
                    pending.remove(url);
                    if (loaded == null) {
                        L.w(TAG, "failed to load " + url);
                        return;
                    }
                    bitmaps.put(url, loaded);
                    // This is the delegate captured when the request began; the next typeset finds
                    // the bitmap in the map.
                    delegate.refresh(true);
                }
            });
        }
        return bitmap;
    }

    // ---- drawing

    private void drawBox(Canvas canvas, Piece piece, float x, float baseline) {
        float left = x + piece.gapBefore;
        // The bottom sits on the base descent line, matching the ascent and descent layoutBox gave
        // the piece, and the content starts after gapBefore.
        float bottom = baseline + baseDescent;
        RectF dst = new RectF(left, bottom - piece.contentHeight, left + piece.contentWidth, bottom);
        if (piece.bitmap != null) {
            canvas.drawBitmap(piece.bitmap, null, dst, basePaint);
        } else {
            Paint paint = new Paint(basePaint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(PLACEHOLDER_COLOR);
            canvas.drawRect(dst, paint);
        }
    }

    /**
     * Underlines the blank and places its input over it, in the coordinates of the view that
     * holds all paragraphs; the input also covers the line space around the line.
     */
    private void drawBlank(Canvas canvas, FBlank blank, Piece piece, Line line, float x, float baseline) {
        float left = x + piece.gapBefore;
        float y = baseline + baseDescent / 2;
        canvas.drawLine(left, y, left + piece.contentWidth, y, basePaint);

        FBlankText view = typesetDelegate.getBlank(blank.getBlankIndex());
        int space = typesetDelegate.getLineSpace();
        int leftMargin = (int) left;
        // Example: topOffset 10, line top 40 and line space 8 give topMargin 46 and a height of
        // the line height plus 8, which centres the input on the line.
        int topMargin = (int) (typesetDelegate.getTopOffset() + line.top) - space / 2;
        int width = (int) piece.contentWidth;
        int height = (int) line.getHeight() + space;
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // only on a change: setLayoutParams lays out and draws again
        if (margins.leftMargin != leftMargin || margins.topMargin != topMargin
                || margins.width != width || margins.height != height) {
            margins.leftMargin = leftMargin;
            margins.topMargin = topMargin;
            margins.width = width;
            margins.height = height;
            view.setLayoutParams(margins);
        }
        // both no-ops when unchanged
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, basePaint.getTextSize());
        view.setVisibility(View.VISIBLE);
    }

    /**
     * One typeset line.
     */
    public static class Line {
        private List<Piece> pieces = new ArrayList<Piece>();
        private float minAscent;
        private float minDescent;
        private float ascent;
        private float descent;
        private float width;
        private float top;
        private float offset; // from alignment

        Line(float ascent, float descent) {
            // The base text metrics are the floor, so an emptied line falls back to them and never
            // lower.
            this.minAscent = ascent;
            this.minDescent = descent;
            this.ascent = ascent;
            this.descent = descent;
        }

        float getHeight() {
            return ascent + descent;
        }

        /**
         * The text on this line; objects count as nothing.
         */
        public String getText() {
            StringBuilder sb = new StringBuilder();
            for (Piece piece : pieces) {
                if (piece.text != null) {
                    sb.append(piece.text);
                }
            }
            return sb.toString();
        }

        void add(Piece piece) {
            // The width adds each advance, and ascent and descent take the tallest piece, so only
            // remove has to recount.
            pieces.add(piece);
            width += piece.width;
            ascent = Math.max(ascent, piece.ascent);
            descent = Math.max(descent, piece.descent);
        }

        void remove(Piece piece) {
            pieces.remove(piece);
            width -= piece.width;
            // These are recounted over the remaining pieces because the removed one may have been
            // the tallest. The other pieces keep their x, and every caller removes only the last
            // piece.
            ascent = minAscent;
            descent = minDescent;
            for (Piece p : pieces) {
                ascent = Math.max(ascent, p.ascent);
                descent = Math.max(descent, p.descent);
            }
        }
    }

    /**
     * A part of one element placed on a line: a text run, or a box (image, formula, label,
     * blank). An ellipsis is a text piece with no element.
     */
    private static class Piece {
        FElement element;
        String text;
        Paint paint;
        Bitmap bitmap;
        float x; // from the line's start
        float width; // advance, gaps included
        float gapBefore;
        float contentWidth;
        float contentHeight;
        float ascent;
        float descent;

        Piece(FElement element, float width, float ascent, float descent) {
            this.element = element;
            this.width = width;
            this.ascent = ascent;
            this.descent = descent;
        }
    }
}
