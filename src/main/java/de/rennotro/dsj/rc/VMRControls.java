package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSEnvironment;
import de.rennotro.dsj.DSFilter;
import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;

/***
 *  Simplified access to Video Mixing Renderer.
 *
 *	Allows manipulation of ProcAmp values for multiple inputs 
 *	and overlay image display.<br>
 *	 
 *	VMRControls.setAlpha (0, 1) - 		Set alpha for main image.<br><br>
 *	VMRControls.setAlpha (1, 0.5f) - 	Set alpha for input 1.<br><br>
 *	VMRControls.setContrast (0, 0.5f) - Set contrast for main image.
 *	 
 **/

public class VMRControls extends RendererControls {
	private int sourceCount, bmpWidth, bmpHeight, maxIns = 3; //maximum number of sources
	private long graphPointer;
	private boolean overlaySet;

	private float[] procAmpCaps = new float[16];
	private DSFilter filter;
	private WritableRaster raster;
	byte[] data;
	
	VMRControls(DSFiltergraph rDev) throws DSJException {
		super(rDev); 
		graphPointer = rDev.getID(); 
		// Type 32 identifies the mixing renderer variant.
		type=32;
		
		if (setupVMRControls(graphPointer, procAmpCaps) < 0) {
			throw new DSJException("VMRControls: initialization failed", -400);
		}
		
		try { maxIns = Integer.valueOf(DSEnvironment.getXMLPreference("VMR_Inputs"));} catch (Exception e) {}
		// The input count comes from the VMR_Inputs preference but is never set below 3.
		maxIns = maxIns<3?3:maxIns;
		IMG = maxIns;
	}
	
	/**
	 * Passes stream data from file to specified input 
	 * @param path the media file
	 * @param index input index
	 * @param mode passed on to the renderer
	 * @return false if set graph file failed
	 */
	public boolean addFileSource(String path, int index, int mode) {
		// index equal to maxIns is still accepted here and in the other index checks.
		if (index > maxIns) return false;
		if (!addVMRFileSource(graphPointer, path, index, mode)) return false;;
		// A new source on input 0 changes the main stream, so the graph is told to update.
		if (index==0) graph.graphChanged();
		return true;
	}
	
	/**
	 * Passes stream data from another filter (output) to specified input 
	 * @param index input index
	 * @param info DSFilterInfo for source filter
	 * @param mode reserved
	 * @return false if input graph failed
	 */
	public boolean addFilterSource(DSFilterInfo info, int index, int mode) {
		if (index > maxIns) return false;
		return addVMRFilterSource(graphPointer, info, index, 0);
	}
	
	/**
	 * Passes reference to graph to specified input, allowing to use live video or 
	 * recording input.
	 * @param rDev graph (or subgraph) as rendering device
	 * @param index input index
	 * @param mode reserved
	 * @return false if input graph failed
	 */
	public boolean addGraphSource(DSFiltergraph rDev, int index, int mode) {
		if (index > maxIns) return false;
		return addVMRGraphSource(graphPointer, rDev.getID(),  index, 0);
	}
	
	/**
	 * Removes input source
	 * @param index input index
	 * @param mode reserved
	 * @return false if input graph failed
	 */
	public boolean removeSource(int index, int mode) {
		if (index > maxIns) return false;
		// Removing means reconnecting the input to a filter marked as not rendered.
		return addVMRFilterSource(graphPointer, DSFilterInfo.doNotRender(), index, 0);
	}
	
	/**
	 * Show Property page of filter.
	 */
	public void showVMRPropertyPage() { controlRenderer(graphPointer, -1, params);
	}

	/**
	 * @return number of provided inputs 
	 */

	public int getNumberOfInputs() {
		return maxIns;
	}
	
	/**
	 * Sets output alpha.
	 * @param index stream index
	 * @param alpha  alpha to set
	 */
	public void setAlpha(int index, float alpha) throws DSJException {
		if (index > maxIns) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", -2);
		params[0] = index;
		// Alpha is sent as a percentage, e.g. 0.5 becomes 50.
		params[1] = (int)(alpha * 100);
		controlRenderer(graphPointer, 0x1, params);
	}

	/**
	 * Sets stacking order for sources.
	 * @param index desired index
	 */
	public void setZOrder(int index, int order) throws DSJException {
		if (index > maxIns) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", -2);
		params[0] = index;
		params[1] = order;
		controlRenderer(graphPointer, 0x2, params);
	}

  /**
    * Set renderer image output rect for an input. 
    * @param index
    * @param x
    * @param y
    * @param width
    * @param height
    */
	public void setOutputRect(int index, int x, int y, int width, int height) throws DSJException {
		if (index > maxIns) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", -2);
		params[0] = index;
		params[1] = x;
		params[2] = y;
		params[3] = width;
		params[4] = height;
		controlRenderer(graphPointer, 0x4, params);
    }

	/**
	 * Returns ranges for ProcAmp functions
	 * @return the four values stored for the ProcAmp property at the given index
	 */
	public float[] getVProcAmpRanges(int index) {
		float[] p = new float[4];
		// procAmpCaps holds four floats per property; an index of 4 or more reads past its 16
		// entries and throws.
		System.arraycopy(procAmpCaps, index*4, p, 0, 4);
		return p;
	}

	/**
	 * sets contrast
	 * @param val
	 */
	public void setContrast(int index, float val) throws DSJException {
		if (index > maxIns) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", -2);
		// Contrast uses slots 0 and 1 of procAmpCaps as its minimum and maximum.
		if (val < procAmpCaps[0] || val > procAmpCaps[1])
			throw new DSJException("VMRControls: value out of range", -401);
	
		params[0] = index;
		params[1] = 0;
		// Values are sent as thousandths, e.g. 1.25 becomes 1250; params[1] picks the property.
		params[2] = (int)(val*1000);
		controlRenderer(graphPointer, 0x8, params);
	}
		
	/**
	 * sets brightness
	 * @param val
	 */
	public void setBrightness(int index, float val) throws DSJException {
		if (index > maxIns) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", -2);
		// Brightness range sits at slots 4 and 5.
		if (val < procAmpCaps[4] || val > procAmpCaps[5])
			throw new DSJException("VMRControls: value out of range", -401);
		
		params[0] = index;
		params[1] = 1;
		params[2] = (int)(val*1000);
		controlRenderer(graphPointer, 0x8, params);
	}
	
	/**
	 * sets colour shift
	 * @param val
	 */
	public void setHUE(int index, float val) throws DSJException {
		if (index > maxIns) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", -2);
		// Hue range sits at slots 8 and 9.
		if (val < procAmpCaps[8] || val > procAmpCaps[9])
			throw new DSJException("VMRControls: value out of range", -401);
		
		params[0] = index;
		params[1] = 2;
		params[2] = (int)(val*1000);
		controlRenderer(graphPointer, 0x8, params);
	}

	/**
	 * sets colour saturation
	 * @param val
	 */
	public void setSaturation(int index, float val) throws DSJException {
		if (index > maxIns) return;
		if (!graph.getActive()) throw new DSJException("Graph not active", -2);
		// Saturation range sits at slots 12 and 13, while the property code sent is 4, not 3.
		if (val < procAmpCaps[12] || val > procAmpCaps[13])
			throw new DSJException("VMRControls: value out of range", -401);

		params[0] = index;
		params[1] = 4;
		params[2] = (int)(val*1000);
		controlRenderer(graphPointer, 0x8, params);
	}

	/**
	  *  Set overlay image with optional colour key and alpha.
	  *  Supplied <b>BufferedImage</b> must carry its own alpha channel data with a byte based raster.
	  *  @param img An image to be mixed with primary input render stream. 
	  *  If set to <b>null</b>, overlay will be removed if present.
	  *  
	  *  @param source Optional integers [x, y, width, height] values to limit source image blitting. If set to 
	  *  null, size of supplied image is used.
	  *
	  *  @param keyedColor Optional key colour.
	  *  @param alpha Transparency for new bitmap.
	  *  @return true if data was set as overlay image.
    */
	public synchronized boolean setOverlayImage(java.awt.image.BufferedImage img, int[] source, Color keyedColor, float alpha) throws DSJException {
		if (!graph.getActive()) throw new DSJException("Graph not active", -2);
		
		if (img == null) {
			renderAlphaBitmap(graphPointer, null, null, -1, 1f);
			return overlaySet = false;
		}

		 if (!img.getColorModel().hasAlpha()) {
			 throw new DSJException("VMRControls: supplied overlay image has no alpha channel", -120);

		 }

		 // Once an overlay is set, replacements must have the same size as the first image.
		 if (overlaySet && (img.getWidth() != bmpWidth || img.getHeight() != bmpHeight))
			 throw new DSJException("VMRControls: updated image differs in format", -120);

		 raster =  img.getWritableTile(img.getWidth(), img.getHeight());

		 // Only byte-backed rasters are accepted; other buffers fail the cast and are reported as
		 // code -120.
		 try {data = ((DataBufferByte)raster.getDataBuffer()).getData();
		 } catch (Exception e) {
			 throw new DSJException("VMRControls: incompatible image buffer", -120);
		 }
		  
		 // Other 4-byte layouts are rewritten in place to A, B, G, R order, which changes the
		 // caller's image data.
		 if (img.getType() != BufferedImage.TYPE_4BYTE_ABGR && img.getType() != BufferedImage.TYPE_4BYTE_ABGR_PRE) { //convert to ABGR...
			// Row stride assumes 4 bytes per pixel, e.g. 640 wide gives 2560 bytes.
			int overlayWidth = img.getWidth()*4;
			int i=0, col, p = 0;
			byte[] pData = new byte[4], temp = new byte[4];
			while (p < img.getHeight()) {
				col = 0;
				while (col<overlayWidth) {
					System.arraycopy(data, i+col, temp, 0, 4);
					try {
						pData[0] = (byte)img.getColorModel().getAlpha(temp);
						pData[1] = (byte)img.getColorModel().getBlue(temp);
						pData[2] = (byte)img.getColorModel().getGreen(temp);
						pData[3] = (byte)img.getColorModel().getRed(temp);
						data[i+col] = pData[0]; 
						data[i+col+1] = pData[1]; 
						data[i+col+2] = pData[2]; 
						data[i+col+3] = pData[3];
					} catch (Exception e) {
						throw new DSJException("VMRControls: incompatible image buffer", -120);
					}
					col+=4;
				}
				i+=overlayWidth;
				p++;
			}
		 }

		  bmpWidth = img.getWidth();
		  bmpHeight = img.getHeight();

		  // First entry 0x10000 marks an update of an existing overlay; then come image size and
		  // the source rect, which defaults to the whole image.
		  int[] params = new int[] {overlaySet?0x10000:0, 0, img.getWidth(), img.getHeight(), source==null?0:source[0], source==null?0:source[1], source==null?img.getWidth():source[2], source==null?img.getHeight():source[3]};

			// Rechecked because the pixel conversion above may take long enough for the graph to
			// stop.
			if (!graph.getActive()) throw new DSJException("Graph not active", -2);
		  
		  // overlaySet follows the native result, so a failed render lets the next image have any
		  // size.
		  return overlaySet = renderAlphaBitmap(graphPointer, data, params, keyedColor==null?-1:keyedColor.getRGB(), alpha);
	}
	
	/////////// native methods ////////////////////////
	
	native long setupVMRControls(long rendererPtr, float[] values);
	native boolean controlRenderer(long graphPtr, int code, int[] params);
	native boolean addVMRFileSource(long graphPtr, String path, int index, int p);
	native boolean addVMRFilterSource(long graphPtr, DSFilterInfo finfo, int index, int p);
	native boolean addVMRGraphSource(long graphPtr, long refPtr,  int index, int p);
	native boolean renderAlphaBitmap(long sPtr, byte[] data, int[] params, int keyedColor, float alpha);
	native boolean animateImageOverlay(long sPtr, float deltaX, float deltaY, float deltaZ, float deltaAlpha, int time, float first);
}
