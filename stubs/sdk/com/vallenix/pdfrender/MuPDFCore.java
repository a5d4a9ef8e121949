/*
 * Stand-in for the MuPDF viewer's MuPDFCore (a native PDF renderer, libmupdf), which cannot be had
 * here. It opens the PDF with PDFBox and hands page rendering to PDFBox (java.awt, headless);
 * the pixels are copied into the caller's Bitmap.
 */
package com.vallenix.pdfrender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.vallenix.android.common.util.L;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class MuPDFCore {
    private static final String TAG = "MuPDFCore";

    static {
        // Rendering never opens a window; keep AWT off any display.
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private PDDocument document;
    private PDFRenderer renderer;

    /** Handle for a drawPage call; the stand-in draws at once, so it carries nothing. */
    public class Cookie {
        /**
         * The viewer's Cookie has an abort that stops a drawPage under way; this one has none and
         * drawPage ignores it, so every draw runs to the end.
         */
        public Cookie() {
        }
    }

    /** Throws for a file that is missing or is not a PDF. */
    public MuPDFCore(Context context, String path) throws Exception {
        document = PDDocument.load(new File(path));
        renderer = new PDFRenderer(document);
        L.d(TAG, "opened " + path + ", " + document.getNumberOfPages() + " pages");
    }

    public synchronized int countPages() {
        return document.getNumberOfPages();
    }

    /** Size in points of the page as drawn: its crop box, turned by the page's rotation. */
    public synchronized PointF getPageSize(int page) {
        PDPage pdPage = document.getPage(page);
        PDRectangle box = pdPage.getCropBox();
        if (pdPage.getRotation() % 180 != 0) {
            return new PointF(box.getHeight(), box.getWidth());
        }
        return new PointF(box.getWidth(), box.getHeight());
    }

    /**
     * Draws page scaled to pageW x pageH, and copies the patch (patchX, patchY, patchW, patchH) of
     * it into bm from its top left corner (clipped to bm's and the page's size).
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH,
            int patchX, int patchY, int patchW, int patchH, Cookie cookie) {
        int w = Math.min(Math.min(patchW, bm.getWidth()), pageW - patchX);
        int h = Math.min(Math.min(patchH, bm.getHeight()), pageH - patchY);
        if (w <= 0 || h <= 0) {
            return;
        }
        PointF size = getPageSize(page);
        // Unlike the native renderer, which draws only the patch, the whole page is drawn at pageW
        // x pageH each call: a 200x200 patch of a 4000x3000 page still builds a 4000x3000 image.
        BufferedImage image = new BufferedImage(pageW, pageH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            // PDFBox clears the page area with the background colour before drawing.
            g.setBackground(Color.WHITE);
            g.clearRect(0, 0, pageW, pageH);
            renderer.renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
        } catch (IOException e) {
            L.e(TAG, "drawPage " + page, e);
            return;
        } finally {
            g.dispose();
        }
        bm.setPixels(image.getRGB(patchX, patchY, w, h, null, 0, w), 0, w, 0, 0, w, h);
    }

    public synchronized void onDestroy() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                L.e(TAG, "close", e);
            }
            document = null;
            renderer = null;
        }
    }
}
