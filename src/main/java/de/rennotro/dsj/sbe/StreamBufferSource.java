package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSFilterInfo;
import de.rennotro.dsj.DSStreamBufferGraph;

/**
 * The source of a DSStreamBufferGraph: the filters it takes its streams from and the flags the
 * native setup gets for them.
 */
public abstract class StreamBufferSource {
	protected DSFilterInfo[] deviceInfos;
	protected int srcFlags;
	protected DSStreamBufferGraph graph;
	protected long devicePointer;

	protected StreamBufferSource(DSFilterInfo[] deviceInfos, int srcFlags) {
		// The array is stored as given, and getDeviceInfos returns that same array.
		this.deviceInfos = deviceInfos;
		this.srcFlags = srcFlags;
	}

	public DSFilterInfo[] getDeviceInfos() {
		return deviceInfos;
	}

	public int getSrcFlags() {
		return srcFlags;
	}

	/** Called once the graph is set up, with the native pointer of its source device. */
	public void notifySource(DSStreamBufferGraph graph, long devicePointer) {
		// Until this is called, graph is null and devicePointer is 0.
		this.graph = graph;
		this.devicePointer = devicePointer;
	}
}
