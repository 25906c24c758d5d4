package de.rennotro.dsj.sbe;

import de.rennotro.dsj.DSFilterInfo;

/**
 * A capture device as a stream buffer source: a device that delivers both streams, or a video and
 * an audio device used together (device inputs 0 and 1 of getDeviceInfos()).
 */
public class StreamBufferCaptureSource extends StreamBufferSource {
	public StreamBufferCaptureSource(DSFilterInfo device) {
		// The same device fills both inputs, video and audio, with source flags 0.
		super(new DSFilterInfo[] { device, device }, 0);
	}

	/** @param device selects which of the devices' outputs are used */
	public StreamBufferCaptureSource(DSFilterInfo videoSource, DSFilterInfo audioSource, int device) {
		// The device value becomes the source flags.
		super(new DSFilterInfo[] { videoSource, audioSource }, device);
	}
}
