package de.rennotro.dsj;

public class JavaSourceFilter extends DSFilter 
{
	/**
	 * Binds the filter with a fixed CLSID to the graph at gPointer.
	 */
	JavaSourceFilter(long gPointer) {
		super("DSJ_JavaSourceFilter", "{459512c0-efa9-11da-8ad9-0800200c9a66}", gPointer);
	}

	/**
	 * Hands an image buffer over to the filter.
	 * 
	 * @param bitmapBuffer provide array of proper size and format to hand over image to filter
	 */
	public int setJavaImage(byte[] bitmapBuffer) {
		// The buffer's size and pixel layout must match the graph's format.
		return setSourceBuffer(graphPointer, bitmapBuffer);
	}
	
	
	// NATIVE ACCESS ///////////////////////////////
	
	
	native int setSourceBuffer(long gPointer, byte[] bitmapBuffer);
}
