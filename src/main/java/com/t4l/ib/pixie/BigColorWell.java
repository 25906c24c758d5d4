package com.t4l.ib.pixie;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.util.ColorObservable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Large swatch that mirrors the shared immediate colour and can push its own colour back to it.
 */
public class BigColorWell  extends JLabel {
    boolean clickable=false;
    ApplicationFrame af;

    Color myColor;
    protected int iconWidth=60;
    protected int iconHeight=60;
    
    public BigColorWell(ApplicationFrame af,Color c,String tipText) {
        this.af=af;
        
        myColor=c;
        // Construction resets the shared immediate colour to the given one, which notifies other
        // observers.
        ColorObservable.immediate.setColor(c);

        setOpaque(true);
        
        Icon icon =new Icon() {
                /**
                 * Returns the icon's width.
                 *
                 * @return an int specifying the fixed width of the icon.
                 */
                public int getIconWidth() {
                    return iconWidth;
                }

                /**
                 * Returns the icon's height.
                 *
                 * @return an int specifying the fixed height of the icon.
                 */
                public int getIconHeight() {
                    return iconHeight;
                }

                /**
                 * Draw the icon at the specified location.  Icon implementations
                 * may use the Component argument to get properties useful for
                 * painting, e.g. the foreground or background color.
                 */
                public void paintIcon(Component c, Graphics g, int x, int y) {
                    // The swatch is inset 5 pixels; in a 60x60 icon the filled square is 49x49,
                    // the extra 1 leaving room for the border stroke.
                    Insets i=new Insets(5,5,5,5);
                    Graphics2D g2=(Graphics2D)g;
                    Composite oldComposite=g2.getComposite();
                    
                    g.setColor(getColor());
                    g.fillRect(x+i.left,y+i.top,getIconWidth()-1-i.left-i.right,getIconHeight()-1-i.top-i.bottom);
                    g.setColor(Color.darkGray);
                    g.drawRect(x+i.left,y+i.top,getIconWidth()-1-i.left-i.right,getIconHeight()-1-i.top-i.bottom);
                    
                    g2.setComposite(oldComposite);
                }
            };
            setIcon(icon);

            // The observer is never removed, so the well stays reachable from the shared
            // observable.
            ColorObservable.immediate.addObserver(
                new Observer() {
                    public void update(java.util.Observable observable, Object obj) {
                        Paint c=((ColorObservable)observable).getColor();
                        setColor((Color)c);
                    }
                }
            );        
    }

    /**
     * Only local; call commit to publish the colour to the shared observable.
     */
    public void setColor(Color c) {
        this.myColor=c;
        this.repaint();
    }

    public Color getColor() {
        return this.myColor;
    }
    
    public void commit() {
        ColorObservable.immediate.setColor(getColor());
    }    
}
