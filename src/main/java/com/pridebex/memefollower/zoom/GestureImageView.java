/*
 * Shows an image that can be pinched to zoom, dragged and flung, all by changing one matrix that
 * setImageMatrix applies to the view. Touch events go to the scale detector first and reach the
 * gesture detector only while no pinch is in progress. Drags and flings translate the matrix, and
 * pinches scale it around the fingers' focus. A fling becomes an Animation run by animationStep,
 * which re-posts itself each frame with the time since the last frame for as long as update
 * returns true. Loading a bitmap or resizing the view refits the image and drops any zoom.
 */
package com.pridebex.memefollower.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that can be pinched to zoom, dragged and flung. A fling runs a FlingAnimation, one
 * update a frame while it returns true.
 */
public class GestureImageView extends ImageView {

    private final Matrix imageMatrix = new Matrix();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private Animation animation;
    private long lastFrameTime;
    private boolean pinched;

    /**
     * A new touch sets animation to null, so the next frame takes the else branch and the fling
     * stops.
     */
    private final Runnable animationStep = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            if (animation != null && animation.update(GestureImageView.this, now - lastFrameTime)) {
                lastFrameTime = now;
                postOnAnimation(this);
            } else {
                animation = null;
            }
        }
    };

    public GestureImageView(Context context) {
        super(context);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                imageMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                setImageMatrix(imageMatrix);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                animation = null;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous position minus the current one, so a finger moving 10
                // px right gives -10 and the image moves 10 px right with it.
                move(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (pinched) {
                    return false;
                }
                FlingAnimation fling = new FlingAnimation();
                fling.setVelocityX(velocityX);
                fling.setVelocityY(velocityY);
                fling.setListener(new FlingAnimationListener() {
                    @Override
                    public void onMove(float moveX, float moveY) {
                        move(moveX, moveY);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
                animation = fling;
                // Starting the clock here means the first update gets only the time since the
                // fling began.
                lastFrameTime = SystemClock.uptimeMillis();
                postOnAnimation(animationStep);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The flag turns true once a pinch is seen in the current gesture and resets on the next
        // ACTION_DOWN, so the fling at the end of a pinch is ignored.
        pinched = event.getActionMasked() != MotionEvent.ACTION_DOWN && (pinched || scaleDetector.isInProgress());
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void move(float moveX, float moveY) {
        imageMatrix.postTranslate(moveX, moveY);
        setImageMatrix(imageMatrix);
    }

    /**
     * Fits the whole image into the view, centered.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Before layout the size is zero, so fitting waits for onSizeChanged. setRectToRect
        // replaces the whole matrix: a 200 x 100 image in a 400 x 400 view scales by 2 to 400 x
        // 200 and is shifted 100 px down.
        if (drawable != null && getWidth() > 0 && getHeight() > 0) {
            imageMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
            setImageMatrix(imageMatrix);
        }
    }
}
