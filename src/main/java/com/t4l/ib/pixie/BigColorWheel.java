/*
 * A colour wheel panel kept in two-way sync with the shared ColorObservable.immediate. Its
 * setColor passes each change on to the shared observable. An observer copies changes from the
 * observable back into the wheel, with fromMouseEvent set to false. A mouse press stores the press
 * timestamp as the observable's event key. Resizing copies the new bounds into the width and
 * height fields and rebuilds the wheel image through init.
 */
package com.t4l.ib.pixie;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.swing.ColorWheel;
import com.t4l.util.ColorObservable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Paint;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Observable;
import java.util.Observer;

public class BigColorWheel extends ColorWheel implements ComponentListener{
    ApplicationFrame af;
    
    static int defaultWidth=600;
    static int defaultHeight=80;
    static int defaultRows=4;
    static int defaultCols=40;
    
    public int width=defaultWidth;
    public int height=defaultHeight;
    public int rows=defaultRows;
    public int cols=defaultCols;
    
    protected BufferedImage image;
    private Rectangle2D[] rects;
    private Color[] colors;
    
    public BigColorWheel(ApplicationFrame af) {
        this.af=af;
        
        width=defaultWidth;
        height=defaultHeight;
        // Preferred and maximum sizes are 12 pixels larger in each direction than the width and
        // height fields.
        setPreferredSize(new Dimension(width+12, height+12));
        setMaximumSize(new Dimension(width+12, height+12));
        setSize(this.getPreferredSize());            
        
        init();
        
        addComponentListener(this);
        
        addMouseListener(
            new MouseListener() {
                public void mouseReleased(MouseEvent e) {
                }
                public void mouseClicked(MouseEvent e) {
                }
                public void mousePressed(MouseEvent e) {
                    // The press time is boxed as a Long and used as the key for the colour changes
                    // that follow.
                    ColorObservable.immediate.setEventKey(new Long(e.getWhen()));
                }
                public void mouseEntered(MouseEvent e) {}
                public void mouseExited(MouseEvent e) {}
            }
        );
    
        ColorObservable.immediate.addObserver(
            new Observer() {
                public void update(java.util.Observable observable, Object obj) {
                    Paint c=((ColorObservable)observable).getColor();
                    setColor((Color)c,false);
                }
            }
        );
        
    }

    /**
     * Updates the wheel first, then the shared observable, with the same fromMouseEvent flag.
     */
    public void setColor(Color c,boolean fromMouseEvent) {
        super.setColor(c,fromMouseEvent);
        ColorObservable.immediate.setColor(c,fromMouseEvent);
    }
    
    public void init() {
        // The drawing area is 12 pixels narrower than the stored width. Its height always comes
        // from defaultHeight, so a resize changes only the width passed in here.
        initImage(null, width-12,defaultHeight-12, rows, cols);
        this.repaint();
    }

    public void componentResized(ComponentEvent e) {
        e.getComponent();
        // Copies the component's new bounds into the fields before rebuilding, because init reads
        // width.
        this.width=this.getBounds().width;
        this.height=this.getBounds().height;
        init();
    }

    public void componentMoved(ComponentEvent e) {}

    public void componentShown(ComponentEvent e) {}

    public void componentHidden(ComponentEvent e) {}

    public int getCols() {
        return cols;
    }

    /**
     * Changing rows or cols does not rebuild the image; init must run before the change shows.
     */
    public void setCols(int cols) {
        this.cols=cols;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height=height;
    }


    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows=rows;
    }


    /**
     * Overrides the component's getWidth to return the stored field.
     */
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width=width;
    }
    

    
}
