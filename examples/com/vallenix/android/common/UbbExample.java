/*
 * Renders a fixed UBB string through an FUbbView subclass whose image, formula and label hooks all
 * return null. The view is measured at 320 pixels wide with unbounded height and then laid out.
 * The laid-out tree is walked recursively, and the lines of each FUbbParagraphView are printed so
 * the wrapping can be checked as text. Only when Robolectric runs native graphics is the view also
 * drawn onto a white bitmap and saved as a PNG under target.
 */
package com.vallenix.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.vallenix.android.common.ubb.UbbTestApplication;
import com.vallenix.android.common.ubb.renderer.FElement;
import com.vallenix.android.common.ubb.renderer.FParagraph;
import com.vallenix.android.common.ubb.view.FUbbParagraphView;
import com.vallenix.android.common.ubb.view.FUbbView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import java.io.FileOutputStream;

/**
 * UBB markup in, a laid-out view out: prints each paragraph's lines, and writes target/ubb.png
 * where native graphics exist. Run: mvn -B test -Dtest=UbbExample -Dpng
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UbbTestApplication.class)
public class UbbExample {
    /**
     * The smallest concrete FUbbView: it supplies no image or formula urls, no label bitmaps, and
     * ignores clicks.
     */
    static class ExampleUbbView extends FUbbView {
        ExampleUbbView(Context context) {
            super(context);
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
    public void render() throws Exception {
        FUbbView view = new ExampleUbbView(RuntimeEnvironment.getApplication());
        view.setTextSize(24);
        // The markup exercises bold, italic, underline, a line break, coloured emphasis, a link, a
        // centred paragraph and a blank input of size 6.
        view.setUbb("[p][b]Bold[/b], [i]italic[/i] and [u]underlined[/u] words wrap at the view's width."
                + "[br]A line break, then [em=#d03030]emphasis[/em] and a [url=http://127.0.0.1/]link[/url].[/p]"
                + "[p=align:center]Fill in: [input=type:blank,size:6][/input] is [[not] a tag.[/p]");
        // Null is passed where render takes the highlight areas, so nothing is marked.
        view.render(null);
        // The width is fixed at 320 and the height is UNSPECIFIED, so the view reports the height
        // its wrapped lines need.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The layout height is clamped to at least 1 so that an empty render still gets laid out.
        view.layout(0, 0, 320, Math.max(view.getMeasuredHeight(), 1));
        print(view);
        // Only native graphics mode can rasterise; in other modes the printed lines are the whole
        // output.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            Bitmap bitmap = Bitmap.createBitmap(320, view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            // A new bitmap starts transparent; erasing it to opaque white keeps dark text readable
            // in the PNG.
            bitmap.eraseColor(0xffffffff);
            view.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream("target/ubb.png");
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("== picture: target/ubb.png");
        }
    }

    /**
     * Depth-first walk. A paragraph view prints its lines and is not descended into. Any other
     * ViewGroup recurses into its children in order. Every other view is skipped.
     */
    private static void print(View view) {
        if (view instanceof FUbbParagraphView) {
            System.out.println("== paragraph");
            for (FParagraph.Line line : ((FUbbParagraphView) view).getParagraph().getLines()) {
                System.out.println(line.getText());
            }
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                print(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
    }
}
