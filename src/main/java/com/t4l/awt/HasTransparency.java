/*
 * Declares an alpha value, settable as boxed Float or primitive float.
 */
package com.t4l.awt;

public interface HasTransparency {

    public void setAlpha(Float f);

    public void setAlpha(float f);

    public float getAlpha();

}
