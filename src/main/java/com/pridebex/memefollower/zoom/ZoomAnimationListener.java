/*
 * Receives the scale and position for each zoom step, then a completion call.
 */
package com.pridebex.memefollower.zoom;

public interface ZoomAnimationListener {
    public void onZoom(float viewScale, float viewX, float viewY);

    public void onComplete();
}
