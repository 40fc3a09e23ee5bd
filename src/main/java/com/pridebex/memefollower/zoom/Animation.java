/*
 * Contract for one timed animation step on a GestureImageView; FlingAnimation returns whether to
 * continue.
 */
package com.pridebex.memefollower.zoom;

public interface Animation {
    public boolean update(GestureImageView view, long time);
}
