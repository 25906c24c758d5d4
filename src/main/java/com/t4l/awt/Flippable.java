package com.t4l.awt;

import java.awt.geom.Rectangle2D;

/**
 * An object that can be mirrored about the centre line of a reference rectangle.
 */
public interface Flippable {

    /** Mirrors left to right about the vertical centre line of r. */
    public void flipHorizontal(Rectangle2D r);

    /** Mirrors top to bottom about the horizontal centre line of r. */
    public void flipVertical(Rectangle2D r);

}
