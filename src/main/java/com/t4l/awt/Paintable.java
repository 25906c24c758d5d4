package com.t4l.awt;

import java.awt.Graphics;

/**
 * Something of a fixed pixel size that can paint itself.
 */
public interface Paintable {

    /**
     * Size in pixels; ScalablePaintable divides by these to get its scale.
     */
    public int getWidth();

    public int getHeight();

    /**
     * Paints onto g. If topleft is true the painting starts at (0,0) whatever the object's
     * position.
     */
    public void paint(Graphics g, boolean topleft);

}
