package de.rennotro.dsj.rc;

import de.rennotro.dsj.DSFiltergraph;
import de.rennotro.dsj.DSJException;

/**
 * Controls of the renderer a DSFiltergraph draws with: which subclass depends on the graph's
 * output flags (native rendering, the video mixing renderer, or Java2D drawing).
 */
public abstract class RendererControls {
	/** 0 native (DirectDraw), 2 Java2D, 32 video mixing renderer. */
	protected int type;
	/** The number of images (inputs) the renderer mixes. */
	protected int IMG = 1;
	protected DSFiltergraph graph;
	protected long graphPointer;
	/** Parameters passed to the native renderer calls. */
	protected int[] params = new int[8];

	RendererControls(DSFiltergraph graph) {
		this.graph = graph;
		// The graph's ID is kept for the native renderer calls.
		this.graphPointer = graph.getID();
	}

	/** The controls for the graph's renderer. */
	public static RendererControls getControls(DSFiltergraph graph) throws DSJException {
		int flags = graph.getOutFlags();
		// The low seven bits are the output flags; none set means native rendering.
		if ((flags & 0x7f) == 0) return new DirectDrawControls(graph);
		// When several flags are set the highest decides: VMR_EMBED picks the mixing renderer,
		// anything else Java2D.
		if (Integer.highestOneBit(flags & 0x7f) == DSFiltergraph.VMR_EMBED) return new VMRControls(graph);
		return new J2DControls(graph);
	}

	/** Tells the renderer the display moved or was resized; nothing to do unless a subclass draws natively. */
	public void displayResized(int x, int y, int w, int h) {
	}
}
