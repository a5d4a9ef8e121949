/*
 * Each test feeds one UBB string through a scanner, a tag balancer and a parser wired in a chain.
 * It then checks the resulting FDocument: how many paragraphs it has, how many children each
 * paragraph holds, and each FText's content and bold and italic flags.
 */
package com.vallenix.android.common.ubb;

import com.vallenix.android.common.ubb.parser.UbbParser;
import com.vallenix.android.common.ubb.renderer.FDocument;
import com.vallenix.android.common.ubb.renderer.FElement;
import com.vallenix.android.common.ubb.renderer.FParagraph;
import com.vallenix.android.common.ubb.renderer.FText;
import com.vallenix.android.common.ubb.renderer.FUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Scanner → balancer → parser, as FUbbView chains them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UbbTestApplication.class)
public class UbbParserTest {

    private static FDocument parse(String ubb) throws IOException {
        UbbScanner scanner = new UbbScanner();
        UbbTagBalancer balancer = new UbbTagBalancer();
        UbbParser parser = new UbbParser();
        // Handlers are wired from the back of the chain forward before scan starts, so every
        // scanner event flows through the balancer into the parser.
        balancer.setHandler(parser);
        scanner.setHandler(balancer);
        scanner.scan(new StringReader(ubb));
        return parser.getDocument();
    }

    /**
     * The content is prefixed to each failure message, so a style mismatch names the text it came
     * from.
     */
    private static void assertText(FElement e, String content, boolean bold, boolean italic) {
        FText text = (FText) e;
        assertEquals(content, text.getContent());
        assertEquals(content + " bold", bold, text.getFontStyle().isBold());
        assertEquals(content + " italic", italic, text.getFontStyle().isItalic());
    }

    @Test
    public void nestedTagsStackStyles() throws IOException {
        // Styles stack and unwind: "c" sits inside both [b] and [i], and "d" comes after both are
        // closed. The newline between the paragraphs yields no paragraph of its own.
        FDocument doc = parse("[p]a[b]b[i]c[/i][/b]d[/p]\n[p=align:center]e[/p]");

        assertEquals(2, doc.getParagraphs().size());
        List<FElement> children = doc.getParagraphs().get(0).getChildren();
        // Each style change starts a new FText, so a, b, c and d are four children.
        assertEquals(4, children.size());
        assertText(children.get(0), "a", false, false);
        assertText(children.get(1), "b", true, false);
        assertText(children.get(2), "c", true, true);
        assertText(children.get(3), "d", false, false);
        assertText(doc.getParagraphs().get(1).getChildren().get(0), "e", false, false);
    }

    @Test
    public void unbalancedTagsAreClosedOrDropped() throws IOException {
        // text before any [p] gets its own paragraph; [/b] closes the [i] opened inside it; the
        // later [/i] and the stray [/u] are dropped; the last [p] is closed at the end
        FDocument doc = parse("lead[p][b]x[i]y[/b]z[/i][/u][url=http://a]go[b]on[/url]");

        // Two paragraphs: one for "lead" and one for everything after [p].
        assertEquals(2, doc.getParagraphs().size());
        assertText(doc.getParagraphs().get(0).getChildren().get(0), "lead", false, false);
        FParagraph p = doc.getParagraphs().get(1);
        assertEquals(4, p.getChildren().size());
        assertText(p.getChildren().get(0), "x", true, false);
        // "y" is bold and italic because the [i] opened inside [b] is still open when y is read.
        assertText(p.getChildren().get(1), "y", true, true);
        assertText(p.getChildren().get(2), "z", false, false);
        // a tag inside [url] is dropped, its text stays
        FUrl url = (FUrl) p.getChildren().get(3);
        assertEquals("goon", url.getContent());
        assertEquals("http://a", url.getUrl());
    }

    @Test
    public void escapesAndUnknownTagsStayText() throws IOException {
        // The input covers "[[", a stray [/b] with no opener, an unknown [x], an uppercase [B] and
        // a closing tag with a parameter.
        FDocument doc = parse("[p][[b]x[/b] [x] [B] [/p=1][/p]");

        assertEquals(1, doc.getParagraphs().size());
        List<FElement> children = doc.getParagraphs().get(0).getChildren();
        assertEquals(1, children.size());
        // Worked through: "[[" gives "[" and "b]" stays text, and the stray [/b] vanishes. [x],
        // [B] and [/p=1] stay literal, and everything is merged into one plain run.
        assertText(children.get(0), "[b]x [x] [B] [/p=1]", false, false);
    }
}
