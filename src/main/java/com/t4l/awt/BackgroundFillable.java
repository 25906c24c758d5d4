package com.t4l.awt;

import java.awt.Color;

/**
 * An object with a background colour behind its content that can be turned on and off.
 */
public interface BackgroundFillable {

    public void setBackgroundFill(Color c);

    public Color getBackgroundFill();

    /**
     * Whether the background is painted at all, apart from its colour.
     */
    public boolean isBackgroundFillActive();

    public void setBackgroundFillActive(boolean b);

}
