package de.rennotro.dsj;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.beans.PropertyChangeListener;

/**
 * 
 * JavaSourceGraph is an instance of DSGraph for playback or 
 * capture of raw (uncompressed video) streams with data provided by a DSJavaSource filter.<br><br>
 *
 * @see DSFiltergraph
 */

public class JavaSourceGraph extends DSGraph {
	private JavaSourceFilter srcFilter;
	private Graphics2D srcGraphics;
	byte[] imgData;
	private boolean stopped;
	
	
	JavaSourceGraph(int inType, int inWidth, int inHeight, float fpsHint, String fileName, DSFilterInfo finfo, boolean inRC, PropertyChangeListener inList) {
		super("empty", inType, inList);
		int b = 24;
		// Any missing or unparsable JSource_bitdepth preference leaves the depth at 24; any other
		// parsed value selects the 4-byte ABGR layout.
		try {b=Integer.valueOf(DSEnvironment.getJavaPreference("JSource_bitdepth"));
		} catch (Exception e) {}
		
		// The last argument tells the filter the pixel format: 0 for 24-bit BGR, 1 for everything
		// else, matching the image type chosen below.
		srcFilter = insertJavaSourceFilter(inWidth, inHeight, fpsHint, b==24?0:1);

		if (fileName != null) {
			// Record control is only available when the native render-to-file call returns 2.
			isRecordControlable = setSourceGraphRenderFile(pointer, fileName, finfo, inRC)==2;
		} else {
   			srcFilter.getFilterInfo().resolve(getPointer());
    		srcFilter.renderPin(srcFilter.getPin(0, 0));
		}

		// The image type must match the format flag passed to the source filter, or submitted
		// bytes are read with the wrong stride.
		BufferedImage bi = new BufferedImage(inWidth, inHeight, b==24?BufferedImage.TYPE_3BYTE_BGR:BufferedImage.TYPE_4BYTE_ABGR);
		srcGraphics = bi.createGraphics();
		
		
		// imgData is the raster's own backing array, so drawing through srcGraphics changes the
		// bytes submitFrame hands over without any copy.
		imgData = ((DataBufferByte)bi.getWritableTile(inWidth, inHeight).getDataBuffer()).getData();
		
		headless = !initXMLGraph(pointer);

		finishSetup();
	}

	/**
	 * Retrieves the surface to draw the source frames on.
	 * @return Graphics2D for surface to draw on
	 */
	public Graphics2D getDrawingSurface() {
		return srcGraphics;
	}
	
	/**
	 * Submits the frame currently drawn on the drawing surface 
	 * to the source filter. Method should be called whenever a 
	 * new frame is drawn.
	 */
	public int submitFrame() {
		// Once stopped, frames are dropped and 0 is returned instead of the filter's result.
		if (stopped) return 0;
		return srcFilter.setJavaImage(imgData);
	}
}
