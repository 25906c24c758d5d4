/*
 * Implements a clone-stamp brush. Shift-clicking records a source point, and the first drag event
 * afterwards turns that point into an offset from the pointer, so each later dab copies pixels
 * from the same relative position. initPainter reads the size and softness preferences, snapshots
 * the target image into clone_image and builds the brush mask. putFigure walks each segment in
 * dabs, masks the copied region with the brush image through a scratch buffer and draws the result
 * onto the inherited g2. setCloneLoc keeps an on-canvas marker at the source position, and
 * cleanupPaint, called on every press and release, commits bi back to the VisualImage and returns
 * the pooled buffers.
 */
package com.t4l.ib.painttools;

import com.t4l.OSTricks;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ib.painttools.controls.ClonePaintControl;
import com.t4l.image.ImageUtilities;
import com.t4l.io.Tablet;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.paint.AbstractBrush;
import com.t4l.raster.paint.Brushes;
import com.t4l.swing.MessageDialog;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeImageAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class Clone extends Brush
{
	/**
	 * Preference keys read and, when missing, written in PreferenceManager.roaming by initPainter.
	 */
	public static String clone_size = "clone_size";
	public static String clone_softness = "clone_softness";
	
//-------------------------------------------------------------------------------------------------------
	ApplicationFrame frame;
	boolean showingBrushShape = false;
//-------------------------------------------------------------------------------------------------------
	/** previous x loc in image */
	private int prevX;
	/** previous y loc in image */
	private int prevY;	
	private int startX, startY;
	private boolean dragging;

	String currentBrush = Brushes.DEFAULT_BRUSH;
	float strokeWidth = 20;
	float currentSoftness = 0f;
	VisualMember cloneMember;
	BufferedImage clone_image;
	BufferedImage clone_scratch;
	boolean needToRebuildBrush = false;
	private final Object synchronizationLock = new Object();
	/**
	 * Last marker position in abstract coordinates, kept so that the next setCloneLoc call can
	 * repaint and erase the old marker.
	 */
	Point2D cache_clone_curosr_loc;
	/**
	 * This field has two meanings. While clone_initializing is true it holds the shift-clicked
	 * abstract point. After the next drag it holds that point minus the first drag point, and it
	 * is added to every painted location to find that location's source.
	 */
	Point2D clone_marker_offset;
	boolean clone_initializing;
	
	
	ClonePaintControl clone_marker;
	ChangeImageAction changeImageAction;
	
	public Clone(ApplicationFrame frame)
	{
		super(frame, Brush.BRUSH_MODE);
		this.frame = frame;
	} 
	
	
	
	
	/**
	 * setCloneLoc runs first so a pending source point becomes an offset before the test below.
	 * With no source point, the event is consumed and nothing is painted.
	 */
	public void mouseDragged(MouseEvent e)
	{             
		setCloneLoc(e);
		
		if(clone_marker_offset != null && !clone_initializing)
			super.mouseDragged(e);
		else
			e.consume();
		
	}	
	
	
	
	public void mouseReleased(MouseEvent e)
	{      
		setCloneLoc(null);
		
		// Shift on release also resets the source point, so the next drag re-anchors the offset.
		if(e.isShiftDown())
		{
			VisualCanvasPanel vcp = this.getVCP();
			clone_marker_offset = vcp.transformToAbstract(e.getPoint());	
			clone_initializing = true;
		}
		
		cleanupPaint();
		
		super.mouseReleased(e);

	}   
        public void mousePressed(MouseEvent e)
    	{  	
            setCloneLoc(null);
		
            cleanupPaint();
		
            if(e.isShiftDown())
            {
                VisualCanvasPanel vcp = this.getVCP();
                clone_marker_offset = vcp.transformToAbstract(e.getPoint());	
                clone_initializing = true;
            }
		
            // Only a warning is shown; super still runs, and putFigure then returns early because
            // no offset exists.
            if(clone_marker_offset == null && !clone_initializing)
            {
                MessageDialog.showWarningDialog(frame, "You must set a source point to use the Clone Tool. Shift-click to define a source point.", "imageblender.clonetool.error");
            }

            super.mousePressed(e);
    	}	
    	
    	private void setCloneLoc(MouseEvent e)
    	{
    		// The marker is looked up from the selected document editor on each call, before the
    		// null-offset return.
    		clone_marker = 
			(ClonePaintControl) frame.getDocumentManager().
			getSelectedDocumentEditor().get("clonePaintControl", null);
    		
    		VisualCanvasPanel vcp = this.getVCP();
    		
    		if(clone_marker_offset == null)return;
    		
    		// For example, a shift-click at (50,40) followed by a first drag at (200,120) gives an
    		// offset of (-150,-80), so painting at (210,125) copies from (60,45).
    		if(clone_initializing && e != null)
    		{
    			clone_initializing = false;
    			Point2D abstractPoint = vcp.transformToAbstract(e.getPoint());
    			
    			double cx = clone_marker_offset.getX() - abstractPoint.getX();
    			double cy = clone_marker_offset.getY() - abstractPoint.getY();
    			clone_marker_offset.setLocation(cx, cy);
    		}
    		
    		Point2D mpoint = null;
    		
    		if(e != null)
    		{
    			mpoint = vcp.transformToAbstract(e.getPoint());
    			mpoint.setLocation(mpoint.getX() + clone_marker_offset.getX(),
    					mpoint.getY() + clone_marker_offset.getY());
    			
        		Point2D sp = vcp.transformToScreen(mpoint);    			
        		clone_marker.setLoc(sp);
        		clone_marker.setActive(true);
        		
        		// A 20x20 screen box around the marker is converted to abstract coordinates
        		// because repaint takes abstract regions.
        		Rectangle2D markerRect = new Rectangle2D.Double(sp.getX() - 10, sp.getY() - 10, 20, 20);
    			vcp.repaint(vcp.transformToAbstract(markerRect), false);
    		}
    		else
    		{
    			clone_marker.setLoc(null);
    			clone_marker.setActive(false);
    		}
    		
    		if(cache_clone_curosr_loc != null)
    		{
    			Point2D sp = vcp.transformToScreen(cache_clone_curosr_loc);
    			Rectangle2D cursorRect = new Rectangle2D.Double(sp.getX() - 10, sp.getY() - 10, 20, 20);
    			vcp.repaint(vcp.transformToAbstract(cursorRect), false);
    		}
    		
    		if(mpoint != null)
    			cache_clone_curosr_loc = mpoint;
    		else
    			cache_clone_curosr_loc = null;
    	}
    	
    	
	protected void paintSegment(int x1, int y1, int x2, int y2)
	{
		// Delegates with a width of strokeWidth + 10 in place of the inherited default.
		super.paintSegment(strokeWidth + 10, x1, y1, x2, y2);
	}
	
	double distance = 0;
	/**
	 * Sentinel meaning that no dab position has been recorded since cleanupPaint.
	 */
	double drawnx = -999999;
	double drawny = -999999;
	
	protected void putFigure_texture(double x1, double y1, double x2, double y2, boolean forceDraw, AffineTransform transform) 
	{
		putFigure(x1, y1, x2, y2, forceDraw, transform);
	}
	
	protected void putFigure(double x1, double y1, double x2, double y2, boolean forceDraw, AffineTransform transform) 
	{	
		float pressure = Tablet.getTabletPressure();
		// Pressure becomes the alpha of g2. Values below 0.95 are halved, so 0.6 paints at 0.3
		// while 0.97 stays at 0.97.
		if(pressure  >= 0)
		{
			if(pressure < 0.95)pressure *= 0.5f;
			
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, pressure));
		}
		
		// The pressure composite above is applied even when this returns.
		if(clone_marker_offset == null || clone_initializing)return;
		VisualCanvasPanel vcp = getVCP();
		if(vcp == null) return;
		
		if(this.clonebrush == null)
			this.getCurrentBrush();

		double spacing = this.clonebrush.calculateSpacing();
	
		// get brush image
		BufferedImage bimage = getCurrentBrush();		

		// build line equation
		double dx = x2 - x1;
		double dy = y2 - y1;
		double distance = Math.sqrt((dx * dx) + (dy * dy));
		// A zero-length segment is treated as length 1, which avoids dividing by zero in the
		// slopes while still painting one dab at i = 0.
		if(distance == 0)distance = 1;
		double slopex = dx / distance;
		double slopey = dy / distance;

		int brushWidth = bimage.getWidth();
		int brushHeight = bimage.getHeight();
		double brushWidthRadius = brushWidth * .5f;
		double brushHeightRadius = brushHeight * .5f;

		// Spacing is a fraction of brush width. With a 100 px brush and the 0.025 fallback, dabs
		// fall every 2.5 px.
		if(spacing <= 0.0)spacing = 0.025;
		double stepSize = brushWidth * spacing;

		// draw figure
		boolean drawfirst = true;
		
		boolean draw = forceDraw;
		if(!forceDraw)
		{
			// Unless forced, a segment is drawn only once its end lies more than one step from the
			// last drawn end, which stops tiny moves from stacking dabs.
			if(drawnx == -999999)drawnx = x1;
			if(drawny == -999999)drawny = y1;
			
			double ddx = x2 - drawnx;
			double ddy = y2 - drawny;
			double ddistance = Math.sqrt((ddx * ddx) + (ddy * ddy));				

			if(ddistance > stepSize)
			{
				draw = true;
				drawnx = x2;
				drawny = y2;
			}
		}
		
		if(draw)
		{
			// Dabs are centred at points i pixels along the segment from (x1,y1).
			for(double i = 0; i <= distance; i += stepSize) 
			{
				if(!drawfirst)
				{
					drawfirst = true;
					continue;
				}
				else
				{
					brushWidth = bimage.getWidth();
					brushHeight = bimage.getHeight();
					int dx1 = (int) (x1 + (i * slopex) - brushWidthRadius);
					int dy1 = (int) (y1 + (i * slopey) - brushHeightRadius);
					int dx2 = dx1 + brushWidth;
					int dy2 = dy1 + brushHeight;
					int sx = 0;
					int sy = 0;

					// Dabs crossing the right or bottom edge are clipped, and the narrowed size
					// applies to that dab only.
					if(dx2 > bi.getWidth())
					{
						dx2 = bi.getWidth();
						brushWidth = dx2 - dx1;
					}
					// With a left clip, the skipped brush columns become the source start. For
					// example, dx1 = -5 with width 20 gives dx2 = 15 and sx = 5.
					if(dx1 < 0)
					{
						sx = brushWidth-dx2;
						dx1 = 0;
					}
					if(dy2 > bi.getHeight())
					{
						dy2 = bi.getHeight();
						brushHeight = dy2 - dy1;
					}							
					if(dy1 < 0)
					{
						sy = brushHeight-dy2;
						dy1 = 0;
					}							

					// The source rectangle is the clipped destination shifted by the clone offset,
					// read from the clone_image snapshot rather than from pixels already painted
					// into bi.
					int cx1 = (int) (dx1 + clone_marker_offset.getX());
					int cy1 = (int) (dy1 + clone_marker_offset.getY());
					int cx2 = (int) (dx2 + clone_marker_offset.getX());
					int cy2 = (int) (dy2 + clone_marker_offset.getY());	
					Graphics2D g = clone_scratch.createGraphics();
					// The scratch buffer is reused for every dab, so it is cleared to transparent
					// first.
					g.setComposite(AlphaComposite.Clear);
					g.fillRect(0, 0, clone_scratch.getWidth(), clone_scratch.getHeight());
					g.setComposite(AlphaComposite.SrcOver);
					g.drawImage(clone_image, sx, sy, brushWidth, brushHeight, cx1, cy1, cx2, cy2, null);
					// DstIn keeps the copied pixels only where the brush image is opaque, scaling
					// their alpha by the brush's alpha.
					g.setComposite(AlphaComposite.DstIn);
					g.drawImage(bimage, 0, 0, null);
					g.dispose();				

					// Only the (sx,sy)-(brushWidth,brushHeight) part of the scratch buffer is
					// drawn, matching the clipped destination.
					g2.drawImage(clone_scratch, dx1, dy1, dx2, dy2,
							sx, sy, brushWidth, brushHeight, null);
				}
			}
		}
		
		// The screen repaint runs for every segment, including those skipped by the step gate.
		Point2D p2 = vcp.transformToScreen(new Point2D.Double(x1, y1));
		Point2D p1 = vcp.transformToScreen(new Point2D.Double(x2, y2));
	
		paintSegment((int)p1.getX(), (int)p1.getY(),(int)p2.getX(), (int)p2.getY());		
	}
	
	private void cleanupPaint()
	{
		// Commits the painted buffer back to the target image before the graphics are disposed.
		if(vi != null && bi != null )
		{	
			vi.changeBufferedImage(bi);
		}
		
		if(g2 != null)
		{
			g2.dispose();
		}
		
		setCloneLoc(null);

		// The pooled images are returned and nulled, so the next initPainter takes a fresh
		// snapshot of the image.
		if(clone_image != null)
			ImageUtilities.checkinImage(clone_image);
		if(clone_scratch != null)
			ImageUtilities.checkinImage(clone_scratch);
		clone_image = null;
		clone_scratch = null;
		
		// Resets the step gate so that the next stroke starts its spacing from its own first
		// point.
		distance = 0;
		drawnx = -999999;
		drawny = -999999;
		dragging = false;
	}
	
	BufferedImage cloneBrushImage = null;
	Paint currentBrushColor =  null;
	AbstractBrush clonebrush  = null;
	private BufferedImage getCurrentBrush()
	{
		// The mask is rebuilt when no brush exists yet or when initPainter flagged a changed size
		// or softness.
		if(clonebrush == null || this.needToRebuildBrush)
		{
			Hashtable brushes = Brushes.getBrushes();
			clonebrush = (AbstractBrush) brushes.get(Brushes.DEFAULT_BRUSH);	
			cloneBrushImage = ImageUtilities.checkoutImage((int)strokeWidth, (int)strokeWidth, BufferedImage.TYPE_INT_ARGB);
	
		if(clonebrush.hasSoftness())
			clonebrush.setSoftness(this.currentSoftness);			
		clonebrush.set3D(false);
		// The mask is rendered in black because only its alpha is used, through DstIn in
		// putFigure.
		clonebrush.getImage(cloneBrushImage, Color.black);
	    
		setAltCursorShape(this.getBrushShape());
	        
			needToRebuildBrush = false;
		}
		return cloneBrushImage;
	}
	
	 public Shape getBrushShape()
	    {
	        Shape outline = clonebrush.getOutline();
	        Rectangle2D bounds = outline.getBounds2D();
	        
	        // The outline is scaled so its larger side equals strokeWidth, keeping its aspect
	        // ratio. For example, 50x25 bounds with a width of 100 give a ratio of 2 and a 100x50
	        // shape.
	        double ratio = ((double)strokeWidth) / Math.max(bounds.getWidth(), bounds.getHeight());
	        double nw = bounds.getWidth() * ratio;
	        double nh = bounds.getHeight() * ratio;
	        
	        Rectangle2D normalizedRect = new Rectangle2D.Double(0, 0, nw, nh);
	        
	        AffineTransform transform = AffineTransformUtils.createTransform(bounds, normalizedRect);
	       
	        return clonebrush.getOutline(transform);
	    }
	
	public void initPainter()
	{    	
		float psw = 0f;
		float pcs = 0f;
		
		needToRebuildBrush = false;
		
		
		try {
		// -1 marks a missing preference. It is replaced by the default, stored, and a rebuild is
		// forced.
		psw = PreferenceManager.roaming.getFloat(clone_size, -1);
		if (psw == -1f) {
			psw = 100.0f;
			PreferenceManager.roaming.setFloat(clone_size, psw );
			needToRebuildBrush = true;
		}
		pcs = PreferenceManager.roaming.getFloat(clone_softness, -1);	
		if(pcs == -1){
			pcs = Brushes.DEFAULT_SOFTNESS;
			PreferenceManager.roaming.setFloat(clone_softness, pcs);
			needToRebuildBrush = true;
		}
		} catch (Exception ignored) {
			
		}
		
		// A changed size or softness marks the cached mask for rebuilding in getCurrentBrush.
		if(strokeWidth != psw)
		{
			needToRebuildBrush = true;
			strokeWidth = psw;
		}
		     
		
		if(currentSoftness != pcs)
		{
			needToRebuildBrush = true;
			currentSoftness = pcs;
		}
		
		VisualMember target = this.getTargetMember();
		if(target instanceof VisualImage)
			vi = (VisualImage)target;
				
		BufferedImage source;
		// The working buffer bi is preferred when it exists; otherwise the image is taken from the
		// VisualImage.
		if(bi == null)
			source = vi.getBufferedImage();
		else
			source = bi;
		
		int width = source.getWidth();
		int height = source.getHeight();

		// The snapshot is taken only while clone_image is null, which holds after construction and
		// after each cleanupPaint.
		if(this.clone_image == null)
		{
			this.clone_image = ImageUtilities.checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g = (Graphics2D)clone_image.getGraphics();
			g.drawImage(source, 0,0, null);
			g.dispose();			
			
			if(OSTricks.usingTiger)
				ImageUtilities.prepImageForTiger(clone_image);
		
			// The scratch buffer has the same strokeWidth-square size as the brush mask, so the
			// per-dab drawing in putFigure lines up with the mask.
			clone_scratch = ImageUtilities.createBufferedImage((int)strokeWidth,(int)strokeWidth, BufferedImage.TYPE_INT_ARGB, true);
			
			if(bi != null)
				if(OSTricks.usingTiger)
					ImageUtilities.prepImageForTiger(bi);
		}
	
		getCurrentBrush();
	}
}
