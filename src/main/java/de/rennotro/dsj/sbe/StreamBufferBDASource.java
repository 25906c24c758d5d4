package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSFilterInfo;

/**
 * A digital TV (BDA) tuner as a stream buffer source; the version is passed on to the native
 * setup in the source flags.
 */
public class StreamBufferBDASource extends StreamBufferSource {
	public StreamBufferBDASource(DSFilterInfo device, int version) {
		// A single device; the version goes to the native setup as the source flags.
		super(new DSFilterInfo[] { device }, version);
	}
}
