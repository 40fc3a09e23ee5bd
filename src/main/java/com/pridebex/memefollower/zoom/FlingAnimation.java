/*
 * Moves a fling one step at a time, slowing it by a constant factor and reporting each step's
 * offset to a listener until the speed falls to the threshold.
 */
package com.pridebex.memefollower.zoom;

public class FlingAnimation implements Animation {

    private FlingAnimationListener listener;
    /**
     * Applied once per update call, not per second, so the decay depends on how often update runs.
     */
    private float factor = 0.95f;
    private float velocityX;
    private float velocityY;
    private float threshold = 10f;

    @Override
    public boolean update(GestureImageView view, long time) {
        // Time is in milliseconds: at velocity 1000 px/s and time 16 the move is 16 px, and
        // velocity then drops to 950.
        float timeScale = time / 1000f;
        float moveX = velocityX * timeScale;
        float moveY = velocityY * timeScale;
        velocityX *= factor;
        velocityY *= factor;
        // Stops as soon as either component reaches 10 or less, so a purely horizontal fling with
        // velocityY 0 ends after its first step.
        boolean moving = (Math.abs(velocityX) > threshold && Math.abs(velocityY) > threshold);
        if (listener != null) {
            listener.onMove(moveX, moveY);
            if (!moving) {
                listener.onComplete();
            }
        }
        return moving;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }

    public void setListener(FlingAnimationListener listener) {
        this.listener = listener;
    }
}
