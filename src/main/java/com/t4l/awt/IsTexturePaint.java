package com.t4l.awt;

import java.awt.image.BufferedImage;

/**
 * A Paint that tiles an image.
 */
public interface IsTexturePaint {

    /**
     * The tile image; MiscAWT.paintToColor averages its pixels into one colour.
     */
    public BufferedImage getImage();

}
