/*
 * A seek bar: a ViewGroup that lays a thumb button over a progress bar, placing the thumb from the
 * bar's progress ratio. Init inflates the two children and fills the annotated fields. onMeasure
 * records the thumb size that onLayout then uses. Once a finger moves sideways past the touch
 * slop, onInterceptTouchEvent takes the gesture from the children. onTouchEvent then turns the
 * finger's x into a fraction, moves the bar and reports each step to the delegate. Playback
 * updates through renderProgress are ignored while isBeingDragged is set, so they don't fight the
 * finger.
 */
package com.vallenix.truman.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.vallenix.android.common.annotation.Injector;
import com.vallenix.android.common.annotation.ViewId;
import com.vallenix.truman.R;

public class AudioPlayerView extends ViewGroup {
    /**
     * Set by Injector.inject in init; null until then.
     */
    @ViewId(R.id.progress_bar)
    private ProgressBar progressBar;
    @ViewId(R.id.slider_thumb)
    private ImageButton sliderThumb;
    /**
     * Written in onMeasure and read in onLayout to size and place the thumb.
     */
    private int buttonWidth;
    private int buttonHeight;
    private boolean isBeingDragged;
    /**
     * Distance in pixels a finger may move before it counts as a drag.
     */
    private int mScaledTouchSlop;
    /**
     * X of the last down event seen in onInterceptTouchEvent, the reference for the slop test.
     */
    private float touchDownX;
    /**
     * False by default, so onTouchEvent ignores touches until setDragable(true).
     */
    private boolean dragable;
    private AudioPlayerViewDelegate delegate;

    public void setDelegate(AudioPlayerViewDelegate delegate) {
        this.delegate = delegate;
    }

    public AudioPlayerView(Context context) {
        super(context);
        init(context, LayoutInflater.from(context), null);
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, LayoutInflater.from(context), attrs);
    }

    public AudioPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, LayoutInflater.from(context), attrs);
    }

    private void init(Context context, LayoutInflater layoutInflater,
            AttributeSet attrs) {
        // The children are added before injection, since the annotated fields name views from this
        // layout.
        layoutInflater.inflate(R.layout.view_audio_player, this, true);
        Injector.inject(this, this);
        // Keeps the bar from restoring saved progress; its progress comes only from renderProgress
        // and dragging.
        progressBar.setSaveEnabled(false);

        final ViewConfiguration vc = ViewConfiguration.get(context);
        mScaledTouchSlop = vc.getScaledTouchSlop();
    }

    /**
     * The thumb's selected state is the play flag, and isPlaying reads it back.
     */
    public void renderPlayOrPause(boolean playing) {
        sliderThumb.setSelected(playing);
    }

    @Override
    public void setEnabled(boolean enabled) {
        sliderThumb.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * requestLayout is needed because the thumb's position is worked out in onLayout from the
     * bar's progress.
     */
    public void renderProgress(int progress) {
        if (!isBeingDragged) {
            progressBar.setProgress(progress);
            requestLayout();
        }
    }

    /**
     * No relayout here, since the thumb's position depends only on the primary progress.
     */
    public void renderSecondProgress(int secondProgress) {
        progressBar.setSecondaryProgress(secondProgress);
    }

    public void setMax(int max) {
        progressBar.setMax(max);
    }

    public int getProgress() {
        return progressBar.getProgress();
    }

    private boolean isPlaying() {
        return sliderThumb.isSelected();
    }

    public void setDragable(boolean dragable) {
        this.dragable = dragable;
    }

    /**
     * Handles touches only when dragable, and then delegate must be set. The touch x is shifted by
     * the left padding and half the thumb width so the finger sits on the thumb's centre, then
     * clamped to 0..1. Example: width 300, no padding, thumb 40: x 20 gives 0, x 150 gives 130/260
     * = 0.5, and x 280 gives 1. The bar follows the finger directly, since renderProgress ignores
     * updates during the drag. A release or a cancel ends the drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handleTouchEvent = false;
        if (dragable) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isBeingDragged = true;
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                isBeingDragged = false;
            }
            int btnWidth = sliderThumb.getMeasuredWidth();
            float x = event.getX() - getPaddingLeft() - btnWidth / 2;

            float percent = x
                    / (getWidth() - getPaddingLeft() - getPaddingRight() - btnWidth);
            if (percent < 0) {
                percent = 0;
            }
            if (percent > 1) {
                percent = 1;
            }
            // Progress is the bar's max scaled by the fraction and truncated: max 1000 at 0.5
            // gives 500.
            progressBar.setProgress((int) (progressBar.getMax() * percent));
            requestLayout();
            // Asked again on every event, because the parent's hold on the gesture is reset at
            // each new down event.
            attemptClaimDrag();
            // The delegate gets seekTo(p, false) for down and move, then one seekTo(p, true) on
            // release; a cancel reports false and sends no finishing call.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                delegate.seekTo(percent, true);
                isBeingDragged = false;
            } else {
                delegate.seekTo(percent, false);
            }
            handleTouchEvent = true;
        }
        return handleTouchEvent;

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returns the default result on down, so the down still reaches the thumb; the parent is
        // told at once not to take the gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = ev.getX();
            attemptClaimDrag();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Returning true moves all later events of this gesture to onTouchEvent, and the child
            // gets a cancel.
            if (Math.abs(ev.getX() - touchDownX) > mScaledTouchSlop) {
                attemptClaimDrag();
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void attemptClaimDrag() {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int viewWidth = r - l;
        int viewHeight = b - t;

        int innerViewWidth = viewWidth - paddingLeft - paddingRight;
        int innerViewHeight = viewHeight - paddingTop - paddingBottom;

        // The bar spans the full inner width and is centred vertically.
        int progressHeight = progressBar.getMeasuredHeight();
        int progressTop = paddingTop + (innerViewHeight - progressHeight) / 2;
        progressBar.layout(paddingLeft, progressTop, paddingLeft
                + innerViewWidth, progressTop + progressHeight);
        int btnTop = paddingTop + (innerViewHeight - buttonHeight) / 2;
        float percent = (float) progressBar.getProgress()
                / progressBar.getMax();
        // The thumb's left edge moves over innerWidth − thumbWidth, so the thumb stays inside:
        // inner 300, thumb 40, progress 250 of 1000 gives paddingLeft + 65.
        int btnLeft = (int) (paddingLeft + (innerViewWidth - buttonWidth)
                * percent);
        sliderThumb.layout(btnLeft, btnTop, btnLeft + buttonWidth, btnTop
                + buttonHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        // Measures both children with this view's specs and padding; the thumb's measured size is
        // read right after.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        buttonWidth = sliderThumb.getMeasuredWidth();
        buttonHeight = sliderThumb.getMeasuredHeight();

        // When not EXACTLY, the wanted width is the wider child plus padding, capped by an AT_MOST
        // size: bar 200, thumb 40, padding 10 and 10, AT_MOST 180 gives min(180, 220) = 180.
        if (wMode != MeasureSpec.EXACTLY) {
            int w = Math.max(progressBar.getMeasuredWidth(), buttonWidth)
                    + getPaddingLeft() + getPaddingRight();
            if (wMode == MeasureSpec.UNSPECIFIED) {
                wSize = w;
            } else {
                wSize = Math.min(wSize, w);
            }
        }

        if (hMode != MeasureSpec.EXACTLY) {
            int h = Math.max(progressBar.getMeasuredHeight(), buttonHeight)
                    + getPaddingTop() + getPaddingBottom();
            if (hMode == MeasureSpec.UNSPECIFIED) {
                hSize = h;
            } else {
                hSize = Math.min(hSize, h);
            }
        }

        setMeasuredDimension(wSize, hSize);
    }

    /**
     * percent is in 0..1; finish is true only for the release that ends a drag.
     */
    public interface AudioPlayerViewDelegate {
        void seekTo(float percent, boolean finish);
    }
}
