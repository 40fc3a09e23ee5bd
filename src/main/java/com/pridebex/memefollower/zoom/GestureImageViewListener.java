package com.pridebex.memefollower.zoom;

/**
 * Callbacks from GestureImageView for position, scale and touch changes, so a host can follow the
 * image's state.
 */
public interface GestureImageViewListener {
    /**
     * Called on image move/drag
     *
     * @param x the current absolute position of the image in X
     * @param y the current absolute position of the image in Y
     */
    public void onPosition(float x, float y);

    /**
     * Called on image scale
     */
    public void onScale(float scale);

    /**
     * Called on touch events
     */
    public void onTouch(float x, float y);
}
