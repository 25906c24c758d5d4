package de.rennotro.dsj.sink;

/**Root-class for a set of stream "output description" classes, describing sinks that can be 
 * attached to a stream graph. Can be network or file type.
 * 
 */


public class Sink {
	/**
	 * majorType is NETWORK or FILE, subType depends on the sink family, and flags is a bit set
	 * such as the FileSink flags.
	 */
	public int majorType, subType, flags;
	
	/** NetworkSink type id. */
	public final static int NETWORK = 0;
	/** FileSink type id. */
	public static final int FILE = 1;
	

}
