package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Vector;

/**
 * DSJ renderer controls for setting the output rect and 
 * passing overlay images to the native renderer.<br><br>
 */
public class DirectDrawControls extends RendererControls {
	private Graphics2D g2d;
    AffineTransform at;
    private double jadX, jadY, jadWidth, jadHeight;
    private int lastW, lastH;
    private BufferedImage img, overlay, drawImage;
    private long keyedColor = -1;
	private Color kc;
    private double[] coords = new double[] {1,1,1,1}; 
    private Vector listeners = new Vector();
    private int[][] loc = new int[2][4]; //x,y,width,height
    
        DirectDrawControls(DSFiltergraph inGraph) {
        super(inGraph);

 		// Type 0 identifies these controls as the native renderer variant.
 		type = 0;
        try {
	        // Row 0 of loc holds the main image rect, row 1 the overlay rect, each as x, y, width,
	        // height.
	        loc[0][2] = (int)(inGraph.getMediaDimension().getWidth());
	        loc[0][3] = (int)(inGraph.getMediaDimension().getHeight());
        } catch (Exception e) {e.printStackTrace();}
    }
    
    /**
     * Set renderer image output rect. 
     * @param x
     * @param y
     * @param width
     * @param height
     * @param aspectRatioMode
     */
	public void setOutputRect(int x, int y, int width, int height, int aspectRatioMode) throws DSJException {
		if (!graph.getActive()) throw new DSJException("Graph not active", -2);
		params[0] = x;
		params[1] = y;
		params[2] = width;
		params[3] = height;
		params[4] = aspectRatioMode;
 		// Message 0x4 sets the output rect; params holds x, y, width, height and aspect mode in
 		// that order.
 		controlRenderer(graphPointer, 0x4, params);
    }
          
	  
   /**
    *  Set overlay image with optional key colour.
    *  Supplied <b>BufferedImage</b> must carry its own alpha channel data with a byte based raster.
    *  @param overlayPicture Overlay image data to be mixed with main image. 
    *  If set to <b>null</b>, overlay will be removed.
    *  
    *  @param source Optional integers [x, y, width, height] values to limit source image blitting. If set to 
    *  null, size of supplied image is used.
    *
    *  @param keyedColor Optional key colour, only the lower 24 bits are used.
    *
    *  @param alpha Not used.
    *  @return true
    */
	public synchronized boolean setOverlayImage(BufferedImage overlayPicture, int[] source, Color keyedColor, float alpha) throws DSJException {
		if (!graph.getActive()) throw new DSJException("Graph not active", -2);
		
		if (overlayPicture == null) {
			this.overlay=null;
			// Without a parent component nothing is shown natively, so removal is only sent when
			// one exists.
			if (graph.getParent() != null)
				nativeSetOverlay(graphPointer, graph, null, null, 0, 0, graph.isFullScreen);
			return true;
		}
		
		 // An image without alpha is refused before any state below is changed.
		 if (!overlayPicture.getColorModel().hasAlpha()) {
			 throw new DSJException("DirectDrawControls: supplied overlay image has no alpha channel", -120);

		 }

	    loc[1][0] = source == null?0:source[0];
		loc[1][1] = source == null?0:source[1];
		loc[1][2] = source == null?overlayPicture.getWidth():source[2];
		loc[1][3] = source == null?overlayPicture.getHeight():source[3];
		
		 if (keyedColor != null) {
			 this.kc = keyedColor;
			 // Only the lower 24 bits are kept, e.g. opaque red 0xFFFF0000 becomes 0xFF0000.
			 this.keyedColor = keyedColor.getRGB()&0xFFFFFF;
		 } else {
			 this.kc = null;
			 this.keyedColor = -2323;
		 }
		
		 // This cast requires a byte-backed raster; an int-packed image throws ClassCastException
		 // here.
		 byte[] data = ((DataBufferByte)overlayPicture.getWritableTile(overlayPicture.getWidth(), 
    		overlayPicture.getHeight()).getDataBuffer()).getData();

		// The overlay is kept even when the graph has no parent, so displayResized can resend it
		// later.
		this.overlay=overlayPicture;

		if (graph.getParent() != null)
			nativeSetOverlay(
				graphPointer,
				graph,
				data,
				new int[] {0, 0, overlayPicture.getWidth(), overlayPicture.getHeight(), source==null?0:source[0], source==null?0:source[1], source==null?overlayPicture.getWidth():source[2], source==null?overlayPicture.getHeight():source[3]},
				this.keyedColor,
				0,
				graph.isFullScreen);

		return true;
	}
	
	public void displayResized(int x, int y, int w, int h) {
		 // Only a change in size triggers a resend, so a move at the same size keeps the old rect.
		 if (overlay != null && (w!=lastW || h!=lastH)) {
			lastW=w; lastH=h; 
			 if(!graph.isFullScreen)
				 setOverlayImage(overlay, new int[] {x, y, w, h}, kc, 0);
			 else {	if ((x>>16)!=0) setOverlayImage(overlay, new int[] {x&0xffff, y, w, h}, kc, 0);}
		}
	}
		
	native boolean nativeSetOverlay(
		long graphPtr,
		DSFiltergraph grObject,
		byte[] data, 
		int[] source, 
		long keyedColor, 
		float alpha, 
		boolean fs);
    
	native boolean controlRenderer(long graphPtr, int msg, int[] params);


}
