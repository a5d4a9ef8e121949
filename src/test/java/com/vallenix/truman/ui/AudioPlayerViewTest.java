/*
 * Drives the drag handling of AudioPlayerView with synthetic touch events on a 320 by 40 layout
 * with 20 px of left padding and a maximum of 100. Progress must follow the finger along the
 * thumb's travel. The delegate's finish flag must be set when the finger is lifted and cleared
 * when the drag is cancelled. After either ending, renderProgress must move the bar again.
 */
package com.vallenix.truman.ui;

import android.view.MotionEvent;
import android.view.View;

import com.vallenix.truman.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerViewTest {
    private static void touch(AudioPlayerView view, int action, float x) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    @Test
    public void theBarFollowsTheFingerFromThePaddedEdgeUntilTheDragEnds() {
        AudioPlayerView view = new AudioPlayerView(RuntimeEnvironment.getApplication());
        final float[] seek = new float[2];
        view.setDelegate(new AudioPlayerView.AudioPlayerViewDelegate() {
            public void seekTo(float percent, boolean finish) {
                seek[0] = percent;
                seek[1] = finish ? 1 : 0;
            }
        });
        view.setDragable(true);
        view.setMax(100);
        view.setPadding(20, 0, 0, 0);
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 320, 40);
        int thumb = view.findViewById(R.id.slider_thumb).getMeasuredWidth();
        // The usable track is the 300 px inside the padding minus one thumb width, starting at the
        // thumb's centre. For example, a 40 px thumb gives start 40 and track 260, so a touch at
        // 170 is progress 50.
        float start = 20 + thumb / 2;   // the thumb's centre at progress 0
        float track = 300 - thumb;

        touch(view, MotionEvent.ACTION_DOWN, start + track / 2);
        // The down event already seeks: half the track gives progress 50 and percent 0.5.
        assertEquals(50, view.getProgress());
        assertEquals(0.5f, seek[0], 0.001f);
        touch(view, MotionEvent.ACTION_MOVE, start + track / 4);
        assertEquals(25, view.getProgress());
        // Lifting the finger at the same point reports finish and ends the drag.
        touch(view, MotionEvent.ACTION_UP, start + track / 4);
        assertEquals(1f, seek[1], 0f);
        view.renderProgress(40);
        assertEquals(40, view.getProgress());

        // a cancelled drag gives the bar back to playback too
        touch(view, MotionEvent.ACTION_DOWN, start);
        // Cancel reports finish as false, yet the drag is over, as the bar moving with
        // renderProgress shows.
        touch(view, MotionEvent.ACTION_CANCEL, start);
        assertEquals(0f, seek[1], 0f);
        view.renderProgress(60);
        assertEquals(60, view.getProgress());
    }
}
