/*
 * Robolectric test of GestureImageView, inflated from the fragment_meem layout and given a 100x100
 * bitmap. It is driven by hand-built MotionEvents and checked only through its image matrix. One
 * test runs three gestures in order: a pinch that scales, a slow drag that moves the image
 * exactly, and a fast drag whose fling goes on over looper frames, then stops.
 */
package com.pridebex.memefollower.zoom;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.pridebex.memefollower.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GestureImageViewTest {

    private GestureImageView image;
    private long downTime;

    @Before
    public void inflate() {
        // A real activity hosts the view so it is attached and laid out; idling runs any layout
        // work that was posted.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View meem = LayoutInflater.from(activity).inflate(R.layout.fragment_meem, null);
        activity.setContentView(meem);
        image = (GestureImageView) meem.findViewById(R.id.trollImage);
        image.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * index is a Matrix constant such as MSCALE_X or MTRANS_X into the 3x3 matrix's nine values.
     */
    private float value(int index) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[index];
    }

    /**
     * xy holds one x,y pair per pointer, so count is half its length and the pointers get ids 0 to
     * count-1. time is an offset from the shared downTime, so the offsets set how fast a gesture
     * moves.
     */
    private void touch(int action, long time, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // After the coordinates come meta state 0, button state 0, x and y precision 1, then zero
        // for device, edge flags, source and flags.
        image.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchZoomsDragMovesAndAFlingGoesOnThenStops() {
        downTime = SystemClock.uptimeMillis();
        float scale = value(Matrix.MSCALE_X);
        touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
        // The action is combined with pointer index 1 shifted into place, marking the second
        // finger as the one going down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 100, 200, 200);
        // Each step moves the fingers 10 px apart on each axis. After five steps they are 200 px
        // apart per axis instead of 100, twice the spread, which is why the scale must grow past
        // 1.2 times.
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, 10 + 20 * i, 100 - 10 * i, 100 - 10 * i, 200 + 10 * i, 200 + 10 * i);
        }
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 50, 50, 250, 250);
        touch(MotionEvent.ACTION_UP, 210, 50, 50);
        assertTrue(value(Matrix.MSCALE_X) > scale * 1.2f);
        float x = value(Matrix.MTRANS_X);
        float y = value(Matrix.MTRANS_Y);
        // A second of idling after the pinch must not move the image, so lifting the fingers
        // starts no fling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(x, value(Matrix.MTRANS_X), 0f);
        assertEquals(y, value(Matrix.MTRANS_Y), 0f);

        // The new downTime stamps this gesture after the previous one.
        downTime = SystemClock.uptimeMillis() + 1000;
        touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
        // A slow drag of 40,30 and then 10,0, a second per step. It is too slow to fling, so the
        // image moves by exactly 50,30.
        touch(MotionEvent.ACTION_MOVE, 1000, 140, 130);
        touch(MotionEvent.ACTION_MOVE, 2000, 150, 130);
        touch(MotionEvent.ACTION_UP, 3000, 150, 130);
        assertEquals(x + 50, value(Matrix.MTRANS_X), 0.01f);
        assertEquals(y + 30, value(Matrix.MTRANS_Y), 0.01f);

        downTime = SystemClock.uptimeMillis() + 5000;
        x = value(Matrix.MTRANS_X);
        // A fast drag of 100 px on each axis in 30 ms, enough to start a fling.
        touch(MotionEvent.ACTION_DOWN, 0, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 10, 120, 120);
        touch(MotionEvent.ACTION_MOVE, 20, 160, 160);
        touch(MotionEvent.ACTION_UP, 30, 200, 200);
        float afterGesture = value(Matrix.MTRANS_X);
        // Each runOneTask runs one posted frame of the fling, and x must grow with each one.
        shadowOf(Looper.getMainLooper()).runOneTask();
        float afterOneFrame = value(Matrix.MTRANS_X);
        shadowOf(Looper.getMainLooper()).runOneTask();
        float afterTwoFrames = value(Matrix.MTRANS_X);
        assertTrue(afterOneFrame > afterGesture && afterTwoFrames > afterOneFrame);
        // After ten seconds the fling has ended further right; one more second must leave x
        // unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        float stopped = value(Matrix.MTRANS_X);
        assertTrue(stopped > afterTwoFrames);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(stopped, value(Matrix.MTRANS_X), 0f);
    }
}
