package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.Point2D;

/**
 * Collects the points of a shape drawn with the mouse and turns them into a Shape.
 */
public interface Vectorizer {

    public void addPoint(float x, float y);

    /** Adds a point with the time (in ms) it was drawn at. */
    public void addPoint(float x, float y, long when);

    /**
     * The index must be that of a point already added; the time is in ms.
     */
    public void setPoint(int index, float x, float y, long when);

    /** Drops the last point. */
    public void removePoint();

    /**
     * The point at that index, in the order the points were added.
     */
    public Point2D getPoint(int index);

    public int size();

    /** The shape built from the points. */
    public Shape getShape();

    /** The points joined by straight lines, as drawn. */
    public Shape getUnvectorizedShape();

}
