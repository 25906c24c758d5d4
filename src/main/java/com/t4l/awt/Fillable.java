package com.t4l.awt;

import java.awt.Paint;

/**
 * An object whose inside is painted with a Paint (a colour, gradient or texture).
 */
public interface Fillable {

    /**
     * Any Paint may be set; MiscAWT.paintToColor reduces it to one colour.
     */
    public void setFill(Paint p);

    public Paint getFill();

}
