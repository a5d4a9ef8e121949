/*
 * Builds an FDocument from IUbbHandler callbacks; startDocument must run first, because it creates
 * the document and puts the default style on the style stack. A paragraph tag pushes an
 * FParagraph, and inline tags act only on the paragraph on top. Text gathers in sb until a tag
 * flushes it as an FText carrying the current style. Style tags push a modified clone of the
 * current style and pop it when they close.
 */
package com.vallenix.android.common.ubb.parser;

import android.graphics.Color;
import android.util.Pair;

import com.vallenix.android.common.ubb.IUbbHandler;
import com.vallenix.android.common.ubb.UbbTags;
import com.vallenix.android.common.ubb.UbbUtils;
import com.vallenix.android.common.ubb.renderer.FBlank;
import com.vallenix.android.common.ubb.renderer.FDocument;
import com.vallenix.android.common.ubb.renderer.FElement;
import com.vallenix.android.common.ubb.renderer.FFontStyle;
import com.vallenix.android.common.ubb.renderer.FFormula;
import com.vallenix.android.common.ubb.renderer.FImage;
import com.vallenix.android.common.ubb.renderer.FLabel;
import com.vallenix.android.common.ubb.renderer.FLineBreak;
import com.vallenix.android.common.ubb.renderer.FParagraph;
import com.vallenix.android.common.ubb.renderer.FText;
import com.vallenix.android.common.ubb.renderer.FUrl;
import com.vallenix.android.common.ubb.renderer.UbbConst;
import com.vallenix.android.common.util.L;
import com.vallenix.android.common.util.NumberUtils;
import com.vallenix.android.common.util.StringUtils;

import java.util.Stack;
import java.util.logging.Logger;

public class UbbParser implements IUbbHandler {
	private final static Logger LOG = Logger.getLogger(UbbParser.class.getName());

	private static final String ALIGN_PREFIX = "align:";
	

	private FDocument doc;

	/**
	 * Only P pushes here, so inline tags are accepted only while a paragraph is open.
	 */
	private Stack<FElement> stack; // para
	private Stack<FFontStyle> styleStack;
	/**
	 * Pending text that has not yet become an FText or been taken by a closing url, img, tex,
	 * label or input tag.
	 */
	private StringBuilder sb;
	
	/**
	 * Index for the next FBlank, counting from 0 for a new parser.
	 */
	private int blankCount = 0;

	public UbbParser() {
		stack = new Stack<FElement>();
		styleStack = new Stack<FFontStyle>();
		sb = new StringBuilder();
	}

	@Override
	public void startDocument() {
		doc = new FDocument();
		styleStack.push(FFontStyle.getDefaultStyle());
	}

	@Override
	public void endDocument() {
		if (!stack.empty()) {
			return;
		}
	}

	public FDocument getDocument() {
		return doc;
	}

	@Override
	public void startElement(String nsUri, int type, String value) {
		// Other tags that are not inline, such as ul, ol and li, are ignored. Inline tags outside
		// a paragraph are logged and dropped.
		if (type == UbbTags.P) {
			FParagraph p = new FParagraph();
			p.setAlign(parseAlign(value));
			stack.push(p);
		} else if (UbbTags.isInline(type)) {
			if (stack.empty() || !(stack.peek() instanceof FParagraph)) {
				LOG.info("Can't put an inline block into an element other than FParagraph");
			} else {
				FParagraph p = (FParagraph)stack.peek();
				startInlineElement(type, value, p);
			}
		}
	}

	private void startInlineElement(int type, String value, FParagraph p) {
		// Flushing first gives the text before the tag the style that was in effect before it.
		appendReservedText(p);
		// The style is cloned so that changing it never alters the parent entry still on
		// styleStack.
		FFontStyle style = getCurrentStyle().clone();
		if (type == UbbTags.B) {
			style.setBold(true);
			styleStack.push(style);
		} else if (type == UbbTags.I) {
			style.setItalic(true);
			styleStack.push(style);
		} else if (type == UbbTags.U) {
			style.setUnderline(true);
			styleStack.push(style);
		} else if (type == UbbTags.EM) {
			// A value like "@123" is a color resource id. Otherwise the value is read as a color,
			// and a blank or unreadable one falls back to UbbConst.DEFAULT_EM_COLOR.
			int colorResId = parseColorResId(value);
			if (colorResId == 0) {
				int color = parseColor(value, UbbConst.DEFAULT_EM_COLOR);
				style.setColor(color);
			} else {
				style.setColorResId(colorResId);
			}
			styleStack.push(style);
		} else if (type == UbbTags.BR) {
			p.addChild(new FLineBreak());
		} else if (type == UbbTags.URL) {
			// Url, img, tex and label elements are added empty here. endInlineElement fills each
			// one from the text gathered up to its closing tag, finding it as the paragraph's last
			// child.
			FUrl url = new FUrl();
			url.setUrl(value);
			p.addChild(url);
		} else if (type == UbbTags.IMG) {
			int width = 0, height = 0;
			if(StringUtils.isNotBlank(value)){
				Pair<Integer, Integer> pair = UbbUtils.parseImageSize(value);
				width = pair.first;
				height = pair.second;
			}
			
			p.addChild(new FImage(null, width, height));
		} else if (type == UbbTags.TEX) {
			
			float width = 0, height = 0;
			
			if (StringUtils.isNotBlank(value)) {
				Pair<Float, Float> pair = UbbUtils.parseFormulaSize(value);
				width = pair.first;
				height = pair.second;
			}
			
			p.addChild(new FFormula(null, width, height));
		} else if (type == UbbTags.SIZE) {
			// the style is unchanged, but the closing tag pops it
			styleStack.push(style);
		} else if (type == UbbTags.COLOR) {
			// As with SIZE, the value is not applied; the push keeps the pop in endInlineElement
			// balanced.
			styleStack.push(style);
		} else if (type == UbbTags.LABEL) {
			int resId = NumberUtils.toInt(value, 0);
			p.addChild(new FLabel(resId));
		} else if (type == UbbTags.INPUT) {
			Pair<Integer, Integer> pair = UbbUtils.parseInput(value);
			// Only blank inputs produce an element, numbered in order of appearance.
			if (pair.first == UbbUtils.INPUT_TYPE_BLANK) {
				p.addChild(new FBlank(blankCount++, pair.second));
			}
		} 
	}
	
	private int parseColorResId(String colorResId) {
		if (StringUtils.isBlank(colorResId)) {
			return 0;
		}
		try {
			if (colorResId.length() > 1 && colorResId.startsWith("@")) {
				return Integer.parseInt(colorResId.substring(1));
			}
		} catch(Exception e) {
			L.d(this, "colorResId: " + colorResId);
		}
		return 0;
	}
	
	private int parseColor(String color, int defaultColor) {
		if (StringUtils.isBlank(color)) {
			return defaultColor;
		}
		try {
			// [em]FF0000[/em]
			if (color.length() == 6 && !color.startsWith("#")) {
				color = '#' + color;
			}
			return Color.parseColor(color);
		} catch (Exception e) {
			return defaultColor;
		}
	}
	
	private int parseAlign(String align) {
		// Maps a blank value or "align:left" to 0, "align:center" or "align:centre" to 1, and
		// "align:right" to 2. Matching is exact and case-sensitive, so "align:Right" gives 0.
		if (StringUtils.isBlank(align) || align.equals(ALIGN_PREFIX + "left")) {
			return 0;
		}
		if (align.equals(ALIGN_PREFIX + "center") || align.equals(ALIGN_PREFIX + "centre")) {
			return 1;
		}
		if (align.equals(ALIGN_PREFIX + "right")) {
			return 2;
		}
		return 0;
	}

	private void endInlineElement(int type, FParagraph p) {
		if (type == UbbTags.B || type == UbbTags.I || type == UbbTags.U
				|| type == UbbTags.EM || type == UbbTags.SIZE
				|| type == UbbTags.COLOR) {

			// Flushing before the pop gives the enclosed text the style that is being closed.
			appendReservedText(p);
			styleStack.pop();
		} else if (type == UbbTags.BR) {
		} else if (type == UbbTags.URL) {
			// The inner text becomes the url's content. The url takes the style around it, since
			// opening a url pushes no style.
			String content = sb.toString();
			this.sb = new StringBuilder();
			FUrl url = (FUrl) p.getLastChild();
			url.setContent(content);
			url.setFontStyle(this.getCurrentStyle().clone());
		} else if (type == UbbTags.IMG) {
			String imageId = sb.toString();
			// Resetting sb keeps the inner text out of the next FText.
			this.sb = new StringBuilder();
			FImage image = (FImage) p.getLastChild();
			image.setImageId(imageId);
		} else if (type == UbbTags.TEX) {
			String latex = sb.toString();
			this.sb = new StringBuilder();
			FFormula formula = (FFormula) p.getLastChild();
			formula.setLatex(latex);
		} else if (type == UbbTags.LABEL) {
			String label = sb.toString();
			this.sb = new StringBuilder();
			FLabel fLabel = (FLabel) p.getLastChild();
			fLabel.setLabel(label);
		} else if (type == UbbTags.INPUT) {
			// the input's content is discarded
			sb = new StringBuilder();
		}
	}

	private void appendReservedText(FParagraph p) {
		if (sb.length() > 0) {
			FText text = new FText();
			// Skipping an empty sb means no empty FText is made, for example between two adjacent
			// tags.
			text.setFontStyle(getCurrentStyle().clone());
			text.appendContent(sb.toString());
			p.addChild(text);
			sb = new StringBuilder();
		}
	}

	private FFontStyle getCurrentStyle() {
		// Falls back to the default style when the stack is empty, as it is before startDocument.
		return styleStack.empty() ? FFontStyle.getDefaultStyle() : styleStack
				.peek();
	}

	@Override
	public void endElement(String nsUri, int type) {
		if (type == UbbTags.P || UbbTags.isInline(type)) {
			if (stack.empty() || !(stack.peek() instanceof FParagraph)) {
				LOG.info("can't find open p when closing p");
			} else {
				if (type == UbbTags.P) {
					// Text left after the last inline tag is flushed before the paragraph joins
					// the document.
					FParagraph p = (FParagraph) stack.pop();
					appendReservedText(p);
					doc.addParagraph(p);
				} else {
					FParagraph p = (FParagraph)stack.peek();
					endInlineElement(type, p);
				}
			}
		}
	}

	@Override
	public void text(char[] ch, int offset, int length) {
		// Text may come in several calls, and each chunk is appended to the pending buffer.
		sb.append(new String(ch, offset, length));
	}

	public int getBlankCount() {
		return blankCount;
	}
	
}
