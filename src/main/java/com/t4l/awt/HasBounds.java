package com.t4l.awt;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * An object that occupies a rectangle, with a centre point.
 */
public interface HasBounds {

    /**
     * MiscAWT.getBounds uses this as it is, adding no drop shadow.
     */
    public Rectangle2D getBounds();

    public Point2D getCenter();

}
