package com.t4l.awt;

import java.awt.Color;

/**
 * An object that can cast a blurred drop shadow. The shadow lies offset pixels away at angle
 * theta (radians), blurred by diffusion and painted with the given colour and alpha.
 */
public interface HasDropShadow {

    public boolean isShadowActive();

    public void setShadowActive(boolean b);

    public Color getShadowColor();

    public void setShadowColor(Color c);

    public float getShadowAlpha();

    public void setShadowAlpha(float alpha);

    public float getShadowDiffusion();

    public void setShadowDiffusion(float diffusion);

    public float getShadowOffset();

    public void setShadowOffset(float offset);

    /**
     * In radians. MiscAWT shifts the shadow by offset in direction theta minus PI/2, so theta 0
     * moves it straight up.
     */
    public float getShadowTheta();

    public void setShadowTheta(float theta);

    /** Drops the rendered shadow so it is made again on the next paint. */
    public void invalidateShadow();

}
