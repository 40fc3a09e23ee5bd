/*
 * Receives the offset that a move animation applies at each step.
 */
package com.pridebex.memefollower.zoom;

public interface MoveAnimationListener {
    public void onMove(float deltaX, float deltaY);
}
