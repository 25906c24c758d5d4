/*
 * Listens to mouse, motion and key events on a canvas and keeps a brush-shaped overlay cursor
 * following the pointer, and also repaints the screen area touched by a brush stroke. Each enter,
 * exit, move and drag goes through setAltCursorLoc, which finds the selected editor's
 * brushShapePaintControl, hides the system cursor and repaints both the new and the previous
 * overlay area. setAltCursorImage or setAltCursorShape set image_width and image_height, which
 * size those repaint rectangles. The paintSegment overloads turn a segment between two points into
 * a padded dirty rectangle and repaint it. The key handlers and the click, press and release
 * handlers do nothing.
 */
package com.t4l.ib.painttools;

import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.painttools.controls.BrushShapePaintControl;
import com.t4l.image.ImageUtilities;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.BrushMaker;
import com.t4l.util.ColorObservable;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.RepaintManager;

public class Painter 
implements MouseListener, MouseMotionListener, KeyListener {

    /**
     * Mode values for setQuality; any other int takes the DEFAULT branch.
     */
    public static final int DEFAULT = 0;
    public static final int QUALITY = 1;
    public static final int SPEED = 2;
    
    ApplicationFrame frame;
	/**
	 * Installed as the content cursor while the overlay is positioned; setAltCursorLoc compares it
	 * with equals so it is not set again on every move.
	 */
	Cursor transparentCursor = Toolkit.getDefaultToolkit().createCustomCursor(
			ImageUtilities.checkoutImage(1,1,BufferedImage.TYPE_INT_ARGB), new Point(), "invisiblecursor");
    int prevx = Integer.MIN_VALUE;
    int prevy = Integer.MIN_VALUE;
    
    /**
     * Re-read from preferences on each mouseEntered; while false, setAltCursorLoc returns at once.
     */
    boolean showAltCursor = false;
    /**
     * Last overlay centre in abstract canvas coordinates, used to erase the old overlay; null
     * before the first entry and after an exit.
     */
    Point2D cache_loc;
    Rectangle2D cache_rect;
    
    /**
     * Overlay size that sizes repaint rectangles; stays 0 until an image or shape is set.
     */
    int image_width = 0;
    int image_height = 0;
    
    RepaintManager repaintManager;

    public Painter() {
        this(null);
    }
    
    public Painter(ApplicationFrame frame) {
        this.frame = frame;
        
        Tablet.initialize();
    }
    
    /**
     * Only a VisualImage lead selection counts as a target; callers treat null as nothing to
     * paint.
     */
    public VisualMember getTargetMember() {
        SelectionModel selection = frame.getSelectionModel();
        Object obj = selection.getLeadingSelection();
        if (obj instanceof VisualImage) {
        	return (VisualMember) obj;
        }
        return null;
    }

    public Paint getPaint() {
    	return ColorObservable.immediate.getColor();
    }
    
    /**
     * Logs and still returns null when the frame has no panel; paintSegment reads the panel itself
     * and returns early instead.
     */
    protected VisualCanvasPanel getVCP() {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp == null) 
			System.err.println("Painter could not locate a VisualCanvasPanel.");
		return vcp;
    }

    protected void paintSegment(float brushdiam, int x1, int y1, int x2, int y2) {
    	paintSegment(brushdiam, x1, y1, x2, y2, true);
    }

  Toolkit toolkit = Toolkit.getDefaultToolkit();

	/**
	 * Takes the segment's bounding box and pads it by the brush diameter scaled to screen size.
	 * Example: (10,20) to (4,30), brushdiam 6, magnification 2 gives pad 12, box (4,20,6,10) and
	 * dirty rect (-2,14,18,22); the int casts truncate toward zero.
	 */
	protected void paintSegment(float brushdiam, int x1, int y1, int x2, int y2, boolean frame_padding) {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp == null) return;

		// get the target
		VisualMember tvi = getTargetMember();
		if (tvi == null) return;

		// compute a rectangle for the brush stroke
		int stroke_x, stroke_y, stroke_w, stroke_h;
		// Orders each axis so the width and height stay non-negative whichever way the stroke
		// runs.
		if (x2 >= x1) { // determine top left location
			stroke_x = x1;
			stroke_w = x2-x1;
		}
		else {
			stroke_x = x2;
			stroke_w = x1-x2;
		}
		if (y2 >= y1) {
			stroke_y = y1;
			stroke_h = y2-y1;
		}
		else {
			stroke_y = y2;
			stroke_h = y1-y2;
		}

		// pad width and heights by brushdiam
		double brushsize_m = brushdiam*vcp.getMagnification();
		Rectangle dirty_screen_rect = new Rectangle(
				(int)(stroke_x-(brushsize_m/2)),
                (int)(stroke_y-(brushsize_m/2)),
                (int)(stroke_w+(brushsize_m)),
                (int)(stroke_h+(brushsize_m)));

		paintSegment(dirty_screen_rect, frame_padding);
	}

	/**
	 * With frame_padding the rectangle is shifted by the offset between the target's and the
	 * canvas's screen bounds. Example: target at screen x 50 and canvas at x 10 gives dx -40, so
	 * the rectangle moves 40 to the right.
	 */
	protected void paintSegment(Rectangle dirty_screen_rect, boolean frame_padding) {
		// get view panel
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp == null) return;

		// get the target
		VisualMember tvi = getTargetMember();
		if (tvi == null) return;

		// shift by the offset between the canvas and the target on screen
		if (frame_padding) {
			Rectangle2D screen_vi_rect = vcp.transformToScreen(tvi.getBounds());
			Rectangle2D screen_canvas_rect = vcp.transformToScreen(vcp.getCanvas().getBounds());
			int dx = (int)(screen_canvas_rect.getX()-screen_vi_rect.getX());
			int dy = (int)(screen_canvas_rect.getY()-screen_vi_rect.getY());
			dirty_screen_rect.translate(-dx, -dy);
		}

		// sync flushes pending graphics so repaints during a drag show promptly.
		vcp.getContentPanel().repaint(dirty_screen_rect);
		toolkit.sync();
		
	    if (repaintManager == null)
	    	repaintManager = RepaintManager.currentManager(vcp.getContentPanel());
	}
	
	/**
	 * Makes a square ARGB image brushsize pixels wide and draws the BrushMaker outline in black,
	 * or an oval inset by one pixel when that outline is null. brushsize must truncate to at least
	 * 1, or the image constructor throws.
	 */
	public static Image getCursor(int type, float brushsize) {
		BufferedImage image = new BufferedImage(
				(int)brushsize, (int)brushsize, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = image.createGraphics();
		g2d.setColor(Color.black);
		g2d.setStroke(new BasicStroke(1));
		Shape shape = BrushMaker.getShape(type, brushsize-1)[0];
		if (shape != null)
			g2d.draw(shape);
		else 
			g2d.drawOval(1, 1, (int)brushsize-2, (int)brushsize-2);
		g2d.dispose();
		return image;
	}
	
	public static void setQuality(Graphics2D g2d, int mode) {
		switch (mode) {
		case QUALITY:
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			break;
		case SPEED:
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_SPEED);
			break;
		case DEFAULT:
		default:
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_DEFAULT);
			g2d.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_DEFAULT);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_DEFAULT);
			g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_DEFAULT);
			break;
		}
	}
	
	/* **** MouseListener interface methods **** */
	public void mouseClicked(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	
	/**
	 * Preference value 2, also the default, turns the overlay on and any other value turns it off;
	 * it is read again on each entry.
	 */
	public void mouseEntered(MouseEvent e) {
		int cursortypeprop = PreferenceManager.roaming.getInt("cursors.key", 2);
    	showAltCursor = cursortypeprop == 2;
		setAltCursorLoc(e);
	}

	/**
	 * A null event deactivates the overlay and erases its last position.
	 */
	public void mouseExited(MouseEvent e) {
		setAltCursorLoc(null);
	}

	/* **** MouseMotionListener interface methods **** */
	public void mouseDragged(MouseEvent e) { setAltCursorLoc(e); }
	public void mouseMoved(MouseEvent e) { setAltCursorLoc(e); }

	
	/* **** KeyListener interface methods **** */
	public void keyTyped(KeyEvent e) {}
	public void keyPressed(KeyEvent e) {}
	public void keyReleased(KeyEvent e) {}
	
	/**
	 * Returns silently when no editor is selected or the lookup throws; the stored size later
	 * sizes repaint rectangles.
	 */
	public void setAltCursorImage(BufferedImage img) {
    	// Make sure a document editor is selected.
        try {
            if (frame.getDocumentManager().getSelectedDocumentEditor() == null) return;
        } catch (Exception ex) {
            return;
        }
        // Get the cursor manager.
		BrushShapePaintControl dcp = (BrushShapePaintControl)frame.getDocumentManager().
			getSelectedDocumentEditor().get("brushShapePaintControl", null);
		if (dcp == null) return;
		// Set the image and size of the cursor.
		dcp.setImage(img);
		image_width = img.getWidth();
		image_height = img.getHeight();
	}
	
	public void setAltCursorShape(Shape shape) {
    	// Make sure a document editor is selected.
        try {
            if (frame.getDocumentManager().getSelectedDocumentEditor() == null) return;
        } catch (Exception ex) {
            return;
        }
        // Get the cursor manager.
		BrushShapePaintControl dcp = (BrushShapePaintControl)frame.getDocumentManager().
			getSelectedDocumentEditor().get("brushShapePaintControl", null);
		if (dcp == null) return;
		// Set the shape and size of the cursor.
		dcp.setShape(shape);
		// Adds a 4-pixel margin to the truncated bounds, so a shape 10.6 wide gives 14.
		image_width = (int)shape.getBounds2D().getWidth()+4;
		image_height = (int)shape.getBounds2D().getHeight()+4;
	}
	
	private void setAltCursorLoc(MouseEvent e) {
		if (!showAltCursor) return;
    	// Make sure a document editor is selected.
        try {
            if (frame.getDocumentManager().getSelectedDocumentEditor() == null) return;
        } catch (Exception ex) {
            return;
        }
        // Get the cursor manager.
		BrushShapePaintControl dcp = (BrushShapePaintControl)frame.getDocumentManager().
			getSelectedDocumentEditor().get("brushShapePaintControl", null);
		if (dcp == null) return;
		VisualCanvasPanel vcp = getVCP();
		// The equals check keeps the cursor from being replaced on every move.
		if (!vcp.getContentCursor().equals(transparentCursor)) 
			vcp.setContentCursor(transparentCursor);
		
		Point2D mpoint = null;
		boolean entered = (e != null);
		if (entered) {
			dcp.setLoc(e.getPoint());
			dcp.setActive(true);

			// Repaint works in abstract coordinates, so the point is converted first. The
			// rectangle is centred with 2 extra on each side: centre (100,50) and size 20x10 give
			// (88,43,24,14).
			mpoint = vcp.transformToAbstract(e.getPoint());
			Rectangle2D rep_rect = new Rectangle2D.Double(
					mpoint.getX()-(image_width*0.5)-2, mpoint.getY()-(image_height*0.5)-2,
					image_width+4, image_height+4);
			vcp.repaint(rep_rect, false);
		}
		else {
			dcp.setLoc(null);
			dcp.setActive(false);
		}
		
		// repaint the area of the previous cursor location
		if (cache_loc != null) {
			Rectangle2D rep_rect = new Rectangle2D.Double(
					cache_loc.getX()-(image_width*0.5)-2, cache_loc.getY()-(image_height*0.5)-2,
					image_width+4, image_height+4);
			vcp.repaint(rep_rect, false);
		}
		cache_loc = mpoint;
	}
}
