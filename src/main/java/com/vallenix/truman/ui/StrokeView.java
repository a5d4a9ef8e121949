/*
 * Draws a list of strokes whose points are fractions of the canvas size, scaled to pixels at draw
 * time. Each stroke with at least two points becomes one Path of quadratic and straight segments,
 * drawn with a red round-capped paint. setStrokes only stores the list, so the view redraws it on
 * the next invalidate.
 */
package com.vallenix.truman.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.vallenix.truman.R;
import com.vallenix.truman.data.Point;
import com.vallenix.truman.data.Stroke;

import java.util.List;

public class StrokeView extends View {
    /**
     * The width of 3 set here is replaced in every constructor by initPaint with the stroke_width
     * dimension.
     */
    Paint paint = new Paint() {
        {
            setStyle(Paint.Style.STROKE);
            setColor(Color.RED);
            setStrokeCap(Paint.Cap.ROUND);
            setStrokeWidth(3f);
            setAntiAlias(true);
        }
    };
    private List<Stroke> strokes;

    public StrokeView(Context context) {
        super(context);
        initPaint();
    }

    public StrokeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public StrokeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        paint.setStrokeWidth(getResources().getDimensionPixelSize(
                R.dimen.stroke_width));
    }

    public void setStrokes(List<Stroke> strokes) {
        this.strokes = strokes;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no strokes nothing visible is drawn, because a fully transparent fill leaves the
        // canvas as it was.
        if (strokes == null || strokes.isEmpty()) {
            canvas.drawColor(Color.TRANSPARENT);
            return;
        }
        for (Stroke stroke : strokes) {
            Point[] points = stroke.getPoints();
            // Strokes that are null or have fewer than two points are skipped, since a path needs
            // a start and one more point.
            if (points == null) {
                continue;
            }
            int pointNumber = points.length;
            if (pointNumber < 2) {
                continue;
            }
            Path path = new Path();
            Point startPoint = points[0];
            Point preP = points[0];
            Point preQ = points[1];
            moveTo(canvas, path, startPoint);
            int i = 1;
            // Each step curves to the odd point, using the even point before it as control. With 5
            // points: quad(control p0, end p1), quad(p2, p3), and i ends at 5, so the tail adds a
            // line to p4.
            for (i = 1; i < pointNumber - 1; i = i + 2) {
                Point ctrlPoint = points[i];
                Point endPoint = points[i + 1];
                quadTo(canvas, path, preP, ctrlPoint);
                preP = endPoint;
                preQ = endPoint;
            }
            // i lands on n−1 for even counts and on n for odd ones. With 4 points the tail lines
            // to p2, then p3. With 2 points the loop never runs, and the tail lines to p1 twice.
            if (i == pointNumber - 1) {
                lineTo(canvas, path, preQ);
                lineTo(canvas, path, points[i]);
            } else if (i == pointNumber) {
                lineTo(canvas, path, preQ);
            }
            canvas.drawPath(path, paint);
        }
    }

    private void lineTo(Canvas canvas, Path path, Point currPoint) {
        path.lineTo(getX(canvas, currPoint), getY(canvas, currPoint));
    }

    private void quadTo(Canvas canvas, Path path, Point prePoint,
            Point ctrlPoint) {
        path.quadTo(getX(canvas, prePoint), getY(canvas, prePoint),
                getX(canvas, ctrlPoint), getY(canvas, ctrlPoint));
    }

    private void moveTo(Canvas canvas, Path path, Point point) {
        path.moveTo(getX(canvas, point), getY(canvas, point));
    }

    /**
     * Scales a fractional coordinate by the canvas size: x 0.5 on a 400-pixel-wide canvas gives
     * 200.
     */
    private float getX(Canvas canvas, Point point) {
        int width = canvas.getWidth();
        return point.getX() * width;
    }

    private float getY(Canvas canvas, Point point) {
        int height = canvas.getHeight();
        return point.getY() * height;
    }
}
