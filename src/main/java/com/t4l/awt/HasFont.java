/*
 * Declares a contract for objects whose font can be set whole, by name, size or style flags, or
 * exchanged as a Swing attribute set.
 */
package com.t4l.awt;

import java.awt.Font;

import javax.swing.text.AttributeSet;

public interface HasFont {

    public void setFont(Font f);

    public Font getFont();

    public void setFontName(String s);

    public void setFontSize(float f);

    public void setFontBold(boolean b);

    public void setFontItalic(boolean b);

    public void setFontUnderline(boolean b);

    public boolean isFontUnderline();

    public void setAttributes(AttributeSet as);

    public AttributeSet getAttributes();

}
