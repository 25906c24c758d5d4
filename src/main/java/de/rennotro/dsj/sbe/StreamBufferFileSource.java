package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSFilterInfo;

/**
 * A recorded stream buffer file as a stream buffer source.
 */
public class StreamBufferFileSource extends StreamBufferSource {
	public StreamBufferFileSource(DSFilterInfo file) {
		// A single file input with source flags 0.
		super(new DSFilterInfo[] { file }, 0);
	}
}
