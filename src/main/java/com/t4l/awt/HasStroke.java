package com.t4l.awt;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * An object whose outline is drawn with a Stroke and a Paint, and which can turn it off.
 */
public interface HasStroke {

    public Stroke getStroke();

    public void setStroke(Stroke s);

    public Paint getStrokePaint();

    public void setStrokePaint(Paint p);

    /**
     * Whether the outline is drawn at all, apart from the Stroke and Paint set.
     */
    public boolean isStrokeActive();

    public void setStrokeActive(boolean b);

    /** The area the stroke covers, in the object's own coordinates. */
    public Shape getStrokedShape();

}
