/*
 * Stand-in for the MuPDF viewer's MuPDFPageAdapter (native PDF renderer), which cannot be had here.
 * One item per page of the MuPDFCore; each item view is an ImageView showing the rendered page.
 */
package com.vallenix.pdfrender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class MuPDFPageAdapter extends BaseAdapter {
    private final Context context;
    private final MuPDFCore core;

    public MuPDFPageAdapter(Context context, MuPDFCore core) {
        this.context = context;
        this.core = core;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    /** The page index. */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView instanceof ImageView) {
            imageView = (ImageView) convertView;
        } else {
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // Rendered to fit the parent once it has a size, else at one pixel per point.
        PointF size = core.getPageSize(position);
        float scale = 1f;
        if (parent != null && parent.getWidth() > 0 && parent.getHeight() > 0) {
            scale = Math.min(parent.getWidth() / size.x, parent.getHeight() / size.y);
        }
        int w = Math.max(1, (int) (size.x * scale));
        int h = Math.max(1, (int) (size.y * scale));
        // Drawn at once on the calling thread into a plain ImageView, where the viewer's adapter
        // gives a MuPDFPageView that renders in the background.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        core.drawPage(bitmap, position, w, h, 0, 0, w, h, core.new Cookie());
        imageView.setImageBitmap(bitmap);
        return imageView;
    }
}
