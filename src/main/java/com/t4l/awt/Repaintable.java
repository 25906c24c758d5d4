package com.t4l.awt;

import java.awt.Rectangle;

/**
 * The view that shows a set of objects, asked to redraw them when they change.
 */
public interface Repaintable {

    /**
     * Redraws everything the view shows, not only the changed objects.
     */
    public void repaintAll();

    /** The area, in view pixels, that the objects take up. */
    public Rectangle getBounds(Object[] obj);

    public void repaint(Object[] obj);

    public void repaint(Object obj);

    public void repaint(Rectangle r);

}
