package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * DSJ class for compositing the graph image and 
 * an overlay image on top.<br><br>
 * The composite image is drawn onto the canvas of DSJ surface components.
 * Uses no native methods.
 */
public class J2DControls extends RendererControls {
	private Graphics2D g2d;
    AffineTransform at;
    private double jadX, jadY, jadWidth, jadHeight;
    private BufferedImage img, overlay, drawImage;
    private double[] coords = new double[] {1,1,1,1}; 
    private Vector listeners = new Vector();
    private int[][] loc = new int[2][4]; //x,y,width,height
    
        J2DControls(DSFiltergraph inGraph) {
        super(inGraph);

 		// Type 2 identifies the pure Java2D compositing variant.
 		type = 2;
        try {
	        img = inGraph.getImage();
	        // The composite buffer is fixed at the media size when constructed and is not resized
	        // later.
	        drawImage = new BufferedImage((int)(inGraph.getMediaDimension().getWidth()),
	        		 (int)(inGraph.getMediaDimension().getHeight()),
	        		 BufferedImage.TYPE_INT_ARGB);
	        g2d = drawImage.createGraphics();
	        at = new AffineTransform(g2d.getTransform());
	        loc[0][2] = (int)(inGraph.getMediaDimension().getWidth());
	        // Row 0 of loc holds the main image rect, row 1 the overlay rect, each as x, y, width,
	        // height.
	        loc[0][3] = (int)(inGraph.getMediaDimension().getHeight());
        } catch (Exception e) {e.printStackTrace();}
    }
    
    /**
     * With an overlay, both images are drawn into the media-sized buffer, which is then scaled to
     * the component bounds; without one, the graph image is drawn directly.
     */
    public void composite(Graphics g) {
    		if (overlay != null) {
    			g2d.drawImage(img, loc[0][0], loc[0][1], loc[0][2], loc[0][3], null);
    			g2d.drawImage(overlay, loc[1][0], loc[1][1], loc[1][2], loc[1][3], null);
    			g.drawImage(drawImage  , 0, 0, (int)graph.asComponent().getBounds().getWidth(), (int)graph.asComponent().getBounds().getHeight(), null);
    		} else
    			g.drawImage(img, loc[0][0], loc[0][1], loc[0][2], loc[0][3], null);
    }
    
    /**
     * Set image output rect for the main image (0) or the overlay (1). 
     * @param window 0 for the main image, 1 for the overlay
     * @param x
     * @param y
     * @param width
     * @param height
     */
	public void setOutputRect(int window, int x, int y, int width, int height) throws DSJException {
		// Only 0 and 1 are valid; larger values are ignored without error, while a negative index
		// throws from the array access.
		if (window > 1) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", -2);
		loc[window][0] = x;
		loc[window][1] = y;
		loc[window][2] = width;
		loc[window][3] = height;
    }
          
	  
   /**
    *  Set overlay image.
    *  @param overlay Overlay image data to be mixed with main image. 
    *  If set to <b>null</b>, overlay will be removed.
    *  
    *  @param source Optional integers [x, y, width, height] values to place the overlay. If set to 
    *  null, size of supplied image is used.
    *
    *  @param keyedColor Not used.
    *
    *  @param alpha Not used.
    *  @return true
    */
	public boolean setOverlayImage(BufferedImage overlay, int[] source, Color keyedColor, float alpha) throws DSJException {
		if (!graph.getActive()) throw new DSJException("Graph not active", -2);
		
		this.overlay=overlay;
		// A null overlay switches composite back to direct drawing; the old overlay rect is kept.
		if (overlay == null) return true;
		
	    // The overlay rect defaults to the image's own size at the origin.
	    loc[1][0] = source == null?0:source[0];
		loc[1][1] = source == null?0:source[1];
		loc[1][2] = source == null?overlay.getWidth():source[2];
		loc[1][3] = source == null?overlay.getHeight():source[3];
		
		return true;
	}
	
}
