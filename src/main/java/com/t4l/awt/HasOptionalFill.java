package com.t4l.awt;

/**
 * An object whose fill can be switched off, leaving only its outline.
 */
public interface HasOptionalFill {

    /**
     * False switches the inside off, leaving only the outline painted.
     */
    public boolean isFillActive();

    public void setFillActive(boolean b);

}
