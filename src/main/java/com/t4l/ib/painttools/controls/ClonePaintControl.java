/*
 * Draws a fixed clone-marker image centred on the stored location whenever the canvas is in clone
 * mode. The constructor stores the instance in the document editor under CLONE_CONTROL_KEY. It
 * loads the marker image from the resources of com.t4l.ib.ImageBlender, whose Class object is
 * cached in a static field. The location is kept as an integer Point. The Point2D setter updates
 * that same Point object while one exists.
 */
package com.t4l.ib.painttools.controls;

import com.t4l.doc.DocumentEditor;
import com.t4l.ib.ImageBlenderPreview;
import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

public class ClonePaintControl extends VisualComponentControls {
	public static final String CLONE_CONTROL_KEY="clonePaintControl";
	
    VisualCanvasPanel vcp;
    DocumentEditor docEditor;
    boolean active=false;
    BufferedImage clone_image;
    Point loc;

	public ClonePaintControl(VisualCanvasPanel vcp, DocumentEditor docEditor) {
		this.docEditor=docEditor;
		this.vcp=vcp;
		docEditor.set(CLONE_CONTROL_KEY,this);
		
		// The class is looked up by name only once; later instances reuse the cached value. A
		// missing class is rethrown as NoClassDefFoundError.
		Class c=imageBlenderClass;
    	if (c==null) {
    		try {
    			c=Class.forName("com.t4l.ib.ImageBlender");
    		} catch (ClassNotFoundException cnfe) {
    			throw new NoClassDefFoundError(cnfe.getMessage());
    		}
    		imageBlenderClass=c;
    	}		
		
		// The resource path is resolved relative to the ImageBlender class's package.
		clone_image = ImageUtilities.createBufferedImage(c.getResource("resources/cursors/cursorCloneMarker.gif"));	
	}
	
    static Class imageBlenderClass;

    public boolean contains(VisualComponent c, Point2D p) {
		return false;
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform,
	        AffineTransform abstractTransform) {
	    return false;
	}

    public boolean paint(java.awt.Graphics2D g,VisualComponent c, java.awt.geom.AffineTransform screenTransform, 
            java.awt.geom.AffineTransform abstractTransform) {
        int mode = vcp.getMode();
        // Draws only in CLONE_MODE, during the pass with no component, and only once a location is
        // set.
        if (mode == ImageBlenderPreview.CLONE_MODE && c== null && loc!=null) {

	        g.setTransform(screenTransform);
			int nx=loc.x;
			int ny=loc.y;
			// The image is drawn at its natural pixel size with no scaling. For example, a 16x16
			// marker at (100,50) has its top-left corner at (92,42).
			int chw=(int)(clone_image.getWidth()*.5);
			int chh=(int)(clone_image.getHeight()*.5);

			g.drawImage(clone_image,nx-chw,ny-chh,null);         
	        g.setTransform(abstractTransform);
            return true;
	    }
	    return false;
	}
    
    public void eventWasConsumed(AWTEvent e) {}

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
    
    public Point getLoc() {
        return loc;
    }
    
    public void setLoc(Point loc) {
        this.loc = loc;
    }

    /**
     * A null argument clears the location. Otherwise coordinates are truncated toward zero, and an
     * existing Point is updated rather than replaced.
     */
    public void setLoc(Point2D loc2d) {
        if (loc2d==null) {
            loc=null;
            return;
        }
        if (loc!=null) {
            loc.setLocation((int)loc2d.getX(),(int)loc2d.getY());
        } else {
            loc=new Point((int)loc2d.getX(),(int)loc2d.getY());
        }
    }

}
