/*
 * Receives each fling step's offset, then a single call once the fling stops.
 */
package com.pridebex.memefollower.zoom;

public interface FlingAnimationListener {
    public void onMove(float moveX, float moveY);

    public void onComplete();
}
